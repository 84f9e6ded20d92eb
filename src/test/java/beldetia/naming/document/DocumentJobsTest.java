package beldetia.naming.document;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.tika.metadata.Metadata;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The document jobs: OSRA, and behind the licence check TikaParser on PDF. */
class DocumentJobsTest {
    static final String INCHI = "InChI=1S/C2H6O/c1-2-3/h3H,2H2,1H3";

    @TempDir
    Path dir;

    /** What D2S runs after its licence check: TikaParser, here in this thread. */
    static List<Molecule> hits(InputStream in, D2S.Options options) {
        List<Molecule> hits = new ArrayList<>();
        List<Throwable> errors = new ArrayList<>();
        new TikaParser(in, new Metadata(), new TikaParser.EventHandler() {
            public void foundHit(Molecule hit) { hits.add(hit); }
            public void endOfDocument() {}
            public void abort(Throwable t) { errors.add(t); }
        }, options).run();
        assertEquals(List.of(), errors);
        return hits;
    }

    static InputStream utf8(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void osraPrintsAnSdfWithConfidence() throws Exception {
        Path png = dir.resolve("aspirin.png");
        Files.write(png, MolExporter.exportToBinFormat(MolImporter.importMol("CC(=O)Oc1ccccc1C(=O)O", "smiles"), "png"));
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            OSRA.main(new String[] {png.toString()});
        } finally {
            System.setOut(out);
        }
        String printed = buffer.toString("UTF-8");
        assertTrue(printed.startsWith("OSRA result: "), printed);
        assertTrue(printed.contains("M  END"), printed);
        assertTrue(printed.toLowerCase().contains("<confidence_estimate>"), printed);
    }

    /** A PDF with one line of text on each page. */
    static Path pdf(Path file, String... pages) throws Exception {
        PDDocument doc = new PDDocument();
        for (String text : pages) {
            PDPage page = new PDPage();
            doc.addPage(page);
            PDPageContentStream content = new PDPageContentStream(doc, page);
            content.beginText();
            content.setFont(PDType1Font.HELVETICA, 12);
            content.moveTextPositionByAmount(72, 700);
            content.drawString(text);
            content.endText();
            content.close();
        }
        doc.save(file.toFile());
        doc.close();
        return file;
    }

    @Test
    void pdfTextPageByPage() throws Exception {
        Path file = pdf(dir.resolve("doc.pdf"), "This is the first page with CCOCC", "The second page has " + INCHI);
        D2S.Options options = new D2S.Options();
        for (boolean charPos : new boolean[] {false, true}) {
            // With pdfboxCharPos the text is counted as plain text: the last word of a page is
            // held back and must be pushed once only.
            options.pdfboxCharPos = charPos;
            List<Molecule> hits = hits(Files.newInputStream(file), options);
            assertEquals(2, hits.size());
            assertEquals("smiles", hits.get(0).getProperty("type"));
            assertEquals(1, hits.get(0).properties().getObject("page"));
            assertEquals("InChI", hits.get(1).getProperty("type"));
            assertEquals(2, hits.get(1).properties().getObject("page"));
            assertEquals("The second page has " + INCHI, hits.get(1).getProperty("context"));
            assertEquals(charPos ? 29 : null, hits.get(0).properties().getObject("character"));
        }
    }
}
