/*
 * Parses one input stream, either with Tika or with D2STextParser for plain text, and serves as
 * the SAX ContentHandler for the parse, turning text, SDF blocks and embedded objects into
 * Molecule hits for an EventHandler. Text from characters goes through pushText, which can hold
 * back a trailing partial word, and then pushReadyText, which keeps a bounded rolling context
 * buffer and feeds the Extractor. Hits are drained after each chunk and at sentence, sdf and div
 * boundaries by processAll. Page divs are counted and switch ignoreText against the configured
 * page range, and the inside-tag option switches it too. Embedded objects go to an anonymous
 * EmbeddedDocumentExtractor, whose format readers report molecules through the same pushHit path
 * that adds page, position and metadata.
 */
package beldetia.naming.document;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.PositionedInputStream;
import beldetia.naming.n2s.Util;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.IO;
import beldetia.util.LoggingUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.compress.compressors.CompressorInputStream;
import org.apache.poi.hpsf.ClassID;
import org.apache.poi.poifs.filesystem.DirectoryNode;
import org.apache.poi.poifs.filesystem.DocumentEntry;
import org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.tika.Tika;
import org.apache.tika.config.TikaConfig;
import org.apache.tika.exception.TikaException;
import org.apache.tika.extractor.EmbeddedDocumentExtractor;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.Property;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Custom XML content handler called by Tika to handle extraction of chemical structures and names
 * from a document.
 */
public class TikaParser implements Runnable, ContentHandler {

    private static final Logger logger = LoggingUtil.getLogger(TikaParser.class);

    /**
     * Receiver of every hit, of the end-of-document signal and of any failure reported by run.
     */
    final EventHandler events;
    private final InputStream document;

    private final Metadata metadata;

    /**
     * When an inside tag is configured, text starts out ignored until startElement sees that tag
     * open.
     */
    public TikaParser(InputStream document, Metadata metadata, EventHandler events, D2S.Options options) {
        this.document = document;
        this.metadata = metadata;
        this.events = events;
        this.options = options;
        this.extractor = new Extractor(0, false, true, options);
        if (options.getInsideTag() != null) {
            ignoreText = true;
        }

        if (options.enableOle) {
            // context and embeddedDocumentExtractor are field initializers, which Java runs before
            // the constructor body, so both already exist here; the extractor is only registered
            // when enableOle is set.
            context.set(EmbeddedDocumentExtractor.class, embeddedDocumentExtractor);
        }

        // Options are stored in the context so that parsers receiving it can look them up by
        // class.
        context.set(D2S.Options.class, options);
    }

    // parse context
    private ParseContext context = new ParseContext();
    private final Extractor extractor;
    private D2S.Options options;
    private boolean ignoreText = false;
    /**
     * Count of page divs seen so far, so the first page is 1 and the value stays 0 until one is
     * seen.
     */
    int page = 0;
    /**
     * Set when a page div opens and cleared by any closing div.
     */
    boolean insidePage = false;
    private Locator locator;
    private ExtendedLocator extendedLocator;

    // Make sure to only load once
    private static final Tika tika = getTika();

    /**
     * Builds the shared Tika from a classpath config; any exception is logged and a default Tika
     * is used instead, so loading the class does not fail on a bad config.
     */
    static Tika getTika() {
        try {
            return new Tika(new TikaConfig(TikaParser.class.getResource("/beldetia/naming/document/d2s-tika-config.xml")));
        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to load custom tika config", e);
            return new Tika();
        }
    }

    /**
     * Calls parse and then endOfDocument. A StopD2SException, thrown directly or as the cause, and
     * an InterruptedException end the run quietly, with neither endOfDocument nor abort called.
     * Any other throwable goes to abort, and a StopD2SException thrown by abort is swallowed.
     */
    public void run() {
        try {
            parse();
            events.endOfDocument();
        } catch (Throwable t) {
            if (t instanceof D2S.StopD2SException) {
                return;
            }
            if (t.getCause() instanceof D2S.StopD2SException) {
                return;
            }
            if (t instanceof InterruptedException) {
                return;
            }
            try {
                events.abort(t);
            } catch (D2S.StopD2SException se) {}
        }
    }

