package beldetia.naming.document;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.formats.MolInputStream;
import beldetia.license.LicenseException;
import beldetia.marvin.io.formats.d2s.D2SRecordReader;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.tika.metadata.Metadata;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** D2S, TextToStructure and Extractor as started, and behind the licence check; the d2s import format. */
public class D2SProgramsTest {
    static final String INCHI = DocumentJobsTest.INCHI;
    static final String TEXT = "We found CCOCC\n\nThe second line has " + INCHI + " and more.\n";

    @TempDir
    Path dir;

    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * A D2S as its constructor leaves it after the licence check: the parser of the document
     * submitted to the shared pool, the deadline set. The instance is made without the constructor.
     */
    static D2S started(InputStream document, D2S.Options options) throws Exception {
        Object unsafe = field(Class.forName("sun.misc.Unsafe"), "theUnsafe").get(null);
        D2S d2s = (D2S) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, D2S.class);
        field(D2S.class, "hits").set(d2s, new ArrayBlockingQueue<Molecule>(100));
        Metadata metadata = new Metadata();
        if (document instanceof MolInputStream) {
            MolInputStream mis = (MolInputStream) document;
            if (mis.getPath() != null) {
                metadata.add(Metadata.RESOURCE_NAME_KEY, mis.getPath());
            }
            if (mis.getEncoding() != null) {
                metadata.add(Metadata.CONTENT_ENCODING, mis.getEncoding().name());
            }
        }
        ExecutorService pool = (ExecutorService) field(D2S.class, "pool").get(null);
        field(D2S.class, "tikaThread").set(d2s, pool.submit(new TikaParser(document, metadata, d2s, options)));
        long now = System.currentTimeMillis();
        field(D2S.class, "startTime").set(d2s, now);
        field(D2S.class, "deadlineTime").set(d2s, options.timeout == 0 ? Long.MAX_VALUE : now + options.timeout * 1000L);
        return d2s;
    }

    /** The d2s import module as MolImporter sets it up (its initMolImport behind D2S's check). */
    static D2SRecordReader reader(InputStream in, String options) throws Exception {
        D2SRecordReader reader = new D2SRecordReader();
        reader.setOptions(options);
        D2S.Options o = (D2S.Options) field(D2SRecordReader.class, "options").get(reader);
        field(D2SRecordReader.class, "d2s").set(reader, started(new MolInputStream(in, "d2s", "UTF-8"), o));
        return reader;
    }

    /** What DocumentToStructure.process returns, read as MolImporter.read reads it. */
    public static List<Molecule> process(String text, String options) throws Exception {
        D2SRecordReader reader = reader(DocumentJobsTest.utf8(text), options);
        List<Molecule> res = new ArrayList<>();
        for (Molecule m; reader.readMol(m = reader.createMol());) {
            res.add(m);
        }
        return res;
    }

    static List<Molecule> drain(D2S d2s) throws IOException {
        List<Molecule> res = new ArrayList<>();
        while (d2s.hasNext()) {
            res.add(d2s.next());
        }
        return res;
    }

    @Test
    void d2sMain() throws Exception {
        // Tika's own text parser keeps the text as one paragraph: "all" ends the candidate name.
        Path file = Files.writeString(dir.resolve("doc.txt"), TEXT.replace("CCOCC", "CCOCC all"));
        assertThrows(LicenseException.class, () -> D2S.main(new String[] {file.toString()}));
        StringBuilder printed = new StringBuilder();
        for (Molecule hit : drain(started(new FileInputStream(file.toFile()), new D2S.Options()))) {
            printed.append(hit.toFormat("cxsmiles:T*"));
        }
        assertEquals("CCOCC\tsmiles\tCCOCC\t10\tWe found CCOCC all The second line has\t15\nCCO\tInChI\t" + INCHI
                + "\t41\tWe found CCOCC all The second line has " + INCHI + " and more.\t74\n", printed.toString());
    }

    @Test
    void textToStructure() throws Exception {
        assertThrows(LicenseException.class, () -> TextToStructure.extract(TEXT, "contextRadius=8"));
        D2S.Options options = D2SRecordReader.parseOptions("contextRadius=8");
        options.contentType = "text/plain";
        List<Molecule> hits = drain(started(new MolInputStream(DocumentJobsTest.utf8(TEXT), "d2s", "UTF-8"), options));
        assertEquals(2, hits.size());
        assertEquals("found CCOCC", hits.get(0).getProperty("context"));
        assertEquals("has " + INCHI + " and", hits.get(1).getProperty("context"));
    }

    @Test
    void extractorMain() throws Exception {
        LicenseException e = assertThrows(LicenseException.class, () -> Extractor.main(new String[0]));
        assertEquals("No valid license for Name to Structure", e.getMessage());
        // What main does, on words that need no name conversion.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        Extractor x = new Extractor(0, false, true, new D2S.Options());
        try {
            x.dbg = true;
            x.extract(new StringReader("We found CCOCC"));
        } finally {
            System.setOut(out);
        }
        assertEquals(1, x.hits.size());
        assertTrue(buffer.toString("UTF-8").endsWith("DBG: CCOCC -> CCOCC Best prefix parsed: ''\tLast Prefix parsed: 'null'\n"
                + "DBG: Hit: CCOCC @@ CCOCC -> CCOCC\n"), buffer.toString("UTF-8"));
    }

    /** The end of a D2S run: past its timeout, or after a failure, once the hits before it are read. */
    @Test
    void timeoutAndFailure() throws Exception {
        D2SRecordReader reader = reader(new PipedInputStream(new PipedOutputStream()), "content-type=text/plain,timeout=1");
        long start = System.currentTimeMillis();
        Molecule m = reader.createMol();
        assertThrows(TimeoutException.class, () -> reader.readMol(m));
        assertTrue(System.currentTimeMillis() - start >= 1000);
        // A name to convert stops the parser at the Name to Structure check.
        D2S d2s = started(DocumentJobsTest.utf8("We found CCOCC\n\nWe found benzene"), D2SRecordReader.parseOptions("content-type=text/plain"));
        ((Future<?>) field(D2S.class, "tikaThread").get(d2s)).get(); // the failure is queued behind the hit
        assertEquals("CCOCC", d2s.next().getProperty("text"));
        IOException e = assertThrows(IOException.class, d2s::hasNext);
        assertEquals("Document parsing failed", e.getMessage());
        assertInstanceOf(LicenseException.class, e.getCause());
    }
}
