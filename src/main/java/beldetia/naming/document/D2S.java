package beldetia.naming.document;

import beldetia.formats.MolInputStream;
import beldetia.license.LicenseHandler;
import beldetia.naming.DocumentToStructure;
import beldetia.struc.Molecule;
import beldetia.util.IO;
import beldetia.util.LoggingUtil;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.NoSuchElementException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.tika.metadata.Metadata;

/**
 * D2S extracts chemical structures from given document (or any text input stream).
 * The document is parsed by Tika in a background thread; call {@link #close()} to stop it.
 */
public class D2S implements TikaParser.EventHandler {
    /**
     * Options to be passed for D2S.
     */
    public static class Options {
        /**
         * Enable detecting explicit SMILES
         */
        public boolean enableSmiles = true;
        /**
         * Enable detecting explicit InChI and InChI Key strings
         */
        public boolean enableInChI = true;
        /**
         * Option to set the level of confidence in using OSRA software.
         * <ul><li>{@code On} - Always process rendered pages with OSRA.
         * <li>{@code Off} - Never run OSRA
         * <li>{@code Default} - Only run OSRA on pages that don't seem to contain any structures from other source (MOL, SMILES, InChI),
         * @see #runOsraOnRenderedPDF
         */
        public OnOffDefault enableOSRA = OnOffDefault.Default;

        /**
         * Option to set the level of confidence in using OCR software.
         * <ul><li>{@code On} - Always process rendered pages with OCR.
         * <li>{@code Off} - Never run OCR
         * <li>{@code Default} - Only run OSRA on pages that don't seem to contain any structures from other source (MOL, SMILES, InChI).
         */
        public OnOffDefault enableOCR = OnOffDefault.Default;

        /**
         * Option to generate rendered versions of PDF pages and run OSRA (or another OCR)
         */
        public boolean runOsraOnRenderedPDF = false;
        /**
         * read text for structures/chemical names
         */
        public boolean enableText = true;
        /**
         * If set, screen OLE objects (chfile, CDX(ML)) within the document
         */
        public boolean enableOle = true;
        /**
         * detect known acronyms like "NSAID"
         */
        public boolean enableAcronyms = false;
        /**
         * Pass guaranteed structure file formats to the output only
         */
        public boolean strictStructureFormats = false;
        /**
         * use N2S to detect chemical names
         */
        public boolean enableVernacular = false;
        /**
         * Minimal acceptable probability of a name be recognized as chemical name.<p>
         * 0 >= confidence >= 1
         */
        public double confidence = 0.3;
        /**
         * Filter acceptable/unacceptable OSR (OCR) results, to discard false predictions.
         */
        public boolean filterOSR = true;

        /**
         * first page to process on params (page numbering is 1-based)
         */
        public int startPage = Integer.MIN_VALUE;
        /**
         * last page to process on params
         */
        public int endPage = Integer.MAX_VALUE;
        public String contentType = null;
        public boolean metadata = false;
        public boolean metadataMol = false;

        /**
         * Overall time limit in seconds; 0 means no deadline.
         */
        public int timeout = 0;

        public int osraTimeout = 20;

        /** Specifies if Apache PDFBox library should write character positions in the extracted text. */
        public boolean pdfboxCharPos = false;

        public Options() {
            n2sOptions.convertElements = beldetia.naming.n2s.Options.OnOffDefault.Default;
            n2sOptions.casNames = false;
            n2sOptions.casNumbers = false;
        }

        /**
         * Naming to Structure conversion options
         */
        public beldetia.naming.n2s.Options n2sOptions = new beldetia.naming.n2s.Options(null, false, true, 5, false, true);

        public static enum OnOffDefault {
            On,
            Off,
            Default
        }

        /**
         * Enables/disables CAS number recognition.
         *
         * @param enable toggles CAS recognition<br>
         * @return the same instance of Options
         */
        public Options enableCAS(boolean enable) {
            n2sOptions.casNumbers = enable;
            return this;
        }

        /**
         * null means the whole text is processed.
         */
        private String insideTag = null;

        /**
         * keep rendered images of recognized structures
         */
        public boolean keepImages = false;
        /**
         * number of characters before and after a potential chemical name
         */
        public int contextRadius = 40;

        /**
         * Tags N2S logging messages with character indexes of source phrases.
         * Default: no indexing
         */
        public boolean contextIndex = false;
        /**
         * process only text inside this tag
         *
         * @param tag the tag name
         */
        public void insideTag(String tag) {
            this.insideTag = tag;
        }
        public String getInsideTag() {
            return insideTag;
        }

        public void setStartPage(int page) {
            this.startPage = page;
        }
        public void setEndPage(int page) {
            this.endPage = page;
        }
    }

    public D2S(InputStream document) {
        this(document, new Options());
    }
    public D2S(InputStream document, Options options) {
        this(document, new Metadata(), options);
    }
    public D2S(String text) {
        this(text, new Options());
    }
    public D2S(String text, Options options) {
        // The encoding is stated in the metadata so Tika decodes the bytes as the UTF-8 that
        // getBytes produced.
        this(new ByteArrayInputStream(text.getBytes(IO.UTF8)), utf8(new Metadata()), options);
    }

