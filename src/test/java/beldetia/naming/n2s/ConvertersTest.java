package beldetia.naming.n2s;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.marvin.io.formats.name.NameImport;
import beldetia.naming.NameFormatException;
import beldetia.naming.NamePrefixException;
import beldetia.naming.n2s.util.AutomatonRewriter;
import beldetia.struc.Molecule;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The element, ion, CAS-number, peptide, candidate and web-service converters in the converter
 * chain behind the licence check. The systematic converter is off unless a test asks.
 */
class ConvertersTest {
    @TempDir
    Path dir;

    /** Sets a fresh State for the options with a user dictionary, as N2S.importName does. */
    @SuppressWarnings("unchecked")
    private Options state(String... options) throws Exception {
        // Each line is SMILES, tab, name. casNumbers finds 50-00-0 here, and candidates matches
        // 2-Methylpropane to the second entry.
        Path dict = dir.resolve("names.smi");
        Files.writeString(dict, "C=O\t50-00-0\nCC(C)C\t2-methylpropane\n");
        Options o = new Options(null, false, false, 5, true, false);
        // Every test starts with the systematic converter off and this dictionary set. The
        // caller's options come after them. With no options the string ends in a comma, which
        // leaves an empty piece.
        for (String option : ("-systematic,dict=" + dict + "," + String.join(",", options)).split(",")) {
            // Empty pieces are skipped. Any other option that applyOption does not accept fails
            // the test, and the message names that option.
            assertTrue(option.isEmpty() || NameImport.applyOption(option, o), option);
        }
        // The field is a ThreadLocal, so the State reaches only the converters called later on
        // this same thread.
        Field state = N2S.class.getDeclaredField("state");
        state.setAccessible(true);
        ((ThreadLocal<N2S.State>) state.get(null)).set(new N2S.State(o));
        return o;
    }

    /**
     * Calls a private static one-argument method of N2S. The InvocationTargetException is
     * unwrapped so that assertThrows sees the converter's own exception.
     */
    private static Object call(String method, Class<?> type, Object arg) throws Exception {
        Method m = N2S.class.getDeclaredMethod(method, type);
        m.setAccessible(true);
        try {
            return m.invoke(null, arg);
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    /** What N2S.importName does after the licence check, for a name with the options. */
    private String smiles(String name, String... options) throws Exception {
        state(options);
        return ((Molecule) call("importName", String.class, name)).toFormat("smiles");
    }

    /**
     * Returns the exact class thrown. assertThrows also accepts subclasses, so this is what lets
     * callers tell a plain NameFormatException from a FilteredCase.
     */
    private Class<? extends Exception> failure(String name, String... options) {
        return assertThrows(NameFormatException.class, () -> smiles(name, options)).getClass();
    }

    @Test
    void elements() throws Exception {
        assertEquals("[Fe]", smiles("iron"));
        assertEquals("[Fe]", smiles("Fe"));
        assertEquals("[Na]", smiles("sodium"));
    }

    @Test
    void ions() throws Exception {
        assertEquals("[Cl-]", smiles("chloride"));
        assertEquals("[NH4+]", smiles("ammonium", "ions"));
        assertEquals("[Na+]", smiles("sodium(1+)"));
    }

    @Test
    void casNumbers() throws Exception {
        assertEquals("C=O", smiles("50-00-0"));
    }

    @Test
    void peptides() throws Exception {
        assertEquals("NCC(=O)N[C@@H](C)C(=O)O", smiles("Gly-Ala"));
    }

    @Test
    void candidates() throws Exception {
        assertEquals("CC(C)C", smiles("2-Methylpropane", "candidate"));
    }

    @Test
    void webService() throws Exception {
        List<String> asked = new ArrayList<>();
        // Port 0 lets the system choose a free port, and the URL below reads it back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/n2s", x -> {
            String query = x.getRequestURI().getQuery();
            asked.add(query);
            // Only this exact query gets a body. Because of that, the name must reach the service
            // lowercased.
            byte[] answer = "name=ethyl alcohol".equals(query) ? "CCO".getBytes(StandardCharsets.UTF_8) : new byte[0];
            // Any query containing "broken" gets 500, a body gets 200, and anything else gets 404.
            // A length of -1 sends no body.
            x.sendResponseHeaders(query.contains("broken") ? 500 : answer.length > 0 ? 200 : 404,
                    answer.length > 0 ? answer.length : -1);
            x.getResponseBody().write(answer);
            x.close();
        });
        server.start();
        try {
            String url = "webservice=http://127.0.0.1:" + server.getAddress().getPort() + "/n2s";
            assertEquals("CCO", smiles("Ethyl alcohol", url));
            // After the first name the service has been asked exactly once, with "Ethyl alcohol"
            // lowercased.
            assertEquals(List.of("name=ethyl alcohol"), asked);
            // A 404 ends in a plain NameFormatException, not a subclass.
            assertEquals(NameFormatException.class, failure("unknown", url));
            String e = assertThrows(NameFormatException.class, () -> smiles("broken", url)).getMessage();
            assertTrue(e.endsWith("answered 500 for broken"), e);
        } finally {
            server.stop(0);
        }
    }

