/*
 * Extends PDF-to-XHTML text extraction so that chemical structure images go through OSRA and large
 * page images go through OCR. The results are written into the SAX stream as "sdf" and "d2s:ocr"
 * elements. Each "Do" operator is intercepted to find image XObjects. When runOsraOnRenderedPDF is
 * set, endPage renders the whole page for OSRA and per-image OSRA is skipped. All image work is
 * limited to pages from options.startPage to options.endPage. Images are written as temporary PNG
 * files, scaled down to at most targetDPI, and deleted afterwards unless keepImages is set.
 */
package beldetia.naming.document;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDXObjectImage;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.util.PDFOperator;
import org.apache.pdfbox.util.PositionWrapper;
import org.apache.pdfbox.util.TextPosition;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class D2SPDF2XHTML extends PDF2XHTML {

	public static void process(PDDocument document, org.xml.sax.ContentHandler handler, Metadata metadata, boolean extractAnnotationText, boolean enableAutoSpace, boolean suppressDuplicateOverlappingText, boolean sortByPosition, D2S.Options options) throws SAXException, TikaException {
        try {
            // writeText needs a Writer, but this anonymous one drops every character it is given.
            new D2SPDF2XHTML(handler, metadata, extractAnnotationText, enableAutoSpace, suppressDuplicateOverlappingText, sortByPosition, options).writeText(document, new Writer() {
                public void write(char[] cbuf, int off, int len) {
                }

                public void flush() {
                }

                public void close() {
                }
            });
        } catch (IOException e) {
            // An IOException that wraps the handler's SAXException is unwrapped so callers see the
            // original SAX error; any other IOException becomes a TikaException.
            if (e.getCause() instanceof SAXException) {
                throw (SAXException)e.getCause();
            } else {
                throw new TikaException("Unable to extract PDF content", e);
            }
        }
    }

	protected D2SPDF2XHTML(ContentHandler handler, Metadata metadata, boolean extractAnnotationText, boolean enableAutoSpace, boolean suppressDuplicateOverlappingText, boolean sortByPosition, D2S.Options options) throws IOException {
		super(handler, metadata, extractAnnotationText, enableAutoSpace, suppressDuplicateOverlappingText, sortByPosition);
		setDropThreshold(3);
		this.options = options;
	}
	
	@Override
	protected void endPage(PDPage page) throws IOException {
		// In rendered-page mode OSRA runs once on a full rendering of the page, before the
		// superclass ends the page.
		if (options.runOsraOnRenderedPDF) {
			if (!outsidePageRange() && shouldUseOSRA()) {
				runOsraOnRenderedPage(page);
			}
		}
		super.endPage(page);
	}

	private void runOsraOnRenderedPage(PDPage page) throws IOException {
		// The page is rendered at targetDPI (300) in 16-bit 565 RGB.
		int type = BufferedImage.TYPE_USHORT_565_RGB;
		int resolution = targetDPI;
		BufferedImage image = page.convertToImage(type, resolution);
		// dpi 0 is never above targetDPI, so writeTemp does not rescale the rendering, which is
		// already at 300 dpi.
		File file = writeTemp(image, true, 0);
		try {
			processWithOsra(file, resolution);
		} catch (InterruptedException e) {
			// Interruption aborts the whole conversion through StopD2SException instead of being
			// logged.
			throw new D2S.StopD2SException(e);
		} finally {
			if (!options.keepImages) { file.delete(); }
		}
	}
	
	@Override
	protected void writeParagraphStart() throws IOException {
		if (!outsidePageRange() && options.enableText) {
			logger.finest("Paragraph");
		}
		super.writeParagraphStart();
	}

	@Override
	protected void isParagraphSeparation(PositionWrapper position, PositionWrapper lastPosition, PositionWrapper lastLineStartPosition, float maxHeightForLine) {
		// No paragraph separation when the position starts left of the last line start
        TextPosition tPosition = getTextPosition(position);
        TextPosition tLastLineStartPosition = getTextPosition(lastLineStartPosition);
        // Example: the previous line starts at x=72 and this one at x=60, so xGap is -12 and the
        // superclass test is skipped.
        float xGap = tPosition.getXDirAdj() - tLastLineStartPosition.getXDirAdj();
        if (xGap < 0) {
    		if (!outsidePageRange() && options.enableText) {
    			logger.finer("Avoid spurious paragraph separation");
    		}
        	return;
        }
        super.isParagraphSeparation(position, lastPosition, lastLineStartPosition, maxHeightForLine);
	}

	@Override
	protected void processOperator(PDFOperator operator, List<COSBase> arguments) throws IOException {
		// The superclass runs the operator first; pages with no OCR or OSRA work exit early,
		// before any XObject lookup.
		super.processOperator(operator, arguments);
		if (!imageProcessingNeeded()) {
			return;
		}
		String operation = operator.getOperation();
		if (operation.equals("Do")) {
			// The single operand of "Do" names an XObject in the current resources; only image
			// XObjects are processed and forms are ignored.
			COSName objectName = (COSName)arguments.get(0);
			Map<String, PDXObject> xobjects = getResources().getXObjects();
			PDXObject xobject = xobjects.get(objectName.getName());
			if (xobject instanceof PDXObjectImage) {
				try {
					processImage((PDXObjectImage) xobject);
				} catch (InterruptedException e) {
					throw new D2S.StopD2SException(e);
				} catch (D2S.StopD2SException e) {
					throw e;
				} catch (RuntimeException e) {
					logger.log(Level.WARNING, "Failure to process image inside document", e);
				} catch (IOException e) {
					logger.log(Level.WARNING, "Failure to process image inside document", e);
				} catch (Error e) {
					logger.log(Level.SEVERE, "Failure to process image inside document", e);
				}
			}
		}
	}

	private boolean outsidePageRange() {
		// The page range is inclusive at both ends.
		return getCurrentPageNo() < options.startPage || getCurrentPageNo() > options.endPage;
	}

	private void processImage(PDXObjectImage image) throws IOException, InterruptedException {
		PDPage page = getCurrentPage();

		// An image XObject is drawn into a unit square, so the CTM scale factors give its drawn
		// size in points; abs covers mirrored placement.
		Matrix ctm = getGraphicsState().getCurrentTransformationMatrix();
		float width = ctm.getXScale();
		float height = ctm.getYScale();
		width = Math.abs(width);
		height = Math.abs(height);
		float imageSurface = width * height;

		PDRectangle pageSize = page.findMediaBox();
		float totalSurface = pageSize.getHeight() * pageSize.getWidth();

		// Example: a 500×700 pt image on a 612×792 pt page covers 350000/484704 ≈ 0.72, below the
		// 0.8 needed for OCR.
		float ratio = imageSurface / totalSurface;
		
		// Pixel width divided by drawn width in inches; a 1200 px image drawn 288 pt wide spans 4
		// in, giving 300 dpi, and integer truncation drops the fraction.
		int dpi = (int)(image.getWidth() / (width / 72));
		int widthPixels = image.getWidth();
		int heightPixels = image.getHeight();
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Image size: " + width + "×" + height + ", "
					+ widthPixels + "×" + heightPixels + "px (" + dpi+ " dpi), " +  ratio*100 + "% of the page");
		}
		
		// Avoid too small images
		if (widthPixels < minPixels || heightPixels < minPixels) {
			// Images under 40 px on either side are skipped for both OSRA and OCR.
			return;
		}

		File imageFile = null;
		try {
			// The image's own dpi lets writeTemp scale down images above 300 dpi; OSRA gets -1, so
			// no -r argument is passed.
			if (shouldUseOSRA() && !options.runOsraOnRenderedPDF) {
				imageFile = writeTemp(image, true, dpi);
				processWithOsra(imageFile, -1);
			}

			// OCR runs only on images covering more than 80% of the page, unless it is switched off, and
			// it reuses the OSRA file when one was written.
			if (options.enableText && options.enableOCR != D2S.Options.OnOffDefault.Off && ratio > 0.8f) {
				if (imageFile == null) {
					// Passing targetDPI leaves the image size unchanged, because 300 is not above
					// 300; forOSRA false selects the non-OSRA colour model adjustment.
					imageFile = writeTemp(image, false, targetDPI);
				}
				String ocredText = ocr.process(imageFile);
				try {
					handler.startElement("d2s:ocr");
					writeString(ocredText);
					handler.endElement("d2s:ocr");
				} catch (SAXException e) {
					// The SAX failure is wrapped to fit the method's IOException signature.
					throw new IOException("Could not start/end ocr element", e);
				}
			}
		} finally {
			// The finally block removes the temp file even when OSRA or OCR throws.
			if (imageFile != null && !options.keepImages) {
				imageFile.delete();
			}
		}
	}
	
	private boolean imageProcessingNeeded() {
		if (outsidePageRange()) {
			return false;
		}
		if (ocrAvailable) {
			return true;
		}
		return shouldUseOSRA();
	}

	private boolean shouldUseOSRA() {
		// Off disables OSRA; On also allows the installed OSRA component; any other value needs an
		// external executable.
		return options.enableOSRA != D2S.Options.OnOffDefault.Off && OSRA.isAvailable(options.enableOSRA == D2S.Options.OnOffDefault.On);
	}

	private void processWithOsra(File imageFile, int dpi)
			throws IOException, InterruptedException {
		// A null result (OSRA unavailable, failed or non-zero exit) writes nothing; otherwise the
		// whole SDF text becomes one "sdf" element with type "OSR".
		String sdf = OSRA.process(imageFile, options, dpi);
		if (sdf != null) {
			try {
				handler.startElement("sdf", "type", "OSR");
				handler.characters(sdf);
				handler.endElement("sdf");
			} catch (SAXException e) {
				throw new IOException(e);
			}
		}
	}
	
	private File writeTemp(PDXObjectImage pdfImage, boolean forOSRA, int dpi) throws IOException {
		BufferedImage image = pdfImage.getRGBImage();
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("Got BufferedImage " + image.getWidth() + "×" + image.getHeight());
		}
		return writeTemp(image, forOSRA, dpi);
	}
	
	private static BufferedImage resize(BufferedImage image, int dpi, int newdpi) {
		// Multiplying before dividing keeps integer precision; 1000×800 px at 600 dpi scaled to
		// 300 gives 500×400.
		int width = image.getWidth() * newdpi / dpi;
		int height = image.getHeight() * newdpi / dpi;
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("Resizing image from " + image.getWidth() + "×" + image.getHeight() + " to " + width + "×" + height);
		}
		BufferedImage resizedImage = new BufferedImage(width, height, image.getType());
		Graphics2D g = resizedImage.createGraphics();
		g.drawImage(image, 0, 0, width, height, null);
		g.dispose();
		return resizedImage;
	}

	public static File writeTemp(BufferedImage image, boolean forOSRA, int dpi) throws IOException {
		// The colour model is adjusted before any scaling, so the resized copy keeps the adjusted
		// image type.
		image = ImageColorModelFixer.fixColorModel(image, forOSRA, false);

		// Only scaling down happens; dpi of 0, -1 or up to 300 keeps the original size.
		if (dpi > targetDPI) {
			image = resize(image, dpi, targetDPI);
		}

		return writeTemp(image);
	}
	
	public static File writeTemp(BufferedImage image) throws IOException {
		// The file goes in the default temp directory, and callers must delete it.
		File imageFile = File.createTempFile("BeldeTia-image", ".png");
		ImageIO.write(image, "png", imageFile);
		return imageFile;
	}

	/**
	 * Avoid tiny images.
	 */
	private static final int minPixels = 40;
	/**
	 * Images above this resolution are scaled down to it.
	 */
	private static final int maxDPI = 300;
	/**
	 * Serves both as the page rendering resolution and as the cap for written image files.
	 */
	private static final int targetDPI = maxDPI;
	
	private D2S.Options options;
	/**
	 * The OCR engine and its availability are set up once when the class loads and are shared by
	 * all instances.
	 */
	private static final OCR ocr = new TesseractProcessOCR();
	private static final boolean ocrAvailable = ocr.isAvailable();
	private static final Logger logger = Logger.getLogger(D2SPDF2XHTML.class.getName());

}