    private static Metadata utf8(Metadata metadata) {
        metadata.set(Metadata.CONTENT_ENCODING, IO.UTF8.name());
        return metadata;
    }

    /**
     * Tells how many threads are active in the pool.
     * @return the number of active threads
     */
    static int getAliveThreadCount() {
        // Counts only threads that are busy running tasks, not idle cached ones.
        return ((ThreadPoolExecutor)pool).getActiveCount();
    }

    private static AtomicInteger tikaThreadID = new AtomicInteger(0);
    private long startTime;
    private long deadlineTime;
    private String threadName;
    
    private D2S(InputStream document, Metadata metadata, Options options) {
        // The license is checked before any background work is submitted.
        LicenseHandler.getInstance().checkLicense("Document to Structure");
        threadName = "Tika thread";
        if (document instanceof MolInputStream) {
            MolInputStream mis = (MolInputStream)document;
            String path = mis.getPath();
            if (path != null) {
                metadata.add("resourceName", path);
                threadName += " for " + path;
            }
            if (mis.getEncoding() != null) {
                metadata.add(Metadata.CONTENT_ENCODING, mis.getEncoding().name());
            }
        }
        // Parsing starts right away, and the timeout clock starts after submission.
        tikaThread = pool.submit(new TikaParser(document, metadata, this, options));
        startTime = System.currentTimeMillis();
        if (options.timeout == 0) {
            deadlineTime = Long.MAX_VALUE;
        } else {
            deadlineTime = startTime + options.timeout * 1000L;
        }
    }

    /**
     * One shared cached pool serves every D2S instance; daemon threads keep an unclosed parse from
     * blocking JVM exit.
     */
    private static final ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread res = new Thread(r, "Tika thread " + tikaThreadID.incrementAndGet());
            res.setDaemon(true);
            return res;
        }
    });
    private Future<?> tikaThread;
    /**
     * The bounded queue of 100 throttles the parser: put blocks until the consumer reads, so an
     * abandoned consumer must call close to free the thread.
     */
    private BlockingQueue<Molecule> hits = new ArrayBlockingQueue<Molecule>(100);
    private Molecule next;

    @Override
    public void foundHit(Molecule m) {
        try {
            hits.put(m);
        } catch (InterruptedException e) {
            if (log.isLoggable(Level.FINE)) {
                log.log(Level.FINE, "Interrupted " + Thread.currentThread().getName(), e);
            }
            // we are to quit.
            // no more results will be delivered
            Thread.currentThread().interrupt();
            throw new StopD2SException(e);
        }
    }

    /**
     * Used to signal the background thread running D2S to stop processing the document.
     * It shouldn't be catched by the outer code, it just serves as an {@code InterruptedException}
     * wrapper to break down deep call stacks when we are interrupted.
     */
    static class StopD2SException extends RuntimeException {
        StopD2SException(Exception cause) {
            super(cause);
        }
    }

    /**
     * A shared sentinel compared by identity marks the end of the stream; it is never returned to
     * callers.
     */
    private static final Molecule endOfDocument = new Molecule();
    private Throwable abortionCause;

    @Override
    public void endOfDocument() {
        foundHit(endOfDocument);
    }

    @Override
    public void abort(Throwable t) {
        // The cause is stored before the sentinel is queued, so the consumer sees it once it takes
        // the sentinel.
        abortionCause = t;
        endOfDocument();
    }

    public boolean hasNext() throws IOException {
        // Once the end is reached, further calls return false without blocking.
        if (next == endOfDocument) {
            return false;
        }
        if (next != null) {
            return true;
        }

        try {
            long timeout = deadlineTime - System.currentTimeMillis();
            // Past the deadline the queue is not polled, and next stays null, so the timeout is
            // raised even if results are waiting.
            if (timeout > 0) {
                next = hits.poll(timeout, TimeUnit.MILLISECONDS);
            }
            if (next == null) { // deadline passed without a result
                throw new TimeoutException(System.currentTimeMillis() - startTime);
            }
        } catch (InterruptedException e) {
            throw new IOException("d2s was interrupted", e);
        }
        // A parse failure surfaces as an IOException only when the sentinel is dequeued, after all
        // earlier hits have been delivered.
        if (next == endOfDocument && abortionCause != null) {
            throw new IOException("Document parsing failed", abortionCause);
        }
        return next != endOfDocument;
    }
    public Molecule next() throws IOException {
        if (hasNext()) {
            Molecule res = next;
            next = null;
            return res;
        } else {
            throw new NoSuchElementException();
        }
    }

    public void close() {
        log.fine("Interrupting " + threadName);
        // Interrupts the parser thread; if it is blocked in foundHit, it leaves through
        // StopD2SException.
        tikaThread.cancel(true);
    }

    public static void main(String[] args) throws IOException {
        InputStream in = new FileInputStream(args[0]);
        D2S d2s = new D2S(in);
        while (d2s.hasNext()) {
            System.out.print(d2s.next().toFormat("cxsmiles:T*"));
        }
        System.out.println("THE END");
    }

    private static final Logger log = LoggingUtil.getLogger(DocumentToStructure.class);
}
