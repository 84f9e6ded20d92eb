package beldetia.marvin.io.formats.name.dictionaries;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each test sets one tolerance on the comparator and checks it against the strict default.
 */
class MoleculeComparatorTest {
    private static Molecule mol(String smiles) throws Exception {
        return MolImporter.importMol(smiles);
    }

    private static boolean eq(MoleculeComparator c, String s1, String s2) throws Exception {
        return c.eq(mol(s1), mol(s2));
    }

    @Test
    void comparesStructuresAndMainPrintsTheFormulaDifference() throws Exception {
        // The same structure written in another atom order compares equal.
        assertTrue(MoleculeComparator.equal(mol("OCC"), mol("CCO")));
        assertFalse(MoleculeComparator.equal(mol("CCO"), mol("CCN")));

        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Captures what main prints; the finally block restores System.out even when main throws.
        System.setOut(new PrintStream(out, true));
        try {
            MoleculeComparator.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        // Carriage returns are removed so the expected text holds whatever the line separator is.
        assertEquals("C43N2O14 != C44N2O13\nfalse\n", out.toString().replace("\r", ""));
    }

    @Test
    void stereoTolerances() throws Exception {
        String l = "N[C@@H](C)C(=O)O", d = "N[C@H](C)C(=O)O";
        // The two alanine enantiomers differ unless stereo is ignored.
        assertFalse(eq(new MoleculeComparator(), l, d));
        assertTrue(eq(new MoleculeComparator().ignoreStereo(), l, d));
        // E and Z but-2-ene differ unless cis/trans is ignored.
        assertFalse(eq(new MoleculeComparator(), "C/C=C/C", "C/C=C\\C"));
        assertTrue(eq(new MoleculeComparator().ignoreCisTrans(), "C/C=C/C", "C/C=C\\C"));
    }

    @Test
    void chargeTolerances() throws Exception {
        assertFalse(eq(new MoleculeComparator(), "CC(=O)[O-]", "CC(=O)O"));
        assertTrue(eq(new MoleculeComparator().ignoreCharges(), "CC(=O)[O-]", "CC(=O)O"));
        // an isolated charged atom is an ion, a charged atom inside a fragment is not
        assertTrue(eq(new MoleculeComparator().neutralizeIons(), "CC(=O)O.[Cl-]", "CC(=O)O.Cl"));
        assertFalse(eq(new MoleculeComparator().neutralizeIons(), "C[N+](C)(C)C", "CN(C)(C)C"));
    }

    @Test
    void fragmentTolerances() throws Exception {
        assertFalse(eq(new MoleculeComparator(), "CCO.CCO", "CCO"));
        assertTrue(eq(new MoleculeComparator().ignoreDuplicateFragments(), "CCO.CCO", "CCO"));
        // The water beside the hexanol is dropped as a small fragment.
        assertTrue(eq(new MoleculeComparator().ignoreSmallFragments(), "CCCCCCO.O", "CCCCCCO"));
        // a small fragment is kept when the largest one is not twice its size
        assertFalse(eq(new MoleculeComparator().ignoreSmallFragments(), "CCCO.CO", "CCCO"));
        Molecule abs = mol("C[C@H](O)CC.C[C@H](O)CC");
        abs.setAbsStereo(true);
        // Removing duplicate fragments keeps the absolute stereo flag.
        assertTrue(MoleculeComparator.removeDuplicateFragments(abs, false).isAbsStereo());
    }

    @Test
    void hydrogenAndBondTolerances() throws Exception {
        assertFalse(eq(new MoleculeComparator(), "CC", "C=C"));
        assertTrue(eq(new MoleculeComparator().ignoreHydrogen(), "CC", "C=C"));
        // a one-atom InChI has no layer left after the formula once the h layer is dropped
        assertTrue(eq(new MoleculeComparator().ignoreHydrogen(), "C", "[CH3]"));
        // The nitrile and the amine match once bond types are ignored.
        assertTrue(eq(new MoleculeComparator().ignoreBondType(), "CC#N", "CCN"));
    }
}
