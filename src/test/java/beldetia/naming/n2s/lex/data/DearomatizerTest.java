package beldetia.naming.n2s.lex.data;

import beldetia.formats.MolImporter;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Resolving aromatic bond systems: kept, localised, or impossible. */
class DearomatizerTest {

    private static String resolved(String smiles) throws Exception {
        // This returns the resolved molecule, or null when no arrangement of double bonds fits.
        Molecule m = Dearomatizer.removePartialAromatization(MolImporter.importMol(smiles));
        return m.toFormat("smiles");
    }

    @Test
    void ringsStayAromaticAndPyrroleNitrogenKeepsItsHydrogen() throws Exception {
        assertEquals("c1ccccc1", resolved("c1ccccc1"));
        // the N written without H cannot take a double bond in a five-membered ring
        assertEquals("c1cc[nH]c1", resolved("c1ccnc1"));
    }

    @Test
    void partlyAromaticSystemIsLocalised() throws Exception {
        Molecule m = MolImporter.importMol("c1ccc2ccccc2c1");
        // atoms 9 and 0 (positions 1 and 2) saturated, as 1,2-dihydro does
        m.getAtom(9).getBondTo(m.getAtom(8)).setType(1);
        m.getAtom(9).getBondTo(m.getAtom(0)).setType(1);
        m.getAtom(0).getBondTo(m.getAtom(1)).setType(1);
        Molecule res = Dearomatizer.removePartialAromatization(m);
        // No aromatic bond may survive: every bond must come out single or double.
        for (MolBond b : res.getBondArray()) {
            assertTrue(b.getType() == 1 || b.getType() == 2);
        }
        assertEquals(MolImporter.importMol("C1CC2=CC=CC=C2C=C1").toFormat("smiles:u"), res.toFormat("smiles:u"));
    }

    @Test
    void impossibleDoubleBondsFail() throws Exception {
        // Five aromatic carbons cannot take alternating double bonds, so the result is null.
        assertNull(Dearomatizer.removePartialAromatization(MolImporter.importMol("c1cccc1")));
        // Through a StructureToken the same failure is thrown instead of returned as null.
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> new StructureToken("x", "c1cccc1").getCompleteStructureClear());
        assertTrue(e.getMessage().startsWith("Partially aromatic"), e.getMessage());
    }
}