    /**
     * OCR correction: stage 2 reads "rn" as "m" after the name as read fails; stage 3 reads a
     * doubled leading digit as one, but keeps a locant of two different digits.
     */
    @Test
    void ocr() throws Exception {
        state("systematic", "ocr");
        Molecule m = (Molecule) call("importWithOcrCorrection", String.class, "2-rnethylbutane");
        assertEquals("CCC(C)C", m.toFormat("smiles:u"));
        assertEquals("2-methylbutane", m.getName());
        m = (Molecule) call("importWithOcrCorrection", String.class, "22-methylbutane");
        assertEquals("2-methylbutane", m.getName());
        // The line-break hyphen and space are joined. The locant 12 has two different digits, so
        // stage 3 keeps it.
        m = (Molecule) call("importWithOcrCorrection", String.class, "12-methyltri- decanoic acid");
        assertEquals("12-methyltridecanoic acid", m.getName());
        assertEquals("CC(C)CCCCCCCCCCC(=O)O", m.toFormat("smiles:u"));
    }

    @Test
    void prefixMode() throws Exception {
        state();
        try {
            assertTrue((Boolean) call("setDataMiningMode", boolean.class, true));
            // In data-mining mode an incomplete name fails with NamePrefixException, and getParsed
            // gives the text that was read.
            assertEquals("dihydrogen", assertThrows(NamePrefixException.class, () -> smiles("dihydrogen")).getParsed());
            // an import without data mining on another thread leaves this thread's mode as it is
            Thread other = new Thread(() -> assertDoesNotThrow(() -> call("setDataMiningMode", boolean.class, false)));
            other.start();
            other.join();
            assertEquals("dihydrogen", assertThrows(NamePrefixException.class, () -> smiles("dihydrogen")).getParsed());
        } finally {
            // Switched off again so that later tests on this thread do not start in data-mining
            // mode.
            call("setDataMiningMode", boolean.class, false);
        }
    }

    /** Rewrite rules whose file has the refresh option are read again on every use. */
    @Test
    void rewriteRulesRefresh() throws Exception {
        Path rules = Files.createDirectories(dir.resolve("naming")).resolve("rewrite-rules.txt");
        Files.writeString(rules, "#option:refresh\nmethanol\tethanol\n");
        // setProperty returns the previous value. The finally block restores it, or clears the
        // property if there was none.
        String dotdir = System.setProperty("beldetia.dotdir", dir.toString());
        try {
            // RulesLoader is a nested class, so it is looked up by its binary name with '$'.
            Method get = Class.forName(LanguageRewriter.class.getName() + "$RulesLoader").getDeclaredMethod("getLanguageRewriter");
            get.setAccessible(true);
            assertEquals("ethanol", ((AutomatonRewriter) get.invoke(null)).rewrite("methanol"));
            // Because the file has the refresh option, the next call must pick up propanol without
            // any reload step in between.
            Files.writeString(rules, "#option:refresh\nmethanol\tpropanol\n");
            assertEquals("propanol", ((AutomatonRewriter) get.invoke(null)).rewrite("methanol"));
        } finally {
            if (dotdir == null) {
                System.clearProperty("beldetia.dotdir");
            } else {
                System.setProperty("beldetia.dotdir", dotdir);
            }
        }
    }

    @Test
    void checkDigit() throws Exception {
        state();
        CASNumberConverter cas = new CASNumberConverter();
        // The check digit is 7·1+1·2+4·3+6·4 = 45, which ends in 5, so 6 is wrong.
        assertTrue(assertThrows(NameFormatException.class, () -> cas.convert("64-17-6")).getMessage().startsWith("Wrong"));
        // 8·1+0·2+8·3+5·4 = 52 gives a valid check digit 2, but the number is not in any
        // dictionary.
        assertTrue(assertThrows(NameFormatException.class, () -> cas.convert("58-08-2")).getMessage().startsWith("Unknown"));
        // Text that is not in CAS form returns null, so the converter declines rather than fails.
        assertNull(cas.convert("58-08"));
    }

    /** A converter that the options switch off stops the search, so no later converter answers. */
    @Test
    void optionGating() throws Exception {
        // These entries let a later converter answer, so a FilteredCase proves that the search
        // stopped at the switched-off one.
        Dictionary traditional = Dictionary.getTraditionalDict();
        traditional.getDict().put("iron", "[Fe]");
        traditional.getDict().put("7732-18-5", "O");
        try {
            assertEquals("O", smiles("7732-18-5"));
            assertEquals(NameFormatException.FilteredCase.class, failure("7732-18-5", "-cas"));
            assertEquals(NameFormatException.FilteredCase.class, failure("iron", "-elements"));
            assertEquals(NameFormatException.FilteredCase.class, failure("chloride", "-ions"));
        } finally {
            // The traditional dictionary is shared by all tests, so the added entries are dropped
            // again.
            traditional.reloadDict();
        }
        state().convertElements = Options.OnOffDefault.Default;
        assertThrows(NameFormatException.FilteredCase.class, () -> new ElementConverter().convert("Fe"));
    }

    @Test
    void namesThatAreNoneOfThese() throws Exception {
        // Each of these is refused: SMILES-like text, a single letter, "ion" after an element, a
        // wrong charge sign, and an unknown residue.
        for (String name : new String[] {"CO", "R", "iron ion", "chloride(1+)", "Gly-Xyz"}) {
            assertEquals(NameFormatException.class, failure(name), name);
        }
        // By contrast, these are accepted: a Roman oxidation state, "ion" after a metal, and a
        // matching charge.
        assertEquals("[Fe+3]", smiles("iron(III)"));
        assertEquals("[Na+]", smiles("sodium ion"));
        assertEquals("[Cl-]", smiles("chloride(1-)"));
    }
}