    private void parse() throws IOException, SAXException, TikaException {
        Parser parser;
        // Only the exact content type "text/plain" selects D2STextParser; any other value, null
        // included, uses the parser of the shared Tika.
        if ("text/plain".equals(options.contentType)) {
            parser = new D2STextParser();
        } else {
            parser = tika.getParser();
        }
        parser.parse(document, this, metadata, context);
    }

    /**
     * Assumes every queued token is a Hit. The list is cleared afterwards so that no hit is
     * reported twice.
     */
    private void pushHits() {
        for (Extractor.Token t : extractor.hits) {
            Extractor.Hit hit = (Extractor.Hit) t;
            pushHit(createHit(hit));
        }
        extractor.hits.clear();
    }

    /**
     * Page is set only inside a page div, and byte only when getBytePos gives a positive value,
     * since 0 means no position is known.
     */
    private void pushHit(Molecule hit) {
        if (insidePage) {
            hit.setPropertyObject("page", page);
        }

        long bytePos = getBytePos(hit);
        if (bytePos > 0) {
            hit.setPropertyObject("byte", bytePos);
        }

        if (options.metadata) {
            storeMetadata(hit);
        }

        events.foundHit(hit);
    }

    private void add(Molecule hit, Property key, String as) {
        String value = metadata.get(key);
        if (value != null) {
            hit.setPropertyObject(as, value);
        }
    }

    private void add(Molecule hit, String key, String as) {
        String value = metadata.get(key);
        if (value != null) {
            hit.setPropertyObject(as, value);
        }
    }

    /**
     * The second value is stored only when it differs from the first, so Author "X" with
     * Last-Author "X" sets only "author".
     */
    private void add(Molecule hit, String key1, String as1, String key2, String as2) {
        String value1 = metadata.get(key1);
        if (value1 != null) {
            hit.setPropertyObject(as1, value1);
        }
        String value2 = metadata.get(key2);
        if (value2 != null && !value2.equals(value1)) {
            hit.setPropertyObject(as2, value2);
        }
    }

    /**
     * With a character property, the result is that offset plus the length of the hit text, for
     * example 100 + 7 for "benzene" gives 107. Otherwise a PositionedInputStream gives its file
     * pointer, and a stream already at its end gives an estimate from the page number. Any other
     * stream gives 0.
     */
    private long getBytePos(Molecule hit) {
        Integer charPos = (Integer) hit.properties().getObject("character");
        if (charPos != null) {
            return charPos.longValue() + Util.getProperty(hit, "text").length();
        }

        if (document instanceof PositionedInputStream) {
            PositionedInputStream sin = (PositionedInputStream) document;
            long bytePos = sin.getFilePointer();
            try {
                long maxPos = sin.length();
                if (bytePos == maxPos) {
                    // Stream already at its end: estimate from the page number
                    int numPages = getMaxPage();
                    if (numPages > 0) {
                        // The product is computed as a long because maxPos is a long, for example
                        // page 3 of 10 with length 5000 gives 1500.
                        long estimatedBytePos = page * maxPos / numPages;
                        return estimatedBytePos;
                    }
                }
            } catch (IOException e) {}
            return bytePos;
        }

        return 0L;
    }

    /**
     * Reads the standard page count first, then the XMP page count; if both are absent or not an
     * integer, the result is 0, which turns off the estimate in getBytePos.
     */
    private int getMaxPage() {
        String value = metadata.get(Metadata.PAGE_COUNT);
        if (value == null) {
            value = metadata.get("xmpTPg:NPages");
        }

        if (value != null) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        return 0;
    }

    /**
     * Character offsets come only from an ExtendedLocator; for any other locator getXercesLocator
     * is asked, and it returns null.
     */
    @Override
    public void setDocumentLocator(Locator locator) {
        logger.finest("Document has Locator: " + locator.getClass());
        this.locator = locator;

        if (locator instanceof ExtendedLocator) {
            extendedLocator = (ExtendedLocator) locator;
        } else {
            extendedLocator = getXercesLocator(locator);
        }
    }

