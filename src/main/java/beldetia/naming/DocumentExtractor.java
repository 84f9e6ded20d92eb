package beldetia.naming;

import beldetia.common.util.IntVector;
import beldetia.formats.MolExporter;
import beldetia.license.LicenseHandler;
import beldetia.marvin.io.MonitorableInputStream;
import beldetia.marvin.io.formats.name.nameexport.Util;
import beldetia.naming.document.D2S;
import beldetia.naming.document.Extractor;
import beldetia.naming.document.HTMLWordReader;
import beldetia.naming.document.PDFBridge;
import beldetia.naming.document.WordReader;
import beldetia.struc.Molecule;
import beldetia.util.IO;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * Class DocumentExtractor can read HTML or plain text documents and determine
 * the structures of chemical compounds mentioned in the document. Note that for
 * getting best results it is necessary to provide a HTML document.
 * 
 * The information about the found structures can be obtained by the
 * {@link #getHits()} method
 * 
 */
public class DocumentExtractor {

    /**
     * Creates a DocumentExtractor without a document to read from.
     */
    public DocumentExtractor() {
    }

    /**
     * Creates a DocumentExtractor for a stream that contains plain text data.
     * HTML data can also be used, but it may result in missed hits (hits
     * containing HTML tags) and/or invalid hits (hits containing data from the
     * HTML header). This problem is more serious if the HTML contains JavaScript.
     * @param r the stream to read from.
     */
    public DocumentExtractor(Reader r) {
        // Wraps the reader without a byte count, so progress reports from this source never give
        // an estimated total.
        reader = new BufferedReader(r);
    }

    /**
     * Creates a DocumentExtractor for a character sequence that contains plain
     * text data. HTML data can also be used, but it may result in missed hits
     * (hits containing HTML tags) and/or invalid hits (hits containing data
     * from the HTML header). This problem is more serious if the HTML contains
     * JavaScript.
     * @param text the input sequence.
     */
    public DocumentExtractor(String text) {
        // The text is encoded as UTF-8 so that its byte length can serve as the size for progress
        // estimates. The UnsupportedEncodingException cannot happen because UTF-8 is always
        // supported.
        byte[] bytes = text.getBytes(IO.UTF8);
        InputStream in = new ByteArrayInputStream(bytes);
        try {
            setSource(bytes.length, in, "UTF-8");
        } catch (UnsupportedEncodingException never) {
        	throw new RuntimeException(never);
        }
    }

    /**
     * Creates a DocumentExtractor for a local file using the system's default
     * encoding.
     * @param document the file to read from.
     * @throws IOException in case of I/O errors.
     */
    public DocumentExtractor(File document) throws IOException {
        this(document, null);
    }

    /**
     * Creates a DocumentExtractor for a local file.
     * @param document the file to read from.
     * @param encoding the character encoding to be used. If null is used then
     * the system's default encoding is applied.
     * @throws IOException in case of I/O errors.
     */
    public DocumentExtractor(File document, String encoding) throws IOException {
        InputStream in = new FileInputStream(document);
        try {
            // A file name ending in ".gz" is decompressed. document.length() is still the compressed
            // size, so the progress total is only an estimate.
            if (document.getName().endsWith(".gz")) {
                in = new GZIPInputStream(in);
            }
            setSource(document.length(), in, encoding);
        } catch (IOException e) {
            in.close();
            throw e;
        }
    }

    /**
     * Creates a DocumentExtractor to read from the given HTML document.
     * @param document the address of the document. Can be HTTP, local, etc.
     * @throws IOException in case of I/O errors.
     */
    public DocumentExtractor(URL document) throws IOException {
        this(document.openConnection());
    }

    /**
     * Creates a DocumentExtractor reading from the given connection, using the
     * charset of its content type or ISO-8859-1 if none is given.
     */
    public DocumentExtractor(URLConnection document) throws IOException {
        String encoding = "ISO-8859-1";
        String contentType = document.getContentType();
        // Any text after "charset=" is taken as the encoding, including parameters that follow it.
        // A response without a content type keeps ISO-8859-1.
        int encodingStart = (contentType == null) ? -1 : contentType.indexOf("charset=");
        if (encodingStart != -1) {
            encoding = contentType.substring(encodingStart + "charset=".length());
        }

        setSource(document.getContentLength(), document.getInputStream(),
                encoding);
    }

    private void setSource(long totalByteSize, InputStream in, String encoding)
            throws UnsupportedEncodingException {
        // A size of 0 or less, such as -1 for an unknown content length, skips the monitoring
        // stream, so progress has no total. The size is cast to int, so inputs of 2 GB or more
        // overflow.
        if (totalByteSize > 0) {
            in = this.in = new MonitorableInputStream(in, (int) totalByteSize);
        }
        // A null encoding uses the platform default charset.
        Reader r = (encoding == null) ? new InputStreamReader(in)
                : new InputStreamReader(in, encoding);
        // The buffer size is kept small, probably so the monitored byte position stays close to
        // the word being read.
        reader = new BufferedReader(r, 100);
    }

    /**
     * Represents a structure name found in the document to be processed.
     */
    public class Hit {

        /**
         * Creates a hit from the given arguments.
         * @param text a string representing the hit (its name).
         * @param structure the structure representing the hit.
         * @param position the position of the hit in the document.
         */
        Hit(String text, Molecule structure, int position) {
            this.text = text;
            this.structure = structure;
            this.position = position;
            // Records the page being read when the hit is created. It stays -1 for anything that
            // is not a PDF.
            pageNumber = pageNum;
        }

        /**
         * The string representing the hit, or in other words the string that
         * was found in the text and was identified as a chemical structure
         * name.
         */
        final public String text;

        /**
         * The structure of the chemical compound representing the hit.
         */
        final public Molecule structure;

        /**
         * The index of the first occurrence of the molecule name in the
         * subject.
         */
        final public int position;

        /**
         * Stays null unless hits are merged. In that case addHit creates it when the name first
         * appears.
         */
        private IntVector allPositions; // Contains all positions of identical
        // hits if mergeMultipleHits is used

        // -1 means not set
        int pageNumber;

        /**
         * Returns the positions of this structure in the document. If merging
         * of multiple hits is not used then it returns null. If merging
         * multiple hits is used then this method returns all the positions of
         * the structure in the document.
         */
        public final int[] getAllPositions() {
            if (allPositions == null)
                return null;
            return allPositions.toArray();
        }

        /**
         * Returns a string that represent all native positions of this hit, or
         * if merging is not used then it is a string of one element: the
         * position of this hit.
         */
        public String getPositionsString() {
            if (allPositions != null)
                return allPositions.toString();
            return Integer.toString(position);
        }

        public String toString() {
            return position + ":" + text + ":"
                    + Util.getDictionarySmiles(structure);
        }

        /**
         * Returns the page in the document from which this hit was found. Note
         * that the DocumentExtractor retrieves these information only from PDF
         * documents so in case of other documents this method returns -1.
         * @return the page number from which this hit was found, or -1 if no
         *         such information is available.
         */
        public int getPageNumber() {
            return pageNumber;
        }
    }

    private boolean mergeMultipleHits = false;

    private MonitorableInputStream in;
    private BufferedReader reader;

    /**
     * Enables or disables looking up CAS numbers.
     * @param value
     */
    public void setCasNumberLookup(boolean value) {
        ex.options.enableCAS(value);
    }

    /**
     * Determines whether to accept element symbols, such as "Al" as a
     * chemical structure name.
     * @param on
     */
    public void acceptElements(boolean on) {
        ex.acceptElements(on);
    }

    /**
     * Determines whether to accept ionic species without parent compounds, such
     * as 1-iodobutane, or dichloride.
     * @param on
     */
    public void acceptIons(boolean on) {
        ex.acceptIons(on);
    }

    /**
     * Determines whether to accept generic names, such as 
     * generic groups for further processing.
     * @param on
     */
    public void acceptGenericNames(boolean on) {
        ex.acceptGenericNames(on);
    }

    /**
     * Determines whether to accept groups, which does not have smiles, or not.
     * @param on
     */
    public void acceptGroups(boolean on) {
        ex.options.n2sOptions.convertGroups = on;
    }
    
    /** Contains a list of all structure names found. */
    private List<Hit> hits = new ArrayList<Hit>();
    /**
     * Holds the extractor state between putWord calls. getHits drains its pending hits into hits.
     */
    Extractor ex = new Extractor(1000, false, true, new D2S.Options());

    /**
     * These fields are static, so -line and -encoding apply to every instance in the JVM, not only
     * to the one built in main.
     */
    private static boolean countLines = false;
    private static String encoding;

    private static void usage() {
        System.out
                .println("java beldetia.naming.DocumentExtractor [-xml] [-smiles|-mrv|-text] [-line|-char] [-o outputFile] inputFile");
    }

    /**
     * Runs the document extractor from the command line. This method is mostly
     * for testing purposes.
     * @param args the command line arguments.
     */
    public static void main(String[] args) {

        DocumentExtractor extractor = null;

        InputStream in = null;
        String outputFormat = "text";
        encoding = null;
        OutputStream outStream = System.out;
        boolean markup = false;
        boolean verbose = false;
        boolean mergeMultipleHits = false;
        int arg = 0;
        ProgressListener listener = null;

        while (arg < args.length) {
            // The argument is interned so that the == comparisons below match string literals.
            // Without intern, "-mrv", "-xml", "-merge" and "-progress" would never match.
            String argument = args[arg].intern();
            // A lone "-" is not treated as an option. It ends the options and means read from
            // standard input.
            if (argument.startsWith("-") && argument.length() > 1) {
                arg++;
            } else {
                break;
            }
            if (argument.equals("-o")) {
                // The output format is guessed from the file extension. A format flag given after
                // -o overrides it.
                String outputFile = args[arg++];
                try {
                    outStream = new FileOutputStream(outputFile);
                } catch (IOException e) {
                    System.err.println(e);
                    System.exit(1);
                }
                if (outputFile.endsWith(".smi") || outputFile.endsWith(".cxsmi")) {
                    outputFormat = "smiles";
                } else if (outputFile.endsWith(".mrv")) {
                    outputFormat = "mrv";
                }
            } else if (argument.equals("-line")) {
                countLines = true;
            } else if (argument.equals("-char")) {
                countLines = false;
            } else if (argument.equals("-smiles")) {
                outputFormat = "smiles";
            } else if (argument == "-mrv") {
                outputFormat = "mrv";
            } else if (argument.equals("-text")) {
                outputFormat = "text";
            } else if (argument.equals("-count")) {
                outputFormat = "count";
            } else if (argument == "-xml") {
                markup = true;
            } else if (argument == "-merge") {
                mergeMultipleHits = true;
            } else if (argument.equals("-encoding")) {
                encoding = args[arg++];
            } else if (argument.equals("-verbose")) {
                verbose = true;
            } else if (argument == "-progress") {
                listener = new ProgressListener() {
                    public boolean progress(ProgressInfo info) {
                        System.out.println("PROGRESS: "
                                + info.getCharactersRead() + "/"
                                + info.getEstimatedTotalCharacters());
                        return false;
                    }
                };
            } else {
                System.err.println("Unknown argument: " + argument);
                System.exit(1);
            }
        }

        if (encoding == null && verbose) {
            System.out.println("Using system default encoding: " + 
                               Charset.defaultCharset().displayName());
        }
        String inFileName;
        // Exactly one input name must remain after the options.
        if (arg != args.length - 1) {
            usage();
            System.exit(1);
        } else {
            inFileName = args[arg];
            if (inFileName.equals("-")) {
                in = System.in;
            } else if (inFileName.startsWith("http://")) {
                try {
                    extractor = new DocumentExtractor(new URL(inFileName));
                } catch (IOException e) {
                    System.err.println(e.getMessage());
                    System.exit(1);
                }
            } else if (inFileName.endsWith(".pdf")) {
                File pdf = new File(inFileName);
                try {
                    extractor = readPDF(pdf);
                } catch (IOException e) {
                    System.err.println("Error while reading PDF file: " + e);
                    System.exit(1);
                }
            } else {
                try {
                    extractor = new DocumentExtractor(new File(inFileName), encoding);
                } catch (UnsupportedEncodingException e) {
                    System.err
                            .println("The specified encoding is not supported: "
                                    + encoding);
                    System.exit(1);
                } catch (IOException e) {
                    System.err.println("Error reading file: " + inFileName);
                    return;
                }
            }
        }

        // Standard input has no known size, so it is wrapped as a plain Reader.
        if (extractor == null) {
            String encodingForReader = encoding;
            Reader r = null;
            try {
                if (encodingForReader == null) {
                    r = new InputStreamReader(in);
                } else {
                    r = new InputStreamReader(in, encodingForReader);
                }
            } catch (UnsupportedEncodingException e) {
                System.err
                        .println("The specified encoding is not supported: "
                                + encodingForReader);
                System.exit(1);
            }
            extractor = new DocumentExtractor(r);
        }
        extractor.mergeMultipleHits = mergeMultipleHits;
        extractor.ex.dbg = verbose;

        // Processing
        try {
            if (markup) {
                extractor.processHTML(listener);
            } else {
                extractor.processPlainText(listener);
            }
        } catch (IOException e) {
            System.err.println("Error reading input: " + e);
        }

        // Output
        if (outputFormat == "count") {
            System.out.println(extractor.getHits().size());
            return;
        }
        if (outputFormat == "mrv") {
            try {
                MolExporter exp = new MolExporter(outStream, "mrv");
                Iterator it = extractor.getHits().iterator();
                while (it.hasNext()) {
                    Hit hit = (Hit) it.next();
                    hit.structure.setProperty("position", hit
                            .getPositionsString());
                    exp.write(hit.structure);
                }
                exp.close();
            } catch (IOException e) {
                System.err.println(e);
            }
            return;
        }
        PrintWriter out = new PrintWriter(new OutputStreamWriter(outStream));
        try {
            if (outputFormat == "text") {
                Iterator it = extractor.getHits().iterator();
                while (it.hasNext()) {
                    Hit hit = (Hit) it.next();
                    try {
                        out.println(hit.position + ": " + hit.text + ": "
                                + hit.structure.exportToFormat("cxsmiles"));
                    } catch (IOException e) {
                        System.err.println(
                                "Error exporting structure for '"
                                        + hit.text + "': " + e);
                    }
                }
            } else {
                // Print header
                out.println("#SMILES\tName\t"
                        + (countLines ? "Line" : "Character"));

                for (Hit hit : extractor.getHits()) {
                    try {
                        out.println(hit.structure.exportToFormat("cxsmiles")
                                + "\t" + hit.text + "\t"
                                + hit.getPositionsString());
                    } catch (IOException e) {
                        System.err.println(
                                "Error exporting structure for '"
                                        + hit.text + "': " + e);
                    }
                }
            }
        } finally {
            out.close();
        }
    }

    public static void printEncodingError() {
        if (encoding == null) {
            System.err
                    .println("The data contains characters that are invalid in the system encoding ("
                            + Charset.defaultCharset().displayName()
                            + ").\n"
                            + "You should specify the file's character encoding using \"-encoding ENCODING_NAME\" or fix the input.");
        } else {
            System.err
                    .println("The data contains characters that are invalid in the specified encoding ("
                            + encoding
                            + ").\n"
                            + "You should specify the file's actual character encoding or fix the input.");
        }
    }

    /**
     * Information about the progress of the document processing.
     */
    static public class ProgressInfo implements Cloneable {
        int charactersRead;
        int wordsRead;
        int hitsFound;
        long estimatedTotalCharacters = -1;

        /**
         * Returns the current position inside the document.
         * @return the number of bytes or characters read from the start of the
         *         document.
         */
        public int getCharactersRead() {
            return charactersRead;
        }

        /**
         * Returns the number of words read.
         * @return the number of words read from the document.
         */
        public int getWordsRead() {
            return wordsRead;
        }

        /**
         * Returns the number of hits found.
         * @return the number of structure names found so far in the document.
         */
        public int getHitsFound() {
            return hitsFound;
        }

        /**
         * Returns the estimated total number of bytes or characters in the document.
         * This value is only used as an estimate. For any position, the returned
         * value should be larger than or equal to the <code>charactersRead</code>
         * value returned for that position. If the total length of the input is
         * unknown, the value -1 is returned.
         * @return the estimated total number of bytes or characters in the document.
         */
        public long getEstimatedTotalCharacters() {
            // The estimate is never smaller than charactersRead. Example: an estimate of 900 after
            // reading 1000 characters reports 1000.
            if (estimatedTotalCharacters == -1)
                return -1;
            else
                return Math.max(estimatedTotalCharacters, charactersRead);
        }
    }

    /**
     * This method is used to report progress during the processing of the
     * document.
     */
    static public interface ProgressListener {
        /**
         * Method called after every word. This method should do fast processing
         * only, otherwise processing is slow.
         * @param info information about the reading progress. This is a
         * mutable object that should not be cloned (cloning is slow). The
         * properties obtained from this object should also not be stored, as
         * the data this object returns will be changed for the next call.
         * @return true if and only if the job should be aborted. A true
         * return value causes <code>processPlainText()</code> or
         * <code>processHTML()</code> to return.
         */
        public boolean progress(ProgressInfo info);
    }

    /**
     * Processes the specified plain text stream. Equivalent to setting the
     * stream to read from and then calling {@link #processPlainText()}.
     * @param r the stream to read from.
     * @throws IOException
     */
    public void processPlainText(Reader r) throws IOException {
        reader = new BufferedReader(r);
        processPlainText();
    }

    /**
     * Processes plain text that was previously set. From the document text the
     * names of all compounds are extracted and stored in the {@link #hits}
     * collection.
     * @throws IOException
     * @see #processPlainText(Reader)
     */
    public void processPlainText() throws IOException {
        processPlainText((ProgressListener) null);
    }

    public void processPlainText(ProgressListener progressListener)
            throws IOException {
        if (reader == null) {
            throw new Error(
                    "No document to read from. Use the appropriate constructor for the DocumentExtractor class");
        }
        process(new WordReader(reader), progressListener);
    }

    /**
     * Processes the specified HTML stream. Equivalent to setting the stream
     * to read from and then calling {@link #processHTML()}.
     * @param r the stream to read from.
     * @throws IOException
     */
    public void processHTML(Reader r) throws IOException {
        reader = new BufferedReader(r);
        processHTML();
    }

    /**
     * Processes HTML text that was previously set.
     * @throws IOException
     * @see #processHTML(Reader)
     */
    public void processHTML() throws IOException {
        processHTML((ProgressListener) null);
    }

    /**
     * Processes HTML text that was previously set.
     * @param progressListener receives progress reports, may be null.
     * @throws IOException
     * @see #processHTML(Reader)
     */
    public void processHTML(ProgressListener progressListener)
            throws IOException {
        if (reader == null) {
            throw new Error(
                    "No document to read from. Use the appropriate constructor for the DocumentExtractor class");
        }
        process(new HTMLWordReader(reader), progressListener);
    }

    int pageNum = -1;
    final static public String propertySourceDocument = "document";
    final static public String propertyPage = "page";

    /**
     * Feeds each word to the extractor. A sentence marker or a page marker flushes the pending
     * words into hits first, so every hit keeps the page that was current when its words were
     * read.
     */
    private void process(WordReader in, ProgressListener progressListener)
            throws IOException {

        LicenseHandler.getInstance().checkLicense("Document to Structure");
        // ProgressInfo is created once only and reused for every word
        ProgressInfo info = (progressListener == null) ? null
                : new ProgressInfo();
        long lastPos = 0;
        long estimatedTotalCharactersCandidate = (this.in == null) ? -1
                : this.in.getSize();

        for (String word; (word = in.readWord()) != null;) {

            // The marker is compared by reference, so only the WordReader's own sentinel object
            // matches.
            if (word == WordReader.newSentenceMarker) {
                getHits(); // interpret the words collected so far
                continue;
            }

            if (word.startsWith("<<PAGE")) {
                getHits();
                // A page marker has the form "<<PAGE" + number + two closing characters. A marker
                // in any other form makes parseInt throw NumberFormatException.
                pageNum = Integer.parseInt(word.substring("<<PAGE".length(),
                        word.length() - 2));
            }

            // The position passed in is a line number with -line and a word start offset
            // otherwise, so Hit.position uses the same unit.
            ex.putWord(word, countLines ? in.getLine() : in.getWordStart());

            if (progressListener == null) continue;
            
            info.wordsRead++;
            info.charactersRead = in.getCharacterPosition();
            info.hitsFound = ex.hits.size();
            // The total is extrapolated from the ratio of bytes read to characters read. Example:
            // 500 bytes for 400 characters of a 10000-byte file gives about 8000 characters. Each
            // estimate is published only after the byte position moves, which skips readings taken
            // while the buffer is unchanged.
            if (this.in != null) {
                if (this.in.getPosition() != lastPos) {
                    lastPos = this.in.getPosition();
                    info.estimatedTotalCharacters =
                                    estimatedTotalCharactersCandidate;
                }
                estimatedTotalCharactersCandidate =
                                this.in.getSize() * info.charactersRead
                                / this.in.getPosition();
            }
            // When the listener returns true, processing stops. Words already collected but not
            // yet flushed become hits only when getHits is called.
            if (progressListener.progress(info)) break;
        }
    }

    /**
     * Returns all hits (structure names) that were found in the latest
     * processed document.
     * @return the structure names (and their structures) found in the document and their
     * location in the document.
     * @see #processPlainText(Reader)
     * @see #processHTML(Reader)
     * @see #processHTML(ProgressListener)
     * @see #processPlainText(ProgressListener)
     */
    public List<Hit> getHits() {
        // Each call flushes the pending words, moves the new hits into hits and clears them from
        // the extractor, so repeated calls do not add duplicates.
        ex.processAll();
        for (Extractor.Token t : ex.hits) {
            Extractor.Hit hit = (Extractor.Hit) t;
            int position = (Integer) hit.value;
            int index = hit.text.indexOf(hit.name);
            // An index of 0 or -1 leaves the position unchanged. Example: a token at 100 whose
            // text has the name at offset 3 gets position 103. A line number is not moved.
            if (index > 0 && !countLines) { // if the token (Hit) text has a name substring
            	position += index; //move the hit position to the token's name
            }
            addHit(hit.name, hit.molecule, position);
        }
        ex.hits.clear();
        return hits;
    }

    /**
     * When merging, hits are matched by exact name text, and later positions only extend
     * allPositions. The search is linear over all hits.
     */
    private void addHit(String name, Molecule structure, int position) {
        if (!mergeMultipleHits) {
            hits.add(new Hit(name, structure, position));
        } else {
            for (Hit hit : hits) {
                if (hit.text.equals(name)) {
                    hit.allPositions.add(position);
                    return;
                }
            }
            // this is the first occurrence of this name
            Hit hit = new Hit(name, structure, position);
            hit.allPositions = new IntVector();
            hit.allPositions.add(position);
            hits.add(hit);
        }
    }

    /**
     * Removes all hits from memory, making it possible to read new data to be
     * processed.
     */
    public void clearHits() {
        hits.clear();
    }

    /**
     * Reads a PDF document using {@link PDFBridge#readPDF(File, InputStream)}.
     * @param pdf the file to read.
     * @return the structures found in the document.
     * @throws IOException
     */
    public static DocumentExtractor readPDF(File pdf) throws IOException {
        return PDFBridge.readPDF(pdf, new BufferedInputStream(
                new FileInputStream(pdf)));
    }

    /**
     * Reads a PDF document from the given stream.
     */
    public static DocumentExtractor readPDF(InputStream pdfStream)
            throws IOException {
        return PDFBridge.readPDF(null, pdfStream);
    }

}
