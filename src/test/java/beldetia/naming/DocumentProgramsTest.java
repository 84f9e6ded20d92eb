package beldetia.naming;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.formats.MolExporter;
import beldetia.license.LicenseException;
import beldetia.naming.document.D2SProgramsTest;
import beldetia.naming.document.HTMLWordReader;
import beldetia.naming.document.WordReader;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The document programs of this package as started, and behind their licence check. */
class DocumentProgramsTest {
    static final String INCHI = "InChI=1S/C2H6O/c1-2-3/h3H,2H2,1H3";
    /** Plain text has no sentence breaks here: "all" keeps each SMILES from being tried as a name with the words after it. */
    static final String TEXT = "We found CCOCC all over the first line.\nThe second line has " + INCHI
            + " and (CCOCC) all over again.\n";

    @TempDir
    Path dir;

    static Field field(String name) throws Exception {
        Field f = DocumentExtractor.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * DocumentExtractor.main with these arguments stops at the licence check; then what it runs
     * behind it: the extractor main makes for the input, with -merge, and the word loop of process
     * (with the -line and -encoding that main left in the static fields).
     */
    static List<DocumentExtractor.Hit> run(String... args) throws Exception {
        assertThrows(LicenseException.class, () -> DocumentExtractor.main(args));
        String input = args[args.length - 1];
        DocumentExtractor x = input.equals("-") ? new DocumentExtractor(new InputStreamReader(System.in))
                : new DocumentExtractor(new File(input), (String) field("encoding").get(null));
        field("mergeMultipleHits").set(x, List.of(args).contains("-merge"));
        return process(x, new WordReader((Reader) field("reader").get(x)));
    }

    static List<DocumentExtractor.Hit> process(DocumentExtractor x, WordReader in) throws Exception {
        boolean lines = (Boolean) field("countLines").get(null);
        for (String word; (word = in.readWord()) != null;) {
            if (word == WordReader.newSentenceMarker) {
                x.getHits();
            } else {
                x.ex.putWord(word, lines ? in.getLine() : in.getWordStart());
            }
        }
        return x.getHits();
    }

    /** The hits as main's text (single positions) or smiles (merged positions) output has them. */
    static List<String> lines(List<DocumentExtractor.Hit> hits) throws Exception {
        List<String> res = new ArrayList<>();
        for (DocumentExtractor.Hit hit : hits) {
            res.add(hit.getPositionsString() + " " + hit.text + " " + hit.structure.exportToFormat("cxsmiles"));
        }
        return res;
    }

    @Test
    void documentExtractor() throws Exception {
        Path file = Files.writeString(dir.resolve("doc.txt"), TEXT);
        List<DocumentExtractor.Hit> hits = run(file.toString());
        assertEquals(List.of("10 CCOCC CCOCC", "61 " + INCHI + " CCO", "100 CCOCC CCOCC"), lines(hits));
        for (DocumentExtractor.Hit hit : hits) {
            assertEquals(hit.text, TEXT.substring(hit.position - 1, hit.position - 1 + hit.text.length()));
        }
        // -line: the bracketed CCOCC of line 2 stays on line 2.
        hits = run("-smiles", "-line", "-merge", file.toString());
        assertEquals(List.of("[1, 2] CCOCC CCOCC", "[2] " + INCHI + " CCO"), lines(hits));
        // main's mrv output: each structure with its positions.
        hits = run("-mrv", "-merge", "-char", file.toString());
        ByteArrayOutputStream mrv = new ByteArrayOutputStream();
        MolExporter exporter = new MolExporter(mrv, "mrv");
        for (DocumentExtractor.Hit hit : hits) {
            hit.structure.setProperty("position", hit.getPositionsString());
            exporter.write(hit.structure);
        }
        exporter.close();
        assertTrue(mrv.toString("UTF-8").contains("<property key=\"position\">[10, 100]</property>"), mrv.toString("UTF-8"));
    }

    @Test
    void standardInputAndGzip() throws Exception {
        InputStream stdin = System.in;
        System.setIn(new ByteArrayInputStream(TEXT.getBytes(StandardCharsets.UTF_8)));
        try {
            assertEquals(3, run("-count", "-").size());
        } finally {
            System.setIn(stdin);
        }
        Path gz = dir.resolve("doc.txt.gz");
        try (GZIPOutputStream out = new GZIPOutputStream(Files.newOutputStream(gz))) {
            out.write(TEXT.getBytes(StandardCharsets.UTF_8));
        }
        Path smi = dir.resolve("out.smi");
        assertEquals(List.of("10 CCOCC CCOCC", "61 " + INCHI + " CCO", "100 CCOCC CCOCC"),
                lines(run("-o", smi.toString(), "-encoding", "UTF-8", gz.toString())));
        assertTrue(Files.exists(smi)); // -o opens the output before processing
    }

    /** main's http:// input, from a server that sends no content type: read as ISO-8859-1. */
    @Test
    void urlWithoutContentType() throws Exception {
        byte[] body = ("Café. " + TEXT).getBytes(StandardCharsets.ISO_8859_1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/doc.txt";
            assertThrows(LicenseException.class, () -> DocumentExtractor.main(new String[] {"-char", url}));
            DocumentExtractor x = new DocumentExtractor(new URL(url));
            Reader reader = (Reader) field("reader").get(x);
            char[] cafe = new char[6];
            assertEquals("Café. ", new String(cafe, 0, reader.read(cafe)));
            assertEquals(List.of("10 CCOCC CCOCC", "61 " + INCHI + " CCO", "100 CCOCC CCOCC"),
                    lines(process(x, new WordReader(reader))));
        } finally {
            server.stop(0);
        }
    }

    /** The start without a licence-checked step: usage, unknown option, unreadable input. */
    @Test
    void documentExtractorUsageAndErrors() throws Exception {
        assertEquals("1|java beldetia.naming.DocumentExtractor [-xml] [-smiles|-mrv|-text] [-line|-char] [-o outputFile] inputFile\n|",
                start(DocumentExtractor.class));
        assertEquals("1||Unknown argument: -x\n", start(DocumentExtractor.class, "-x", "doc.txt"));
        assertEquals("0||Error reading file: none.txt\n", start(DocumentExtractor.class, "-line", "none.txt"));
        assertEquals("1||The specified encoding is not supported: nosuch\n", start(DocumentExtractor.class, "-encoding", "nosuch", "-"));
    }

    /** Exit code, stdout and stderr of the program started in its own JVM, in the C locale (an ASCII platform). */
    private String start(Class<?> program, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), program.getName()));
        command.addAll(List.of(args));
        ProcessBuilder start = new ProcessBuilder(command).directory(dir.toFile()).redirectError(dir.resolve("err").toFile());
        start.environment().keySet().removeAll(List.of("JAVA_TOOL_OPTIONS", "_JAVA_OPTIONS", "JDK_JAVA_OPTIONS"));
        start.environment().put("LC_ALL", "C");
        Process p = start.start();
        p.getOutputStream().close();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return p.waitFor() + "|" + out + "|" + Files.readString(dir.resolve("err"));
    }

    /** SGMLAnnotator.main, with annotate(String) running what processHTML runs after its licence check. */
    public static class Annotator extends SGMLAnnotator {
        public static void main(String[] args) throws IOException {
            new Annotator().run(args);
        }

        @Override
        public String annotate(String wholeText) {
            try {
                DocumentExtractor x = new DocumentExtractor(new StringReader(wholeText));
                configure(x);
                List<DocumentExtractor.Hit> hits = process(x, new HTMLWordReader((Reader) field("reader").get(x)));
                Method annotate = SGMLAnnotator.class.getDeclaredMethod("annotate", String.class, List.class);
                annotate.setAccessible(true);
                return (String) annotate.invoke(this, wholeText, hits);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Test
    void sgmlAnnotator() throws Exception {
        String html = "<html><body><p title='Café'>We found CCOCC</p>\n<P>The second line has " + INCHI + " and CCOCC</P></body></html>\n";
        Path file = Files.writeString(dir.resolve("doc.html"), html);
        assertEquals("0||", start(Annotator.class, file.toString()));
        String tagged = html.replace("CCOCC", "<chemical-structure>CCOCC</chemical-structure>")
                .replace(INCHI, "<chemical-structure>" + INCHI + "</chemical-structure>");
        Path annotated = dir.resolve("doc_annot.html");
        assertEquals(tagged, Files.readString(annotated));
        // The companion page: each hit as a PNG depiction over its name.
        String page = Files.readString(dir.resolve("doc_beldetia.html"));
        Matcher img = Pattern.compile("<img src='data:image/png;base64,([^']+)' /></td></tr><tr><td align='center'>([^<]+)<").matcher(page);
        List<String> names = new ArrayList<>();
        while (img.find()) {
            names.add(img.group(2));
            byte[] png = Base64.getDecoder().decode(img.group(1));
            assertEquals("PNG", new String(png, 1, 3, StandardCharsets.US_ASCII));
        }
        assertEquals(List.of("CCOCC", INCHI, "CCOCC"), names);
        assertTrue(page.startsWith("<html><body><p title='Café'>We found <table"), page);
        // -d converts each tagged name back: it stops at the Name to Structure check.
        LicenseException e = assertThrows(LicenseException.class, () -> SGMLAnnotator.main(new String[] {annotated.toString(), "-d"}));
        assertTrue(e.getMessage().contains("Name to Structure"), e.getMessage());
    }

    @Test
    void documentToStructure() throws Exception {
        String text = "We found CCOCC\n\nThe second line has " + INCHI + " and more.\n";
        String html = "<html><body><p>We found CCOCC</p><p>The second line has " + INCHI + " and more.</p></body></html>";
        Method markup = DocumentToStructure.class.getDeclaredMethod("looksLikeMarkup", String.class);
        markup.setAccessible(true);
        for (String document : new String[] {text, html}) {
            assertThrows(LicenseException.class, () -> DocumentToStructure.process(document));
            boolean isHtml = (Boolean) markup.invoke(null, document);
            assertEquals(document == html, isHtml);
            List<Molecule> hits = D2SProgramsTest.process(document, isHtml ? null : "content-type=text/plain");
            assertEquals(2, hits.size());
            assertHit(hits.get(0), "CCOCC", isHtml ? null : 10, "We found CCOCC", "smiles");
            assertHit(hits.get(1), INCHI, isHtml ? null : 37, "The second line has " + INCHI + " and more.", "InChI");
        }
    }

    private static void assertHit(Molecule hit, String text, Integer character, String context, String type) {
        assertEquals(text, hit.getProperty(DocumentToStructure.SOURCE_TEXT));
        assertEquals(character, hit.properties().getObject(DocumentToStructure.CHARACTER));
        assertEquals(context, hit.getProperty(DocumentToStructure.CONTEXT));
        assertEquals(type, hit.getProperty(DocumentToStructure.TYPE));
    }
}