    private ExtendedLocator getXercesLocator(Locator locator) {
        return null;
    }

    /**
     * Logs the warning and returns null so that a caller can assign the result directly as the
     * absent locator.
     */
    private ExtendedLocator failedLocator(Exception e) {
        logger.log(Level.WARNING, "Failed to get Locator, character locations will not be reported", e);
        return null;
    }

    @Override
    public void startDocument() throws SAXException {
        logger.fine("Starting processing document as " + metadata.get("Content-Type"));
    }

    /**
     * Copies the title, the author, the last author when it differs from the author, and the
     * creation date onto the molecule.
     */
    private void storeMetadata(Molecule m) {
        add(m, "title", "title");
        add(m, "Author", "author", "Last-Author", "last author");
        add(m, Metadata.CREATION_DATE, "creation date");
    }

    @Override
    public void endDocument() throws SAXException {
        // Flush any hits in the context
        processAll();
        // Characters that arrive after the end of the document are dropped.
        ignoreText = true;

        if (options.metadataMol) {
            Molecule marker = new Molecule();
            marker.setComment("Metadata for the containing document");
            storeMetadata(marker);
            // The marker is reported only if at least one metadata value was found.
            if (marker.properties().size() > 0) {
                pushHit(marker);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
    }

    /**
     * {@inheritDoc}
     */
    public void endPrefixMapping(String prefix) throws SAXException {
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        // The check on sdf flushes pending text before a structure block starts, so text before it
        // does not join text after it.
        if (HTMLWordReader.breaksSentences(qName) || "sdf".equals(qName)) {
            // Names cannot span two sentences.
            processAll();
        }
        if (isPageElement(qName, atts)) {
            page++;
            insidePage = true;
            logger.fine("Processing page " + page);

            // The range is inclusive: with startPage 2 and endPage 3, pages 2 and 3 are read and
            // pages 1 and 4 are ignored. The page counter still advances on ignored pages.
            if (page >= options.startPage && page <= options.endPage) {
                ignoreText = false;
            } else {
                ignoreText = true;
            }
        }

        if ("sdf".equals(qName)) {
            inSDF = true;
            // The type attribute may be absent, which leaves sdfType null.
            sdfType = atts.getValue("type");
        }
        if ("d2s:ocr".equals(qName)) {
            inOCR = true;
        }

        // equalsIgnoreCase returns false for a null inside tag, so this only applies when the
        // option is set.
        if (ignoreText && qName.equalsIgnoreCase(options.getInsideTag())) {
            // Seen "inside=document", do not ignore further text.
            ignoreText = false;
        }

        if ("sub".equals(qName)) {
            inSub = true;
        }
    }

    /**
     * Held-back text must reach the Extractor before its processAll runs, or the last word of a
     * sentence would be lost. Hits are then drained, and the context is cleared so that the next
     * sentence's context starts fresh.
     */
    private void processAll() {
        if (previousText != null) {
            // Flush the text held back by pushText(String, int)
            pushReadyText(previousText, previousPos);
            previousText = null;
        }

        extractor.processAll();
        pushHits();
        clearContext();
    }

    private boolean isPageElement(String qName, Attributes atts) {
        // Only a div whose class attribute is exactly "page" counts.
        return "div".equals(qName) && "page".equals(atts.getValue("class"));
    }

    /**
     * Pushes SDF into the parse stream
     * @param sdf the SDF as a String
     * @param type type of the structure, if known
     */
    private void sdf(String sdf, String type) throws SAXException {
        // The flags are set around the call so that characters sends the text to processSDF;
        // afterwards they are reset to false and null whatever they were before. The ignoreText
        // and OCR checks in characters still apply.
        inSDF = true;
        sdfType = type;
        characters(sdf.toCharArray(), 0, sdf.length());
        inSDF = false;
        sdfType = null;
    }

    /**
     * While set, characters imports each chunk as SDF instead of scanning it as text.
     */
    private boolean inSDF = false;
    private boolean inOCR = false;
    private String sdfType;
    private boolean inSub = false;

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if ("sdf".equals(qName)) {
            inSDF = false;
            sdfType = null;
        }
        if ("d2s:ocr".equals(qName)) {
            inOCR = false;
        }

        if ("sub".equals(qName)) {
            inSub = false;
        }

        if ("div".equals(qName)) {
            processAll();
            insidePage = false;
        }

        if (qName.equalsIgnoreCase(options.getInsideTag())) {
            // Seen end tag for "inside=document", stop processing text.
            ignoreText = true;
        }
    }

    /**
     * Running position used when the locator gives no offset; it is advanced by each chunk's
     * length.
     */
    private int charPosition = 1; // ONE based

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (ignoreText || length == 0) {
            return;
        }

        if (!inSDF && !options.enableText) {
            // Ignore text
            return;
        }

        if (options.enableOCR == D2S.Options.OnOffDefault.On && !inOCR) {
            return;
        }

        if (inSub) {
        }

        String text = new String(ch, start, length);
        if (inSDF) {
            processSDF(text);
            return;
        }
        pushText(text);
        pushHits();
    }

