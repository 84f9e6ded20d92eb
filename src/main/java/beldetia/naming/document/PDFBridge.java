package beldetia.naming.document;

import beldetia.naming.DocumentExtractor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.util.PDFTextStripper;

/**
 * Reads the text of PDF documents for {@link DocumentExtractor}.
 */
public class PDFBridge {

    /**
     * Extracts the text of a PDF document; each page starts with the word {@code <<PAGEn>>}
     * (n is the 1-based page number), from which the extractor takes the page of its hits.
     * @param pdf the file the stream reads, named in errors; may be null
     * @param in the PDF data; it is closed
     * @return an extractor that reads the text
     */
    public static DocumentExtractor readPDF(File pdf, InputStream in) throws IOException {
        PDDocument doc;
        try {
            doc = PDDocument.load(in);
        } catch (IOException e) {
            // The file is named in the message only when it is known, and the original error is
            // kept as the cause.
            throw new IOException("Cannot read PDF" + (pdf == null ? "" : " " + pdf) + ": " + e.getMessage(), e);
        } finally {
            // The input is closed right after loading, also when loading fails.
            in.close();
        }
        try {
            PDFTextStripper stripper = new PDFTextStripper() {
                @Override
                protected void startPage(PDPage page) throws IOException {
                    // The spaces around the marker keep it a separate word. getCurrentPageNo
                    // counts from 1.
                    output.write(" <<PAGE" + getCurrentPageNo() + ">> ");
                }
            };
            return new DocumentExtractor(new StringReader(stripper.getText(doc)));
        } finally {
            // The document is closed only after its whole text is in the string.
            doc.close();
        }
    }
}
