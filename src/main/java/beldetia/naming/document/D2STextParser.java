package beldetia.naming.document;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.AbstractParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.sax.XHTMLContentHandler;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Parser for plain text that passes every character through unchanged, so that character
 * positions counted from the events are offsets in the text. Blank lines end paragraphs: each
 * paragraph, with the whitespace after it, is one {@code <p>}, and no name is read across two.
 * The charset is the metadata's {@code Content-Encoding}, UTF-8 if none is given.
 */
public class D2STextParser extends AbstractParser {

    private static final Set<MediaType> SUPPORTED_TYPES = Collections.singleton(MediaType.TEXT_PLAIN);

    public Set<MediaType> getSupportedTypes(ParseContext context) {
        return SUPPORTED_TYPES;
    }

    public void parse(InputStream stream, ContentHandler handler, Metadata metadata, ParseContext context)
            throws IOException, SAXException, TikaException {
        String encoding = metadata.get(Metadata.CONTENT_ENCODING);
        // Charset.forName throws for an unknown or malformed name, so a bad Content-Encoding fails
        // the parse.
        Charset charset = encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
        metadata.set(Metadata.CONTENT_TYPE, "text/plain; charset=" + charset.name());
        XHTMLContentHandler xhtml = new XHTMLContentHandler(handler, metadata);
        xhtml.startDocument();
        // The reader is not closed here, so the stream is left to the caller.
        Reader in = new InputStreamReader(stream, charset);
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[4096];
        // The whole text is held in memory, so paragraph breaks can be found with one pattern.
        for (int n; (n = in.read(buffer)) != -1;) {
            text.append(buffer, 0, n);
        }
        Matcher blankLine = paragraphEnd.matcher(text);
        int start = 0;
        while (blankLine.find()) {
            // Each paragraph keeps its trailing whitespace, so the character counts of the events
            // add up to offsets in the text.
            paragraph(xhtml, text, start, blankLine.end());
            start = blankLine.end();
        }
        // This is the text after the last blank line. Nothing is written for empty input or for
        // text that ends in a blank line.
        if (start < text.length()) {
            paragraph(xhtml, text, start, text.length());
        }
        xhtml.endDocument();
    }

    /**
     * The pattern matches a newline, a line of only spaces, tabs, form feeds or carriage returns,
     * and another newline, then all following whitespace. Example: "a\n\nb" gives "a\n\n" and "b".
     * CRLF blank lines match too.
     */
    private static final Pattern paragraphEnd = Pattern.compile("\\n[ \\t\\f\\r]*\\n\\s*");

    private static void paragraph(XHTMLContentHandler xhtml, CharSequence text, int start, int end) throws SAXException {
        xhtml.startElement("p");
        xhtml.characters(text.subSequence(start, end).toString());
        xhtml.endElement("p");
    }
}