    /**
     * Changes ASCII digits in place into Unicode subscript digits U+2080 to U+2089, for example
     * '2' becomes U+2082; other characters are left as they are.
     */
    private void applySubscriptTag(char ch[]) {
        for (int i = 0; i < ch.length; i++) {
            char c = ch[i];
            if (c >= '0' && c <= '9') {
                ch[i] = (char) (0x2080 + (c - '0'));
            }
        }
    }

    /**
     * Imports every record in the chunk, decoded as UTF-8, tags it with the current sdfType, which
     * may be null, and reports those not filtered out. An IOException is logged and ends the
     * import of the remaining records.
     */
    private void processSDF(String sdf) {
        ByteArrayInputStream in = new ByteArrayInputStream(sdf.getBytes(IO.UTF8));
        try {
            MolImporter imp = new MolImporter(in, "sdf", IO.UTF8.displayName());
            Molecule m;
            while ((m = imp.read()) != null) {
                m.properties().setString("type", sdfType);
                if (filterOut(m)) {
                    continue;
                }
                pushHit(m);
            }
        } catch (IOException e) {
            logger.log(Level.WARNING, "Error while importing data after OSR", e);
        }
    }

    /**
     * A molecule without a confidence value counts as 0, so any positive threshold drops it. For
     * example, with a threshold of 0.5, a confidence of "0.3" is dropped.
     */
    private boolean filterOut(Molecule m) {
        double confidence = getConfidence(m);
        if (confidence < options.confidence) {
            return true;
        }

        if (options.filterOSR) {
            for (MolAtom a : m.getAtomArray()) {
                // R atom
                if (a.getAtno() == 133) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Moves the value to the "confidence" property and removes the original even when the value
     * does not parse; a value that does not parse gives 0.
     */
    private double getConfidence(Molecule m) {
        String confidenceStr = m.getProperty("Confidence_Estimate");
        if (confidenceStr == null) {
            return 0.;
        }
        // Store under the canonical property name.
        m.setProperty("confidence", confidenceStr);
        m.properties().setObject("Confidence_Estimate", null);
        try {
            return Double.parseDouble(confidenceStr);
        } catch (NumberFormatException e) {
            return 0.;
        }
    }

    /**
     * The pdfboxCharPos option forces plain-text positioning whatever the content type.
     */
    private boolean isPlainText() {
        if (options.pdfboxCharPos) {
            return true;
        }
        return metadata.get("Content-Type").startsWith("text/plain");
    }

    /**
     * Character positions are reported only when locator offsets exist or positions are counted in
     * plain text.
     */
    private boolean isText() {
        return extendedLocator != null || isPlainText();
    }

    /**
     * Plain text takes the hold-back path with the running counter. Otherwise the locator position
     * is taken as the end of the chunk and the chunk length is subtracted to get its start; this
     * uses the extended offset, or the column when the line is 0. With neither, the running
     * counter is used.
     */
    private void pushText(String text) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Got text: '" + text + "' at location " + display(locator));
        }
        if (isPlainText()) {
            pushText(text, charPosition);
            charPosition += text.length();
        } else {
            if (locator != null) {
                if (extendedLocator != null) {
                    pushReadyText(text, extendedLocator.getCharacterOffset() - text.length());
                    return;
                } else if (locator.getLineNumber() == 0 && locator.getColumnNumber() > 0) {
                    pushReadyText(text, locator.getColumnNumber() - text.length());
                    return;
                }
            }
            pushReadyText(text, charPosition);
            charPosition += text.length();
        }
    }

    /**
     * Handle flush: break on last whitespace.
     */
    private void pushText(String text, int pos) {
        if (previousText != null) {
            text = previousText + text;
            pos -= previousText.length();
            previousText = null;
        }

        // Look for last whitespace
        int end;
        for (end = text.length(); end > 0; end--) {
            if (Extractor.isWhitespace(text.charAt(end-1))) {
                break;
            }
        }

        if (0 < end && end < text.length()) {
            // Flush here, save rest to next text-chunk
            previousText = text.substring(end);
            text = text.substring(0, end);
            previousPos = pos + text.length();
        }
        pushReadyText(text, pos);
    }

    /**
     * Pads with spaces up to pos so that buffer indexes line up with document positions, then
     * trims the front to keep the chunk length, twice the context radius and 1000 more. For
     * example, with radius 50 and a 20-character chunk, 1120 characters are kept, and a
     * 1500-character buffer loses 380 while the start advances by 380.
     */
    private void pushReadyText(String text, int pos) {
        while (contextTextStart + contextText.length() < pos) {
            contextText.append(' ');
        }
        contextText.append(text);
        int keepAtLeast = text.length() + options.contextRadius * 2 + 1000;
        int toCut = contextText.length() - keepAtLeast;
        if (toCut > 0) {
            contextText.delete(0, toCut);
            contextTextStart += toCut;
        }
        extractor.putChunk(text, pos);
    }

    /**
     * The start advances by the dropped length, so later positions still line up with the buffer.
     */
    private void clearContext() {
        contextTextStart += contextText.length();
        contextText.setLength(0);
    }

    private StringBuilder contextText = new StringBuilder();
    /**
     * Document position of the first character in contextText.
     */
    private int contextTextStart;

    /**
     * Trailing text held back until the next chunk arrives.
     */
    private String previousText = null;
    /**
     * Position of the first character of previousText; -1 until any text has been held.
     */
    private int previousPos = -1;


    /**
     * Formats the locator for log messages, showing the character offset when an extended locator
     * exists.
     */
    private String display(Locator locator) {
        if (locator == null) {
            return "<NULL>";
        }
        if (extendedLocator != null) {
            return "<char=" + extendedLocator.getCharacterOffset()
                + ", line=" + locator.getLineNumber()
                + ", col=" + locator.getColumnNumber() + ">";
        }
        return "<line=" + locator.getLineNumber()
            + ", col=" + locator.getColumnNumber() + ">";
    }

    /**
     * Create result Molecule with property content.
     */
    private Molecule createHit(Extractor.Hit hit) {
        Molecule res = hit.molecule;
        res.setProperty("text", hit.name);

        // Update property values
        if (hit.value != null) {
            int position = (Integer) hit.value;
            int index = hit.text.indexOf(hit.name);
            if (index > 0) {
                position += index;
            }

            if (position > 0 && isText()) {
                res.setPropertyObject("character", position);
            }

            String context = cleanupContext(position, hit.text.length());
            if (context.length() > hit.text.length()) {
                res.setProperty("context", context);

                if (options.contextIndex) {
                    res.setPropertyObject("context index", position - 1 - contextTextStart);
                }
            }
        }
        return res;
    }

    /**
     * Takes a window of contextRadius around the hit and moves each end inward to a space, then
     * trims it and collapses whitespace runs to single spaces. For example, with start 0, position
     * 100, length 7 and radius 20, the raw window is 79 to 128 before the move to spaces. If the
     * ends cross, the result is empty.
     */
    private String cleanupContext(int position, int length) {
        // Cut off context at word boundaries: the start
        int start = position - options.contextRadius - 1 - contextTextStart;
        if (start < 0) {
            start = 0;
        } else {
            int firstWhitespace = contextText.toString().indexOf(' ', start);
            if (firstWhitespace != -1 && firstWhitespace < position) {
                start = firstWhitespace;
            }
        }

        // Cut off at the end
        int end = position - contextTextStart + length + options.contextRadius + 1;
        if (end > contextText.length()) {
            end = contextText.length();
        } else {
            int lastWhitespace = contextText.toString().lastIndexOf(' ', end);
            if (lastWhitespace != -1 && lastWhitespace > position) {
                end = lastWhitespace;
            }
        }

        if (end < start) {
            return "";
        }
        String context = contextText.substring(start, end);
        context = context.trim();
        context = whitespaces.matcher(context).replaceAll(" ");
        return context;
    }

    Pattern whitespaces = Pattern.compile("\\s+");

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException {
    }

    @Override
    public void skippedEntity(String name) throws SAXException {
    }

    /**
     * Storage class IDs compared in parseDirectory to choose a reader.
     */
    private static final ClassID symyxID = new ClassID(new byte[]{-9, -81, 4, 0, 0, 0, 0, 0, -64, 0, 0, 0, 0, 0, 0, 70}, 0);
    private static final ClassID mrvID = new ClassID(new byte[]{9, 67, -60, -23, -38, 55, -110, 72, -115, 85, 52, -107, 104, -31, 32, -118}, 0);
    private static final ClassID chemdrawID = new ClassID(new byte[]{33, 109, -70, 65, 46, -96, -50, 17, -113, -39, 0, 32, -81, -47, -14, 12}, 0);
    /**
     * When true, the readers also write their raw and decoded bytes to files through debugDump.
     */
    private static boolean dumpAll = false;

    /**
     * Registered only when enableOle is set; each embedded object Tika reports passes through
     * parseEmbedded.
     */
    private final EmbeddedDocumentExtractor embeddedDocumentExtractor = new EmbeddedDocumentExtractor() {
        @Override
        public void parseEmbedded(InputStream stream, ContentHandler handler,
            Metadata metadata, boolean outputHtml)
            throws SAXException, IOException {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Parsing embedded document: " + metadata);
            }
            // Errors from one embedded object are logged so that the rest of the document is still
            // parsed; StopD2SException must be caught before RuntimeException and rethrown so that
            // stopping still works.
            if (stream instanceof TikaInputStream) {
                try {
                    parseTikaInputStream((TikaInputStream) stream, metadata);
                } catch (IOException e) {
                    logger.log(Level.WARNING, "Error while parsing embedded document", e);
                } catch (D2S.StopD2SException e) {
                    throw e;
                } catch (RuntimeException e) {
                    logger.log(Level.WARNING, "Error while parsing embedded document", e);
                }
            } else if (stream instanceof CompressorInputStream) {
                try {
                    // Decompressed content is parsed with the same handler and context, so objects
                    // nested inside it come back to this extractor.
                    tika.getParser().parse(stream, handler, metadata, context);
                } catch (TikaException e) {
                    logger.log(Level.WARNING, "Document inside compressed stream could not be parsed", e);
                }
            } else {
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Unknown document: " + metadata.get("resourceName"));
                }
            }
        }

