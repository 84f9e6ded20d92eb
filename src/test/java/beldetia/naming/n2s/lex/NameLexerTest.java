package beldetia.naming.n2s.lex;

import beldetia.naming.NameFormatException;
import beldetia.naming.NamePrefixException;
import beldetia.naming.n2s.NameImportException;
import beldetia.naming.n2s.UnknownTokenException;
import beldetia.naming.n2s.lex.data.BracketToken;
import beldetia.naming.n2s.lex.data.EndingToken;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.Number;
import beldetia.naming.n2s.lex.data.StereoNumber;
import beldetia.naming.n2s.lex.data.StructureToken;
import beldetia.naming.n2s.lex.data.Token;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

class NameLexerTest {

    private static List<Token> lex(String name, boolean dataMining) throws NameFormatException {
        return NameLexer.parse(name, dataMining);
    }

    private static String names(List<Token> tokens) {
        // Locant lists are shown by toString, so primes and letters are visible (2,2'); other
        // tokens are shown by name, joined with "|".
        return tokens.stream().map(t -> t instanceof LocantList ? t.toString() : t.getName())
                .collect(Collectors.joining("|"));
    }

    @Test
    void lexesAName() throws NameFormatException {
        List<Token> tokens = lex("2-methylpropane", false);
        assertEquals("2|-|meth|yl|prop|ane", names(tokens));
        assertInstanceOf(StructureToken.class, tokens.get(2));
        // The value is SMILES with CXSMILES atom labels: atom 1 carries locant 1 and loc1, atom 3
        // carries locant 3 and loc2.
        assertEquals("CCC |$1,loc1;2;3,loc2$|", tokens.get(4).getValue());
        assertEquals(EndingToken.RADICAL_ENDING, tokens.get(3).getType());
    }

    @Test
    void splitsWordsLongestFragmentFirst() throws NameFormatException {
        assertEquals("hex|an|al", names(lex("hexanal", false)));
        List<Token> tokens = lex("hexamethylbenzene", false);
        assertEquals("hexa|meth|yl|benzene", names(tokens));
        // Both names start with hex: in hexanal it stays a stem, but in hexamethylbenzene the
        // lexer takes hexa as one Number token.
        assertEquals(Number.Type.BOTH, ((Number) tokens.get(0)).getNumberType());
        // "oic acid" is a single token, space included.
        assertEquals("eth|an|oic acid", names(lex("ethanoic acid", false)));
        // the connector o only follows a structure
        assertEquals("benz|o|furan", names(lex("benzofuran", false)));
    }

    @Test
    void readsLocantsWithPrimesAndLetters() throws NameFormatException {
        assertEquals("2,2'|-|bi|pyridine", names(lex("2,2'-bipyridine", false)));
        // a prime written as U+2032 is read as '
        assertEquals("2,2'|-|bi|pyridine", names(lex("2,2\u2032-bipyridine", false)));
        assertEquals("4a|-|meth|yl|naphthalene", names(lex("4a-methylnaphthalene", false)));
    }

    @Test
    void readsStereoDescriptorsOutOfBrackets() throws NameFormatException {
        List<Token> tokens = lex("(2R)-butan-2-ol", false);
        assertEquals("2R|-|but|an|-|2|-|ol", names(tokens));
        assertInstanceOf(StereoNumber.class, ((LocantList) tokens.get(0)).getLocant(0));
    }

    @Test
    void keepsBracketsAndDropsCasEditionMarkers() throws NameFormatException {
        List<Token> tokens = lex("ethyl 2-(3-chlorophenyl)acetate", false);
        // The bracket is one token named "()" (index 5), and its contents sit in its inside list.
        assertEquals("eth|yl| |2|-|()|acet|ate", names(tokens));
        assertEquals("3|-|chloro|phen|yl", names(((BracketToken) tokens.get(5)).inside));
        // The "(9CI)" marker yields no token at all.
        assertEquals("3|-|chloro|prop|an|oic acid", names(lex("3-chloropropanoic acid (9CI)", false)));
    }

    /** A Roman numeral in brackets (an oxidation state) ends the systematic name. */
    @Test
    void stopsAtRomanNumerals() {
        for (String n : new String[] {"I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX"}) {
            assertEquals("iron(" + n + ")", assertThrows(NamePrefixException.class,
                    () -> lex("iron(" + n + ") chloride", false)).getParsed(), n);
        }
    }

    @Test
    void reportsUnknownAndUnfinishedWords() {
        UnknownTokenException unknown = assertThrows(UnknownTokenException.class,
                () -> lex("2-methylfoobarane", false));
        // The unknown word and the text lexed before it are reported separately.
        assertEquals("foobar", unknown.getUnknownToken());
        assertEquals("2-methyl", unknown.getPrefix());
        // the prefix is given as written, before pre-lexing
        assertEquals("2\u2032-methyl", assertThrows(UnknownTokenException.class,
                () -> lex("2\u2032-methylfoobarane", false)).getPrefix());
        NamePrefixException prefix = assertThrows(NamePrefixException.class,
                () -> lex("3-chloropropanoic ac", false));
        // The parsed text stops before the unfinished word and keeps the space in front of it.
        assertEquals("3-chloropropanoic ", prefix.getParsed());
        // A name that ends on a locant and dash fails with the general import exception, not a
        // prefix exception.
        assertThrows(NameImportException.class, () -> lex("2,3-", false));
    }

    @Test
    void closesBracketsLooselyInDataMining() throws NameFormatException {
        // Without data mining, a ] cannot close a (.
        assertThrows(NameImportException.class, () -> lex("2-(chlorophenyl]ethanol", false));
        assertEquals("2|-|()|eth|an|ol", names(lex("2-(chlorophenyl]ethanol", true)));
        // a misread l closes the bracket; the space put between the words is dropped
        List<Token> tokens = lex("2-(chlorophenyllethanol", true);
        assertEquals("2|-|()|eth|an|ol", names(tokens));
        assertEquals("chloro|phen|yl", names(((BracketToken) tokens.get(2)).inside));
        // a word of prose ends the bracket
        tokens = lex("2-(phenyl or benzyl)ethanol", true);
        // The word "or" ends the bracket, so benzyl falls outside it, and the ) after benzyl
        // yields no token.
        assertEquals("2|-|()| |benzyl|eth|an|ol", names(tokens));
        assertEquals("phen|yl| |or", names(((BracketToken) tokens.get(2)).inside));
    }
}
