package beldetia.naming.n2s;

import beldetia.formats.MolImporter;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The molecule and name rules of Util and UtilLegacy that building structures rests on. */
class UtilTest {

    private static MolBond doubleBond(Molecule m) {
        for (MolBond b : m.getBondArray()) {
            if (b.getType() == 2) {
                return b;
            }
        }
        throw new AssertionError("no double bond");
    }

    @Test
    void setEZRelatesTheHigherRankedLigands() throws Exception {
        // Cl outranks the methyl on C2 although the methyl is its first ligand
        Molecule m = MolImporter.importMol("CC(Cl)=CC");
        Util.setEZ(doubleBond(m), 0x40);
        assertEquals(MolImporter.importMol("C/C(Cl)=C/C").toFormat("smiles:u"), m.toFormat("smiles:u"));
        Util.setEZ(doubleBond(m), 0x80);
        assertEquals(MolImporter.importMol("C/C(Cl)=C\\C").toFormat("smiles:u"), m.toFormat("smiles:u"));
    }

    @Test
    void graphInvariantsAreEqualForSymmetricAtoms() throws Exception {
        int[] inv = Util.getGraphInvariants(MolImporter.importMol("CC(O)CC(O)C"));
        assertEquals(inv[0], inv[6]);
        assertEquals(inv[1], inv[4]);
        assertNotEquals(inv[0], inv[3]);
        assertNotEquals(inv[1], inv[2]);
    }

    @Test
    void acidHydroxyAndElidedNames() throws Exception {
        Molecule m = MolImporter.importMol("OC(=O)CO");
        assertTrue(Util.isOHOrAnalogInCOOH(m.getAtom(0)));
        assertFalse(Util.isOHOrAnalogInCOOH(m.getAtom(4)));
        assertTrue(UtilLegacy.isName("an", "ane"));
        assertTrue(UtilLegacy.isName("ane", "an"));
        assertFalse(UtilLegacy.isName("ol", "one"));
        assertEquals(2, UtilLegacy.greekLetterToNumbering(Integer.MAX_VALUE - 2));
    }
}
