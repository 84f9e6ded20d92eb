package beldetia.naming.n2s;

import beldetia.formats.MolImporter;
import beldetia.naming.n2s.lex.NameLexer;
import beldetia.naming.n2s.lex.data.Dearomatizer;
import beldetia.naming.n2s.parse.RevolutionParser;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Building the structures of systematic names: lexer, rule parser, Str.getCompleteStructureClear. */
class NameImportDebuggerTest {

    /**
     * Runs lexer and parser directly, with no N2S State and no licence check.
     */
    static String build(String name) throws Exception {
        return new RevolutionParser().parse(NameLexer.parse(name, false), false).getCompleteStructureClear().toFormat("smiles:u");
    }

    /**
     * Expected SMILES are put into the same unique form, so the order in which they are written
     * does not matter.
     */
    static String unique(String smiles) throws Exception {
        return MolImporter.importMol(smiles).toFormat("smiles:u");
    }

    @Test
    void printsTraceAndStructure() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // main prints to System.out. The buffer is written and read as UTF-8.
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            NameImportDebugger.main(new String[] {"2-methylpropane"});
        } finally {
            System.setOut(out);
            // The static debug flags are reset whatever main set them to, so other tests print no
            // trace.
            RevolutionParser.debug = false;
            Dearomatizer.dbg = false;
        }
        String printed = buffer.toString("UTF-8");
        assertTrue(printed.contains("[prop] <- SubstituentWithLocant(pass 0)"), printed);
        assertTrue(printed.contains("\nCC(C)C\n"), printed);
        String[] cases = {
            "2,2-dimethylbutane", "CCC(C)(C)C", "but-2-yne", "CC#CC", "(2R)-butan-2-ol", "C[C@@H](O)CC", "3-chloropropanoic acid", "OC(=O)CCCl", "2-aminoethanol", "NCCO",
            "hexanenitrile", "CCCCCC#N", "benzene", "c1ccccc1", "4-nitrophenol", "Oc1ccc(cc1)[N+]([O-])=O",
            "1,2,3,4-tetrahydronaphthalene", "C1CCc2ccccc2C1"};
        // The array holds pairs of name and SMILES.
        for (int i = 0; i < cases.length; i += 2) {
            assertEquals(unique(cases[i + 1]), build(cases[i]), cases[i]);
        }
    }

    @Test
    void stereoDescriptorWithoutLocantTakesTheOnlyDoubleBond() throws Exception {
        assertEquals(unique("C/C=C\\C"), build("(Z)-but-2-ene"));
    }

    /** A sugar parent is the alpha anomer; beta reverses the anomeric carbon. */
    @Test
    void anomers() throws Exception {
        // The two anomers differ only at the anomeric carbon, written @H for α and @@H for β.
        assertEquals(unique("OC[C@H]1O[C@H](O)[C@H](O)[C@@H](O)[C@@H]1O"), build("α-D-glucopyranose"));
        assertEquals(unique("OC[C@H]1O[C@@H](O)[C@H](O)[C@@H](O)[C@@H]1O"), build("β-D-glucopyranose"));
    }
}
