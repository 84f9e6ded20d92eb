package beldetia.naming.document;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.util.PDFTextStripper;
import org.apache.pdfbox.util.PositionWrapper;
import org.apache.pdfbox.util.TextPosition;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.sax.XHTMLContentHandler;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Writes the text of a PDF document as XHTML SAX events: each page is a
 * {@code <div class="page">} of {@code <p>} paragraphs. Run it with
 * {@link #writeText(PDDocument, java.io.Writer)}; the writer receives nothing.
 * A SAXException of the handler reaches the caller as the cause of an IOException.
 */
class PDF2XHTML extends PDFTextStripper {
    /**
     * Receives the XHTML of the document.
     */
    protected final XHTMLContentHandler handler;
    private final boolean extractAnnotationText;

    /**
     * @param handler receives the XHTML
     * @param metadata the document metadata, written in the XHTML head
     * @param extractAnnotationText write the text of page annotations as paragraphs at the page end
     * @param enableAutoSpace put spaces between words where the layout shows a gap
     * @param suppressDuplicateOverlappingText drop characters drawn twice at the same place
     * @param sortByPosition write text in reading order of its position instead of drawing order
     */
    protected PDF2XHTML(ContentHandler handler, Metadata metadata, boolean extractAnnotationText,
            boolean enableAutoSpace, boolean suppressDuplicateOverlappingText, boolean sortByPosition)
            throws IOException {
        // The wrapper puts the html, head and body elements, with the metadata in the head, around
        // the page divs.
        this.handler = new XHTMLContentHandler(handler, metadata);
        this.extractAnnotationText = extractAnnotationText;
        if (!enableAutoSpace) {
            // An empty separator writes words touching each other. Otherwise the default separator
            // of the base class is kept.
            setWordSeparator("");
        }
        setSuppressDuplicateOverlappingText(suppressDuplicateOverlappingText);
        setSortByPosition(sortByPosition);
    }

    protected TextPosition getTextPosition(PositionWrapper p) {
        return p.getTextPosition();
    }

    @Override
    protected void startDocument(PDDocument pdf) throws IOException {
        try {
            handler.startDocument();
        } catch (SAXException e) {
            // The hooks of the base class declare only IOException, so a SAX error travels as its
            // cause.
            throw new IOException(e);
        }
    }

    @Override
    protected void endDocument(PDDocument pdf) throws IOException {
        try {
            handler.endDocument();
        } catch (SAXException e) {
            throw new IOException(e);
        }
    }

    @Override
    protected void startPage(PDPage page) throws IOException {
        try {
            handler.startElement("div", "class", "page");
        } catch (SAXException e) {
            throw new IOException(e);
        }
    }

    @Override
    protected void endPage(PDPage page) throws IOException {
        try {
            // Annotation text is written after the page text, inside the page div. Missing or
            // empty contents are skipped.
            if (extractAnnotationText) {
                for (PDAnnotation annotation : page.getAnnotations()) {
                    String text = annotation.getContents();
                    if (text != null && !text.isEmpty()) {
                        handler.element("p", text);
                    }
                }
            }
            handler.endElement("div");
        } catch (SAXException e) {
            throw new IOException(e);
        }
    }

    @Override
    protected void writeParagraphStart() throws IOException {
        // The base class ends an open paragraph first, through writeParagraphEnd.
        super.writeParagraphStart();
        try {
            // The element is opened only after super, so an open paragraph is closed before the
            // new one opens and the elements nest.
            handler.startElement("p");
        } catch (SAXException e) {
            throw new IOException(e);
        }
    }

    @Override
    protected void writeParagraphEnd() throws IOException {
        // The base class starts a paragraph first if none is open, through writeParagraphStart.
        super.writeParagraphEnd();
        try {
            // The element is closed after super, which may first open one, so every end of p has a
            // matching start.
            handler.endElement("p");
        } catch (SAXException e) {
            throw new IOException(e);
        }
    }

    @Override
    protected void writeString(String text) throws IOException {
        try {
            handler.characters(text);
        } catch (SAXException e) {
            throw new IOException(e);
        }
    }

    @Override
    protected void writeWordSeparator() throws IOException {
        // Separators go through writeString to the handler. The base class would write them to its
        // writer, which receives nothing here.
        writeString(getWordSeparator());
    }

    @Override
    protected void writeLineSeparator() throws IOException {
        // Line breaks, like word separators, must reach the handler as characters.
        writeString(getLineSeparator());
    }
}
