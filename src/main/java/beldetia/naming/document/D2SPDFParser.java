package beldetia.naming.document;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Collections;
import java.util.Set;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.AbstractParser;
import org.apache.tika.parser.ParseContext;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Tika parser for PDF documents that writes their text through {@link D2SPDF2XHTML}, so that
 * structure images reach OSRA and scanned pages OCR. The {@link D2S.Options} are taken from the
 * parse context.
 */
public class D2SPDFParser extends AbstractParser {

    private static final Set<MediaType> SUPPORTED_TYPES = Collections.singleton(MediaType.application("pdf"));

    public Set<MediaType> getSupportedTypes(ParseContext context) {
        return SUPPORTED_TYPES;
    }

    /**
     * Fills the metadata that {@link TikaParser} reads (content type, page count, title, author,
     * creation date), then writes the XHTML with automatic word spacing and annotation text.
     */
    public void parse(InputStream stream, ContentHandler handler, Metadata metadata, ParseContext context)
            throws IOException, SAXException, TikaException {
        // Loading reads the whole stream. The document is closed in the finally block, even when
        // writing the XHTML fails.
        PDDocument pdf = PDDocument.load(stream);
        try {
            metadata.set(Metadata.CONTENT_TYPE, "application/pdf");
            // Metadata values are text, so the page count is stored as a string.
            metadata.set("xmpTPg:NPages", Integer.toString(pdf.getNumberOfPages()));
            PDDocumentInformation info = pdf.getDocumentInformation();
            set(metadata, "title", info.getTitle());
            set(metadata, "Author", info.getAuthor());
            // A missing title, author or creation date is left unset instead of being written as
            // null.
            Calendar created = info.getCreationDate();
            if (created != null) {
                metadata.set(Metadata.CREATION_DATE, created.getTime());
            }
            // The two true flags give the word spacing and annotation text named above. The
            // options are null when the context holds none.
            D2SPDF2XHTML.process(pdf, handler, metadata, true, true, false, false, context.get(D2S.Options.class));
        } finally {
            pdf.close();
        }
    }

    private static void set(Metadata metadata, String key, String value) {
        if (value != null) {
            metadata.set(key, value);
        }
    }
}
