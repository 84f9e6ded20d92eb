package beldetia.naming.n2s.parse;

import beldetia.formats.MolImporter;
import beldetia.naming.n2s.lex.data.EndingToken;
import beldetia.naming.n2s.lex.data.StructureToken;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

/** The kinds of suffix made from endings, and how their fragments connect to the parent. */
class SuffixTest {

    private static Suffix create(String name, String value) {
        // No locants and a count of 1.
        return Suffix.create(new EndingToken(name, value), null, 1);
    }

    private static String with(String parent, Suffix suffix) throws Exception {
        StructureToken s = new StructureToken("parent", parent);
        s.addSuffix(suffix);
        return s.getCompleteStructureClear().toFormat("smiles:u");
    }

    private static String unique(String smiles) throws Exception {
        return MolImporter.importMol(smiles).toFormat("smiles:u");
    }

    @Test
    void endingsGiveTheirKindOfSuffix() {
        assertInstanceOf(BondSuffix.class, create("ene", "="));
        // ylidene attaches by 2 bonds, yl by 1.
        assertEquals(2, assertInstanceOf(Radical.class, create("ylidene", "=|")).getRadical());
        assertEquals(1, assertInstanceOf(Radical.class, create("yl", "^1")).getRadical());
        assertEquals(Suffix.NO_CONNECTION_POINTS, create("an", "").getType());
        assertEquals(Suffix.ACID, create("oic acid", "C(=O)O Radical: 0").getType());
    }

    @Test
    void fragmentsMergeIntoChainsAndBondToRings() throws Exception {
        String acid = "C(=O)O |$;;ester$| Radical: 0";
        // With Radical: 0 the fragment's carbon merges with the chain end: propane gives propanoic
        // acid, three carbons. On benzene the fragment is bonded on, giving seven carbons.
        assertEquals(unique("CCC(=O)O"), with("CCC |$1,loc1;2;3,loc2$|", create("oic acid", acid)));
        assertEquals(unique("c1ccccc1C(=O)O"), with("c1ccccc1 |$1;2;3;4;5;6$|", create("oic acid", acid)));
        // "Radical: 1" (as the carbox rule writes it) bonds instead of merging
        assertEquals(unique("CCCC(=O)O"), with("CCC |$1,loc1;2;3,loc2$|", create("oic acid", acid.replace("Radical: 0", "Radical: 1"))));
        // a doubled suffix without locants takes the two chain ends
        assertEquals(unique("OCCO"), with("CC |$1,loc1;2,loc2$|", Suffix.create(new EndingToken("ol", "O"), null, 2)));
    }
}
