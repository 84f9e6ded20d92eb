package beldetia.naming.document;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Converts images to a plain colour model that the PNG writer, OSRA and OCR read reliably.
 */
public class ImageColorModelFixer {

    /**
     * Images of other types (custom, CMYK, indexed, 16-bit, 565, with alpha) are drawn on white
     * into a new image: grey for OSRA, RGB otherwise. Types plain RGB, BGR and 8-bit grey are
     * kept as they are unless {@code always} is set.
     * @param image the image to convert
     * @param forOSRA the image is for structure recognition
     * @param always convert even an image of a plain type
     * @return the image to write; never of {@code TYPE_CUSTOM}
     */
    public static BufferedImage fixColorModel(BufferedImage image, boolean forOSRA, boolean always) {
        int type = image.getType();
        if (!always && (type == BufferedImage.TYPE_INT_RGB || type == BufferedImage.TYPE_3BYTE_BGR
                || type == BufferedImage.TYPE_BYTE_GRAY)) {
            return image;
        }
        BufferedImage res = new BufferedImage(image.getWidth(), image.getHeight(),
                forOSRA ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = res.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, res.getWidth(), res.getHeight());
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return res;
    }
}
