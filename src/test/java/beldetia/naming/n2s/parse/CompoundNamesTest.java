package beldetia.naming.n2s.parse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import beldetia.formats.MolImporter;
import beldetia.naming.n2s.lex.NameLexer;
import beldetia.naming.n2s.lex.data.Separator;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.naming.n2s.lex.data.StructureToken;
import beldetia.naming.n2s.lex.data.Token;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

/** The structures of compound names: the parse classes the parser's rules build. */
class CompoundNamesTest {

    /**
     * Arguments alternate name then expected SMILES; an odd count runs past the end of the array.
     */
    private static void check(String... nameSmiles) throws Exception {
        for (int i = 0; i < nameSmiles.length; i += 2) {
            String name = nameSmiles[i];
            // The lexer runs with data mining off.
            String built = new RevolutionParser().parse(NameLexer.parse(name, false), false)
                    .getCompleteStructureClear().toFormat("smiles:u");
            assertEquals(MolImporter.importMol(nameSmiles[i + 1]).toFormat("smiles:u"), built, name);
        }
    }

    @Test
    void estersEthersAndAcetals() throws Exception {
        check("ethanedioic acid diethyl ester", "CCOC(=O)C(=O)OCC", // EsterStr: one alcohol per acid group
                "diethyl butanedioate", "CCOC(=O)CCC(=O)OCC", // ate endings are acid endings
                "diethyl sulfide", "CCSCC", // EtherStr of sulfur
                "ethanal diethyl acetal", "CC(OCC)OCC", // Acetal
                "O-ethyl methyl ethanedioic acid ester", "CCOC(=O)C(=O)OC"); // acid word last, locant on the first
    }

    @Test
    void invertedComplexTakesTheChargeAsLigandCount() throws Exception {
        ArrayList<Token> tokens = NameLexer.parse("copper(2+)", false);
        // Inserting at index 0 twice puts the ligand first, then the space, then copper(2+).
        tokens.add(0, Separator.space());
        tokens.add(0, new StructureToken("acetylacetonate", "CC(=O)C=C(C)O"));
        Str complex = new RevolutionParser().parse(tokens, false);
        assertInstanceOf(ComplexStr.class, complex);
        // The charge 2+ gives two ligand substituents.
        assertEquals(2, complex.substituents.size());
    }

    @Test
    void saltsAndMixtures() throws Exception {
        check("sodium chloride", "[Na]Cl", // SaltStr as ide ending of the metal
                "calcium chloride", "Cl[Ca]Cl", // as many counter atoms as the charge
                "ethylamine hydrochloride", "CCN.Cl", // hydro salt: AggregateStr
                "ethylamine hydrochloride (2:1)", "CCN.CCN.Cl", // ratio: parent first
                "disodium butanedioate", "[Na+].[Na+].[O-]C(=O)CCC([O-])=O");
    }

    @Test
    void chainsSuffixesAndBridges() throws Exception {
        check("sec-butyl acetate", "CCC(C)OC(C)=O", "tert-butyl methyl ether", "COC(C)(C)C",
                "tert-butanol", "CC(C)(C)O", // sec/tert chains
                "N,N-dimethylacetamide", "CN(C)C(C)=O", // AmideSuffix: N locants before it is made
                "benzoic acid hydrazide", "NNC(=O)c1ccccc1", // HydrazideSuffix on an acid
                "hexamethylene glycol", "OCCCCCCO", // PolyMethylene
                "triazane", "NNN", // HeteroChainStr
                "1,2-epoxypropane", "CC1CO1"); // BridgeStr
    }
}