        /**
         * Evaluate TikaInputStream
         */
        private void parseTikaInputStream(TikaInputStream tin, Metadata metadata) throws IOException {
            Object container = tin.getOpenContainer();
            if (container == null && POIFSFileSystem.hasPOIFSHeader(tin)) {
                parseDirectory(new POIFSFileSystem(tin).getRoot());
            } else if (container instanceof DirectoryNode) {
                parseDirectory((DirectoryNode) container);
            } else {
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Non DirectoryNode container: " + container);
                }
                // Raw data that did not match the POIFS magic
                byte[] data = IO.readBytes(tin);

                // PNG images go to structure recognition
                String contentType = metadata.get("Content-Type");
                if ("image/png".equals(contentType)) {
                    parseImage(data);
                    return;
                }
                if (data.length > 7 && data[4] == 1 && data[5] == 3 && data[6] == 0 && data[7] == 4) {
                    parseSymyx(data);
                    return;
                }
                parseRaw(data);
            }
        }

        // Off skips recognition; otherwise availability is checked, with the flag telling whether
        // the option was set explicitly On. The temporary file is deleted in the finally block.
        // Interruption becomes a StopD2SException so that run ends quietly, and the SDF result
        // goes back through characters so the usual gates and confidence filter apply.
        private void parseImage(byte[] data) throws IOException {
            if (options.enableOSRA == D2S.Options.OnOffDefault.Off) {
                // Not enabled
                return;
            }
            if (!OSRA.isAvailable(options.enableOSRA == D2S.Options.OnOffDefault.On)) {
                // OSRA not available
                return;
            }
            File imageFile = File.createTempFile("BeldeTia-image", ".png");
            String sdf;
            try {
                IO.writeBytes(data, imageFile);
                sdf = OSRA.process(imageFile, options);
            } catch (InterruptedException e) {
                throw new D2S.StopD2SException(e);
            } finally {
                // The temporary file is deleted however processing ends.
                imageFile.delete();
            }
            if (sdf != null) {
                try {
                    sdf(sdf, "OSR");
                } catch (SAXException e) {
                    // Wrapped because this path may only throw IOException; parseEmbedded logs it.
                    throw new IOException(e);
                }
            }
        }

        // The null format leaves the format choice to MolImporter, whose detected format is stored
        // as the type; only the first molecule is read. Unrecognized data is logged at fine level
        // and ignored.
        private void parseRaw(byte[] data) throws IOException {
            // Let's see if it's something
            if (dumpAll) {
                debugDump(data, "raw" + data.length);
            }
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            try {
                MolImporter imp = new MolImporter(in, null);
                Molecule m = imp.read();
                if (m != null) {
                    m.setProperty("type", imp.getFormat());
                    m.setAbsStereo(true);
                    pushHit(m);
                }
            } catch (MolFormatException e) {
                logger.fine("Not a recognized format");
            }
        }

        // Objects whose class ID matches none of the three are only logged.
        private void parseDirectory(DirectoryNode dir) throws IOException {
            if (dir.getStorageClsid().equals(symyxID)) {
                parseSymyx(dir);
            } else if (dir.getStorageClsid().equals(mrvID)) {
                parseMrv(dir);
            } else if (dir.getStorageClsid().equals(chemdrawID)) {
                parseChemdraw(dir);
            } else if (logger.isLoggable(Level.FINE)) {
                logger.fine("Unknown document class: " + dir.getStorageClsid());
            }
        }

        // Reads the "Contents" entry when present, otherwise the native OLE entry, and decodes
        // those bytes as raw Symyx data.
        private void parseSymyx(DirectoryNode dir) throws IOException {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Found embedded document: Symyx (" + dir.getName() + ")");
            }
            String name;
            DocumentEntry entry;
            if (dir.hasEntry("Contents")) {
                name = "Contents";
                entry = (DocumentEntry) dir.getEntry(name);
            } else {
                name = "\001Ole10Native";
                entry = (DocumentEntry) dir.getEntry(name);
            }
            byte[] data = read(entry);
            parseSymyx(data);
        }

        // Two leading zero bytes mean a 4-byte prefix is skipped. The next two bytes give the
        // length low byte first, for example 0x10 0x02 gives 2*256+16 = 528, and the payload
        // starts 4 bytes after them. Data shorter than that makes arraycopy throw.
        private void parseSymyx(byte[] data) throws IOException {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Read " + data.length + " bytes for Symyx");
            }
            int start;
            if (data[0] == 0 && data[1] == 0) {
                start = 4;
            } else {
                start = 0;
            }
            int len0 = data[start] & 0xff;
            int len1 = data[start+1] & 0xff;
            int len = len1 * 256 + len0;
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Length= " + len);
            }
            byte[] mol = new byte[len];
            System.arraycopy(data, start + 4, mol, 0, len);

            if (dumpAll) {
                debugDump(mol, len + ".symyx");
            }

            Molecule m = MolImporter.importMol(mol);
            if (m != null) {
                m.setProperty("type", "symyx");
                pushHit(m);
            } else {
                if (logger.isLoggable(Level.WARNING)) {
                    logger.warning("Could not import structure: " + new String(mol));
                }
            }
        }

        // The length sits at bytes 4 and 5, low byte first, and the data starts at 6. The value
        // 65535 means a longer length built from bytes 6 to 8, for example 0, 0, 1 gives 65536,
        // with the data starting at 10. Only len3 is logged.
        private void parseMrv(DirectoryNode dir) throws IOException {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Found embedded document: MRV (" + dir.getName() + ")");
            }
            DocumentEntry entry = (DocumentEntry) dir.getEntry("Contents");
            byte[] data = read(entry);

            if (dumpAll) {
                debugDump(data, dir.getName() + ".mrv.ole");
            }

            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Read " + data.length + " bytes");
            }
            int len0 = data[4] & 0xff;
            int len1 = data[5] & 0xff;
            int len = len1 * 256 + len0;
            int start = 2 + 4;
            if (len == 65535) {
                // Extended length follows
                start = 4 + 6;
                len0 = data[6] & 0xff;
                len1 = data[7] & 0xff;
                int len2 = data[8] & 0xff;
                int len3 = data[9] & 0xff;
                len = 256*256 * len2 + 256 * len1 + len0;
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Length= " + len + " (len0=" + len0 + ",len1=" + len1
                            + ",len2=" + len2 + ",len3=" + len3 + ")");
                }
            } else {
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Length= " + len + " (len0=" + len0 + ",len1=" + len1 + ")");
                }
            }

            byte[] mrv = new byte[len];

            // Keeps every second byte from start, so the bytes 'A', 0, 'B', 0 become "AB".
            for (int i = 0; i < len; i++) {
                mrv[i] = data[start + i*2];
            }

            if (dumpAll) {
                debugDump(mrv, dir.getName() + ".mrv");
            }

            Molecule m = MolImporter.importMol(mrv, "mrv", null);
            m.setProperty("type", "mrv");
            pushHit(m);
        }

        // Imports the "CONTENTS" entry as cdx, types it "cdx" and marks its stereo as absolute.
        private void parseChemdraw(DirectoryNode dir) throws IOException {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Found embedded document: ChemDraw (" + dir.getName() + ")");
            }
            DocumentEntry entry = (DocumentEntry) dir.getEntry("CONTENTS");
            byte[] data = read(entry);
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Read " + data.length + " bytes");
            }

            if (dumpAll) {
                debugDump(data, dir.getName() + ".cdx");
            }

            Molecule m = MolImporter.importMol(data, "cdx", null);
            m.setProperty("type", "cdx");
            m.setAbsStereo(true);
            pushHit(m);
        }

        // Reads the whole entry into memory.
        private byte[] read(DocumentEntry entry) throws IOException {
            DocumentInputStream in = new DocumentInputStream(entry);
            return IO.readBytes(in);
        }

        // Writes the bytes to a file of the given name under /tmp, replacing any file already
        // there.
        private void debugDump(byte[] data, String name) throws IOException {
            File f = new File("/tmp/" + name);
            OutputStream w = new FileOutputStream(f);
            w.write(data);
            w.close();
        }

        // Always true, so every embedded object Tika finds reaches parseEmbedded.
        @Override
        public boolean shouldParseEmbedded(Metadata metadata) {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Embedded document: " + metadata);
            }
            return true;
        }
    };

    /**
     * Callbacks for run: foundHit for each molecule, endOfDocument after a parse that succeeds,
     * and abort for any other failure. A StopD2SException thrown from abort is ignored by run.
     */
    public interface EventHandler {
        void foundHit(Molecule hit);
        void endOfDocument();
        /**
         * Handle error (unrecoverable) here
         */
        void abort(Throwable t);
    }
}
