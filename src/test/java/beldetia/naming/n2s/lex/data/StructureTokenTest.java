package beldetia.naming.n2s.lex.data;

import beldetia.formats.MolImporter;
import beldetia.naming.n2s.parse.Suffix;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Locants from the labels of a structure, default points, hydro modifiers. */
class StructureTokenTest {

    static String built(Str s) throws Exception {
        // Unique SMILES make comparisons independent of atom order.
        return s.getCompleteStructureClear().toFormat("smiles:u");
    }

    static String unique(String smiles) throws Exception {
        return MolImporter.importMol(smiles).toFormat("smiles:u");
    }

    @Test
    void locantsComeFromTheLabels() throws Exception {
        StructureToken prop = new StructureToken("prop", "CCC |$1,loc1;2;3,loc2$|");
        // Locant 2 finds the atom labelled 2 (index 1); a label that does not exist gives null.
        assertSame(prop.getParentMol().getAtom(1), prop.getAtom(new SimpleLocant(2)));
        assertNull(prop.getAtom(new SimpleLocant(4)));
        // a structure without labels attaches by its first atom
        StructureToken nitro = new StructureToken("nitro", "[N+](=O)[O-]");
        assertSame(nitro.getParentMol().getAtom(0), nitro.getLocantMap().get("def"));
        // A substituent at a missing locant is accepted here; the failure only comes when the
        // structure is built.
        prop.addSubstituent(new SimpleLocant(4), new StructureToken("chloro", "Cl"));
        RuntimeException e = assertThrows(RuntimeException.class, () -> prop.getCompleteStructureClear());
        assertTrue(e.getMessage().startsWith("Could not find locant 4"), e.getMessage());
    }

    @Test
    void unlocatedPartsGoToTheDefaultPoints() throws Exception {
        // defCon and defSuf mark where unlocated substituents and suffixes go: Cl on atom 2 and O
        // on atom 4, giving CC(Cl)CCO.
        StructureToken s = new StructureToken("x", "CCCC |$1;2,defCon;3;4,defSuf$|");
        s.addSubstituent(new StructureToken("chloro", "Cl"));
        s.addSuffix(Suffix.create(new EndingToken("ol", "O"), null, 1));
        assertEquals(unique("CC(Cl)CCO"), built(s));
        // two unlocated substituents take the two ends, the ane ending does not stand in the way
        StructureToken eth = new StructureToken("eth", "CC |$1,loc1;2,loc2$|");
        eth.addSuffix(Suffix.create(new EndingToken("ane", ""), null, 1));
        eth.addSubstituent(new StructureToken("chloro", "Cl"));
        eth.addSubstituent(new StructureToken("chloro", "Cl"));
        assertEquals(unique("ClCCCl"), built(eth));
    }

    @Test
    void hydroModifiers() throws Exception {
        StructureToken but = new StructureToken("but", "CCCC |$1;2;3;4$|");
        // Dehydro at 2,3 puts a double bond between those atoms: CC=CC.
        Hydro dehydro = new Hydro(LocantList.simpleList(2, 3));
        dehydro.setName("dehydro");
        but.addHydro(dehydro);
        assertEquals(unique("CC=CC"), built(but));
        // indicated hydrogen: 1H on the N leaves the carbons with localised double bonds
        StructureToken pyrrole = new StructureToken("pyrrole", "n1cccc1 |$1;2;3;4;5$|");
        pyrrole.addHydro(new Hydro(LocantList.simpleList(new SimpleLocant(1))));
        assertEquals(unique("N1C=CC=C1"), built(pyrrole));
        StructureToken benzene = new StructureToken("benzene", "c1ccccc1 |$1;2;3;4;5;6$|");
        // Benzene has no position 7, so building fails.
        benzene.addHydro(new Hydro(LocantList.simpleList(new SimpleLocant(7))));
        assertThrows(RuntimeException.class, () -> benzene.getCompleteStructureClear());
    }

    @Test
    void betaInvertsEitherChirality() throws Exception {
        String[][] cases = {{"C[C@H](O)CC", "C[C@@H](O)CC"}, {"C[C@@H](O)CC", "C[C@H](O)CC"}};
        for (String[] c : cases) {
            // The empty label leaves the O unlabelled, so locants 3 and 4 are the two remaining
            // carbons.
            StructureToken but = new StructureToken("but", c[0] + " |$1;2;;3;4$|");
            // A 'b' locant on the centre flips @ to @@ and @@ to @.
            assertTrue(but.tryAddLocantsBefore(LocantList.simpleList(new SimpleLocant(2, 'b')), false));
            assertEquals(unique(c[1]), built(but), c[0]);
        }
    }

    @Test
    void aCloneBuildsItsOwnMolecule() throws Exception {
        StructureToken eth = new StructureToken("eth", "CC |$1,loc1;2,loc2$|");
        eth.addSubstituent(new SimpleLocant(1), new StructureToken("chloro", "Cl"));
        Molecule m = eth.getMolPublic();
        // The clone builds its own molecule, while the original keeps returning the one it already
        // built.
        Str copy = eth.cloneMe();
        assertSame(m, eth.getMolPublic());
        assertNotSame(m, copy.getMolPublic());
        // The copy has 3 atoms: two carbons plus the chloro substituent.
        assertEquals(3, copy.getMolPublic().getAtomCount());
    }
}
