package beldetia.naming.n2s;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.marvin.io.formats.name.NameImport;
import beldetia.naming.NameFormatException;
import beldetia.struc.Molecule;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The user dictionary job behind the licence check. */
class UserDictionaryTest {
    @TempDir
    Path dir;

    /** Options with a user dictionary (option dict=PATH) plus the given name import options. */
    private Options options(String... extra) throws Exception {
        // A fresh dictionary file goes into the JUnit temp directory on every call: tab-separated
        // SMILES then name, one entry per line.
        Path dict = dir.resolve("names.smi");
        Files.writeString(dict, "CCO\tethanol\nCC(C)=O\tacetone\n");
        Options o = new Options(null, false, false, 5, true, false);
        // Each option must be accepted by applyOption, otherwise the test fails here during setup
        // rather than later in the conversion.
        assertTrue(NameImport.applyOption("dict=" + dict, o));
        for (String option : extra) {
            assertTrue(NameImport.applyOption(option, o));
        }
        return o;
    }

    /** What N2S.importName does after the licence check: a fresh State, then importName(String). */
    @SuppressWarnings("unchecked")
    private static Molecule convert(String name, Options o) throws Exception {
        // The state field is a private static ThreadLocal. A State must be set on this thread
        // before the private importName is invoked.
        Field state = N2S.class.getDeclaredField("state");
        state.setAccessible(true);
        ((ThreadLocal<N2S.State>) state.get(null)).set(new N2S.State(o));
        Method importName = N2S.class.getDeclaredMethod("importName", String.class);
        importName.setAccessible(true);
        try {
            return (Molecule) importName.invoke(null, name);
        } catch (InvocationTargetException e) {
            // Unwrapping lets assertThrows see the NameFormatException itself. A cause that is an
            // Error would fail this cast with ClassCastException.
            throw (Exception) e.getCause();
        }
    }

    @Test
    void namesFromTheUserDictionary() throws Exception {
        // Lookup accepts a different case and a trailing "(USAN)", while getName keeps the name
        // exactly as it was given.
        for (String name : new String[] {"Ethanol", "ethanol (USAN)"}) {
            Molecule m = convert(name, options());
            assertEquals("CCO", m.toFormat("smiles"), name);
            assertEquals("custom", m.getProperty("type"), name);
            assertEquals(name, m.getName());
        }
    }

    @Test
    void unknownNameFails() throws Exception {
        // the other converters are switched off by their options
        Options o = options("-systematic", "-elements", "-ions");
        NameFormatException e = assertThrows(NameFormatException.class, () -> convert("xyzzy", o));
        assertEquals("Name could not be converted to structure: xyzzy", e.getMessage());
    }
}
