package beldetia.naming.document;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

/**
 * Converts images to a plain colour model that the PNG writer, OSRA and OCR read reliably.
 */
public class ImageColorModelFixer {

    /**
     * Images of other types (custom, CMYK, indexed, 16-bit, 565, with alpha) are drawn on white
     * into a new image: RGB, or for OSRA grey taken from the darkest channel of each pixel, so that
     * coloured atom labels stay as dark as the bonds (OSRA misreads them when they turn light
     * grey). Types plain RGB, BGR and 8-bit grey are kept as they are unless {@code always} is set.
     * @param image the image to convert
     * @param forOSRA the image is for structure recognition
     * @param always convert even an image of a plain type
     * @return the image to write; never of {@code TYPE_CUSTOM}
     */
    public static BufferedImage fixColorModel(BufferedImage image, boolean forOSRA, boolean always) {
        int type = image.getType();
        // Plain types come back as the same object, not a copy.
        if (!always && (type == BufferedImage.TYPE_INT_RGB || type == BufferedImage.TYPE_3BYTE_BGR
                || type == BufferedImage.TYPE_BYTE_GRAY)) {
            return image;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        BufferedImage res = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = res.createGraphics();
        // The fill lies under the drawing, so transparent pixels come out white rather than the
        // black of a new RGB image.
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.drawImage(image, 0, 0, null);
        g.dispose();
        if (!forOSRA) {
            return res;
        }
        BufferedImage grey = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        WritableRaster raster = grey.getRaster();
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            // The image is read one row at a time, so the buffer holds only width ints.
            res.getRGB(0, y, width, 1, row, 0, width);
            for (int x = 0; x < width; x++) {
                int p = row[x];
                // Taking the darkest channel turns pure red (255, 0, 0) into 0, black, where an
                // average would give a mid grey.
                raster.setSample(x, y, 0, Math.min(p >> 16 & 0xff, Math.min(p >> 8 & 0xff, p & 0xff)));
            }
        }
        return grey;
    }
}
