package beldetia.naming;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.naming.document.WordReader;

import java.io.Reader;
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
