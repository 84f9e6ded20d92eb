package beldetia.naming.document;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.formats.d2s.D2SRecordReader;
import beldetia.naming.DocumentToStructure;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDPixelMap;
import org.apache.poi.hpsf.ClassID;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFPictureData;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.sax.ToXMLContentHandler;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The image and object routes behind the licence check: structure images (OSRA), scanned pages
 * (OCR), structure objects embedded in other documents.
 */
class DocumentImagesTest {
    static final String PARACETAMOL = "CC(=O)Nc1ccc(O)cc1";

    @TempDir
    static Path dir;
    /** A6 pages: text with CCOCC; the paracetamol image; a scanned page reading CCNCC. */
    static Path png, pdf;
    static List<Molecule> embedded, rendered;
    static Set<String> leftImages;

    @BeforeAll
    static void fixtures() throws Exception {
        png = dir.resolve("paracetamol structure.png");
        Files.write(png, MolExporter.exportToBinFormat(MolImporter.importMol(PARACETAMOL, "smiles"), "png"));
        BufferedImage scan = image(620, 875);
        Graphics2D g = scan.createGraphics();
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 30));
        g.drawString("This is the page with CCNCC", 40, 100);
        g.dispose();
        // The depiction at four times its size, shown at 300 dpi
        BufferedImage small = ImageIO.read(png.toFile());
        BufferedImage structure = image(small.getWidth() * 4, small.getHeight() * 4);
        g = structure.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.drawImage(small, 0, 0, structure.getWidth(), structure.getHeight(), null);
        g.dispose();
        PDDocument doc = new PDDocument();
        PDPageContentStream text = page(doc);
        text.beginText();
        text.setFont(PDType1Font.HELVETICA, 12);
        text.moveTextPositionByAmount(20, 300);
        text.drawString("This is the first page with CCOCC");
        text.endText();
        text.close();
        draw(doc, structure, 24, 192, structure.getWidth() * 0.24f, structure.getHeight() * 0.24f);
        draw(doc, scan, 0, 0, 297, 420);
        pdf = dir.resolve("doc.pdf");
        doc.save(pdf.toFile());
        doc.close();
        Set<String> before = images();
        embedded = hits(pdf, new D2S.Options());
        rendered = hits(pdf, D2SRecordReader.parseOptions("osraOnRenderedPDF"));
        leftImages = images();
        leftImages.removeAll(before);
    }

    /** A white image. */
    static BufferedImage image(int width, int height) {
        BufferedImage res = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = res.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.dispose();
        return res;
    }

    static PDPageContentStream page(PDDocument doc) throws Exception {
        PDPage page = new PDPage(PDPage.PAGE_SIZE_A6);
        doc.addPage(page);
        return new PDPageContentStream(doc, page);
    }

    /** A page showing the image in the given box (points). */
    static void draw(PDDocument doc, BufferedImage image, float x, float y, float width, float height) throws Exception {
        PDPageContentStream content = page(doc);
        content.drawXObject(new PDPixelMap(doc, image), x, y, width, height);
        content.close();
    }

    /** The temporary images D2S writes. */
    static Set<String> images() {
        Set<String> res = new TreeSet<>();
        for (File f : new File(System.getProperty("java.io.tmpdir")).listFiles()) {
            if (f.getName().startsWith("BeldeTia-image")) {
                res.add(f.getPath());
            }
        }
        return res;
    }

    static List<Molecule> hits(Path file, D2S.Options options) throws Exception {
        try (InputStream in = Files.newInputStream(file)) {
            return DocumentJobsTest.hits(in, options);
        }
    }

    /** Each hit as type@page, OSR hits with their structure as InChI. */
    static List<String> describe(List<Molecule> hits) {
        List<String> res = new ArrayList<>();
        for (Molecule m : hits) {
            String what = "OSR".equals(m.getProperty("type")) ? m.toFormat("inchi:AuxNone") : m.toFormat("smiles");
            res.add(m.getProperty("type") + "@" + m.properties().getObject("page") + " " + what);
        }
        return res;
    }

    static String inchi() throws Exception {
        return MolImporter.importMol(PARACETAMOL, "smiles").toFormat("inchi:AuxNone");
    }

    static void assertConfidence(Molecule hit) {
        assertTrue(Double.parseDouble(hit.getProperty("confidence")) >= 0.3, hit.getProperty("confidence"));
    }

    /** The XHTML that the PDF parser writes. */
    static String xhtml(Path file, D2S.Options options) throws Exception {
        ToXMLContentHandler xml = new ToXMLContentHandler();
        ParseContext context = new ParseContext();
        context.set(D2S.Options.class, options);
        try (InputStream in = Files.newInputStream(file)) {
            new D2SPDFParser().parse(in, xml, new Metadata(), context);
        }
        return xml.toString();
    }

    @Test
    void structureImageInAPdfIsAnOsrHit() throws Exception {
        assertEquals(List.of("smiles@1 CCOCC", "OSR@2 " + inchi(), "smiles@3 CCNCC"), describe(embedded));
        assertConfidence(embedded.get(1));
    }

    @Test
    void renderedPagesGiveTheSameHits() throws Exception {
        assertEquals(describe(embedded), describe(rendered));
        assertConfidence(rendered.get(1));
    }

    @Test
    void scannedPageIsReadByOcr() throws Exception {
        assertEquals("This is the page with CCNCC", embedded.get(2).getProperty("context"));
        D2S.Options options = new D2S.Options();
        options.setStartPage(3);
        assertTrue(xhtml(pdf, options).contains("<d2s:ocr>This is the page with CCNCC"));
        options = D2SRecordReader.parseOptions("ocr=off");
        options.setStartPage(3);
        assertFalse(xhtml(pdf, options).contains("<d2s:ocr>"));
    }

    @Test
    void pngDocumentGoesToOsra() throws Exception {
        // OSRA reads the file named by the resource name, which D2S takes from the path of the file MolImporter opened.
        List<Molecule> hits = D2SProgramsTest.drain(D2SProgramsTest.started(new MolInputStream(png.toFile()), new D2S.Options()));
        assertEquals(List.of("OSR@null " + inchi()), describe(hits));
        assertConfidence(hits.get(0));
    }

    @Test
    void embeddedPngIsAnOsrHit() throws Exception {
        XMLSlideShow slides = new XMLSlideShow();
        XSLFSlide slide = slides.createSlide();
        slide.createTextBox().setText("This is the first page with CCOCC");
        slide.createPicture(slides.addPicture(Files.readAllBytes(png), XSLFPictureData.PICTURE_TYPE_PNG));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        slides.write(out);
        List<Molecule> hits = DocumentJobsTest.hits(new ByteArrayInputStream(out.toByteArray()), new D2S.Options());
        assertEquals(List.of("smiles@null CCOCC", "OSR@null " + inchi()), describe(hits));
    }

    @Test
    void structureObjectsInACompressedArchive() throws Exception {
        byte[] mol = MolImporter.importMol("CCOCC", "smiles").toFormat("mol").getBytes(StandardCharsets.UTF_8);
        // An OLE storage of the sketch class holding a 16-bit length, two bytes, the structure
        byte[] contents = new byte[mol.length + 4];
        contents[0] = (byte) mol.length;
        contents[1] = (byte) (mol.length >> 8);
        System.arraycopy(mol, 0, contents, 4, mol.length);
        POIFSFileSystem ole = new POIFSFileSystem();
        ole.getRoot().setStorageClsid(new ClassID(new byte[] {-9, -81, 4, 0, 0, 0, 0, 0, -64, 0, 0, 0, 0, 0, 0, 70}, 0));
        ole.createDocument(new ByteArrayInputStream(contents), "Contents");
        ByteArrayOutputStream oleBytes = new ByteArrayOutputStream();
        ole.writeFilesystem(oleBytes);
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(new GZIPOutputStream(gz))) {
            zip.putNextEntry(new ZipEntry("ether.mol"));
            zip.write(mol);
            zip.putNextEntry(new ZipEntry("sketch.ole"));
            zip.write(oleBytes.toByteArray());
        }
        List<Molecule> hits = DocumentJobsTest.hits(new ByteArrayInputStream(gz.toByteArray()), new D2S.Options());
        assertEquals(List.of("sdf@null CCOCC", DocumentToStructure.TYPE_SYMYX + "@null CCOCC"), describe(hits));
    }

    @Test
    void pageRangeLimitsHitsAndImageWork() throws Exception {
        D2S.Options options = new D2S.Options();
        options.setStartPage(2);
        options.setEndPage(2);
        assertEquals(List.of("OSR@2 " + inchi()), describe(hits(pdf, options)));
        // Images of pages outside the range go to neither OSRA nor OCR.
        options.setStartPage(1);
        options.setEndPage(1);
        String xhtml = xhtml(pdf, options);
        assertFalse(xhtml.contains("<sdf") || xhtml.contains("d2s:ocr"), xhtml);
        assertEquals(List.of("smiles@1 CCOCC"), describe(hits(pdf, options)));
    }

    @Test
    void confidenceLimitsOsrHits() throws Exception {
        D2S.Options options = new D2S.Options();
        options.setEndPage(2);
        options.confidence = 100;
        assertEquals(List.of("smiles@1 CCOCC"), describe(hits(pdf, options)));
    }

    @Test
    void imageSizeRules() throws Exception {
        // Full pages of 39 and 40 pixels square; then 600 pixels on one square inch (600 dpi).
        PDDocument doc = new PDDocument();
        draw(doc, image(39, 39), 0, 0, 297, 420);
        draw(doc, image(40, 40), 0, 0, 297, 420);
        draw(doc, image(600, 600), 72, 72, 72, 72);
        Path file = dir.resolve("sizes.pdf");
        doc.save(file.toFile());
        doc.close();
        D2S.Options options = new D2S.Options();
        options.keepImages = true;
        Set<String> before = images();
        String[] pages = xhtml(file, options).split("<div class=\"page\"");
        Set<String> kept = images();
        kept.removeAll(before);
        // Too small: nothing; page-sized: OSRA and OCR; a smaller part of the page: OSRA only.
        assertFalse(pages[1].contains("<sdf") || pages[1].contains("d2s:ocr"), pages[1]);
        assertTrue(pages[2].contains("<sdf") && pages[2].contains("d2s:ocr"), pages[2]);
        assertTrue(pages[3].contains("<sdf") && !pages[3].contains("d2s:ocr"), pages[3]);
        // The images are kept, one per image sent (OCR reads OSRA's), scaled down to 300 dpi.
        List<String> sizes = new ArrayList<>();
        for (String f : kept) {
            BufferedImage image = ImageIO.read(new File(f));
            sizes.add(image.getWidth() + "x" + image.getHeight());
            new File(f).delete();
        }
        sizes.sort(null);
        assertEquals(List.of("300x300", "40x40"), sizes);
    }

    @Test
    void temporaryImagesAreRemoved() {
        // The runs of the fixtures, on embedded images and on rendered pages, left no image
        // (one gone since then was another process's).
        leftImages.removeIf(f -> !new File(f).exists());
        assertEquals(Set.of(), leftImages);
    }
}
