package beldetia.naming.n2s.parse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import beldetia.formats.MolImporter;
import beldetia.naming.n2s.lex.CASRewriter;
import beldetia.naming.n2s.lex.NameLexer;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.Token;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The ring-system rules: fusion, Hantzsch-Widman, von Baeyer, spiro, assemblies; CAS inversion. */
class RingSystemsTest {
    private static String build(List<Token> tokens) throws Exception {
        // The parser gets a fresh list, not the caller's.
        return new RevolutionParser().parse(new ArrayList<>(tokens), false).getCompleteStructureClear().toFormat("smiles:u");
    }

    /** Builds each name and compares it with the SMILES after it. */
    private static void check(String... nameSmiles) throws Exception {
        for (int i = 0; i < nameSmiles.length; i += 2) {
            assertEquals(MolImporter.importMol(nameSmiles[i + 1]).toFormat("smiles:u"),
                    build(NameLexer.parse(nameSmiles[i], false)), nameSmiles[i]);
        }
    }

    @Test
    void fusionLocantsPickTheBondAndTheNumbering() throws Exception {
        check("furo[2,3-b]pyridin-3-ol", "Oc1coc2ncccc12", "naphtho[2,3-b]furan-4-ol", "Oc1c2ccccc2cc2occc12",
            "dibenzo[b,d]furan-4-ol", "Oc1cccc2c1oc1ccccc12", "5H-cyclopenta[b]pyridine", "C1C=Cc2ncccc12");
        // locants before a fused parent name its hetero atoms
        assertThrows(RuntimeException.class, () -> build(NameLexer.parse("2H-2-benzopyran", false)));
    }

    @Test
    void hantzschWidmanStemsGiveRingSizeAndSaturation() throws Exception {
        check("oxirane", "C1CO1", "2H-azirine", "C1C=N1", "azetidine", "C1CNC1", "1,4-dioxane", "C1COCCO1",
            "pyrrolidine", "C1CCNC1", "pyrazole", "c1cc[nH]n1", "isoxazole", "c1cnoc1", "pyrazine", "c1cnccn1",
            "1,3-thiazole", "c1cscn1", "2H-1,3-oxazine", "C1N=CC=CO1", "1,3-oxazol-2-amine", "Nc1ncco1");
        ArrayList<HeteroAtomStr> n = new ArrayList<>(List.of(new HeteroAtomStr("amine", 7)));
        // create returns null rather than throwing when no ring can be made, here because no stem
        // ending is given.
        assertNull(HantzschWidmanStr.create(null, n, null, false));
        assertNull(HantzschWidmanStr.create(null, n, "an", false)); // azane is a hydride
        // A halogen with an ide ending gives no ring either.
        assertNull(HantzschWidmanStr.create(null, new ArrayList<>(List.of(new HeteroAtomStr("chlor", 17))), "ide", false));
        // Unlike 2H-1,3-oxazine above, the name without indicated hydrogen cannot be built.
        assertThrows(RuntimeException.class, () -> build(NameLexer.parse("1,3-oxazine", false)));
    }

    @Test
    void vonBaeyerBridgesAndSpiroLocants() throws Exception {
        // Superscript locants (³,⁷) are accepted for the secondary bridge.
        check("bicyclo[1.1.0]butane", "C1C2CC12", "bicyclo[2.2.1]hept-2-en-7-one", "O=C1C2CCC1C=C2",
            "tricyclo[3.3.1.1\u00b3,\u2077]decane", "C1C2CC3CC1CC(C2)C3", "spiro[4.5]decan-6-one",
            "O=C1CCCCC12CCCC2", "dispiro[4.2.4.2]tetradecane", "C1CCC2(C1)CCC1(CCCC1)CC2",
            "spiro[cyclopentane-1,1'-cyclohexane]", "C1CCC2(C1)CCCCC2", "1,1'-spirobi[cyclohexane]",
            "C1CCC2(CC1)CCCCC2");
    }

    @Test
    void ringAssembliesAnnulenesAndPhenoIne() throws Exception {
        check("2,2'-bipyridine-4,4'-dicarboxylic acid", "OC(=O)c1ccnc(c1)-c1cc(ccn1)C(O)=O",
            "1,1'-bi(cyclohexane)", "C1CCC(CC1)C1CCCCC1", "5H-benzo[7]annulene", "C1C=CC=Cc2ccccc12",
            "1H-[7]annulene", "C1C=CC=CC=C1", "phenazine", "c1ccc2nc3ccccc3nc2c1", "thianthrene",
            "c1ccc2Sc3ccccc3Sc2c1");
        // Joining a single cycle with locants 1,2 throws.
        assertThrows(RuntimeException.class, () -> RingAssemblyStr.join(List.of(new Cycle(6, 6, -1)),
                LocantList.simpleList(1, 2), false));
    }

    @Test
    void casNamesAreReordered() throws Exception {
        ArrayList<Token> tokens = NameLexer.parse("propanol, 2-methyl-", false);
        // The substituent part after the comma moves in front of the parent.
        assertEquals("[2, -, meth, yl, prop, an, ol]", new CASRewriter(tokens, false).reorder().toString());
        tokens = NameLexer.parse("1-propanol, 2-methyl-", false);
        // The parent's own locant stays just before it, set off with dashes.
        assertEquals("[2, -, meth, yl, -, 1, -, prop, an, ol]", new CASRewriter(tokens, false).reorder().toString());
        tokens = NameLexer.parse("benzoic acid, 4-amino-, ethyl ester", false);
        // ", ethyl ester" becomes two space-separated words after the acid.
        assertEquals("[4, -, amino, benz, oic acid, ' ', eth, yl, ' ', ester]", new CASRewriter(tokens, false).reorder().toString());
        tokens = NameLexer.parse("2-methylpropane", false);
        // A name with no comma comes back as the same list object.
        assertSame(tokens, new CASRewriter(tokens, false).reorder());
        // A lowercase indicated hydrogen (1h) is accepted.
        check("1h-indole, 2-methyl-", "Cc1cc2ccccc2[nH]1");
    }
}
