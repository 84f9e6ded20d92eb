package beldetia.naming;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.naming.document.HTMLWordReader;
import beldetia.naming.document.WordReader;

import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** DocumentExtractor's word route behind its licence check (what process does after it). */
class DocumentWordsTest {
    @TempDir
    Path dir;

    @Test
    void htmlHitsHavePagelessRawPositions() throws Exception {
        String html = "<html><body><p>This is the first text with InChI=1S/C2H6O/c1-2-3/h3H,2H2,1H3</p>\n"
                + "<P>The second part has CCOCC</p></body></html>";
        DocumentExtractor x = new DocumentExtractor(new StringReader(html));
        WordReader in = new HTMLWordReader(new StringReader(html));
        for (String word; (word = in.readWord()) != null;) {
            if (word == WordReader.newSentenceMarker) {
                x.getHits();
            } else {
                x.ex.putWord(word, in.getWordStart());
            }
        }
        List<DocumentExtractor.Hit> hits = x.getHits();
        assertEquals(2, hits.size());
        for (DocumentExtractor.Hit hit : hits) {
            assertEquals(hit.text, html.substring(hit.position - 1, hit.position - 1 + hit.text.length()));
            assertEquals(-1, hit.getPageNumber());
        }
        assertEquals("CCO", hits.get(0).structure.toFormat("smiles"));
        assertEquals("CCOCC", hits.get(1).text);
    }

    @Test
    void pdfTextWithPageWords() throws Exception {
        PDDocument doc = new PDDocument();
        for (String text : new String[] {"first page", "second page"}) {
            PDPage page = new PDPage();
            doc.addPage(page);
            PDPageContentStream content = new PDPageContentStream(doc, page);
            content.beginText();
            content.setFont(PDType1Font.HELVETICA, 12);
            content.drawString(text);
            content.endText();
            content.close();
        }
        doc.save(dir.resolve("doc.pdf").toFile());
        doc.close();
        DocumentExtractor x = DocumentExtractor.readPDF(dir.resolve("doc.pdf").toFile());
        Field reader = DocumentExtractor.class.getDeclaredField("reader");
        reader.setAccessible(true);
        WordReader in = new WordReader((Reader) reader.get(x));
        List<String> words = new ArrayList<>();
        for (String word; (word = in.readWord()) != null;) {
            words.add(word);
        }
        assertEquals(List.of("<<PAGE1>>", "first", "page", "<<PAGE2>>", "second", "page"), words);
    }
}
