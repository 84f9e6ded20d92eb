package beldetia.naming.n2s;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.naming.NameFormatException;
import beldetia.naming.NamePrefixException;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

/** The text rules of Standardize and OcrCorrector, and N2S's choice of failure. */
class RulesTest {
    /**
     * Arguments alternate input and expected output. The input serves as the assertion message.
     */
    private static void check(java.util.function.UnaryOperator<String> f, String... inOut) {
        for (int i = 0; i < inOut.length; i += 2) {
            assertEquals(inOut[i + 1], f.apply(inOut[i]), inOut[i]);
        }
    }

    @Test
    void standardize() {
        check(Standardize::get,
                "ACETONE", "acetone", // lowercasing
                "2,3-DIHYDRO-1H-INDENE", "2,3-dihydro-1H-indene", // locant letters kept
                "N,N-DIMETHYLFORMAMIDE", "N,N-dimethylformamide",
                "NaCl", "NaCl", // short names and formulas keep their case
                "CuSO4", "CuSO4",
                "Gly-Ala", "Gly-Ala", // dashed peptides keep their case
                "iron(III) chloride", "iron(III) chloride", // roman numerals
                "ethanol (USAN)", "ethanol", // qualifiers
                "Acetic acid [USP]", "acetic acid",
                "Ethanol  (german)", "ethanol",
                "alpha-D-glucose", "\u03b1-D-glucose", // Greek letters
                ".beta.-alanine", "\u03b2-alanine",
                "b-carotene", "\u03b2-carotene",
                "2\u2013methyl  propane", "2-methyl propane"); // dashes, spaces
    }

    @Test
    void decodeHTML() {
        check(Standardize::decodeHTML,
                "&#946;-carotene", "\u03b2-carotene",
                "&#x3B2;-carotene", "\u03b2-carotene",
                "<i>N</i>-methylaniline", "N-methylaniline",
                "a&nbsp;b &lt;c&gt;", "a b <c>",
                "&#946;-x &#947", "&#946;-x &#947", // a reference without ';': all undecoded
                "&#xZZ;-x", "&#xZZ;-x"); // malformed
    }

    @Test
    void ocrStages() {
        check(OcrCorrector::correctOCRerrors,
                "(l,l-dimethyl)", "(1,1-dimethyl)", // overlapping matches
                "2-methyIpropane", "2-methylpropane",
                "l-methylbutane", "1-methylbutane", // leading locant
                "l -methylbutane", "1-methylbutane");
        // Stage 2 reads "rn" as "m" and "()" as "0".
        check(OcrCorrector::correctOCRerrorsStage2,
                "2-rnethylbutane", "2-methylbutane",
                "1,1()-x", "1,10-x");
        // Stage 3 also reads "(i)" as "(±)" and an "S" locant as "5". A trailing "o" is dropped
        // only from long names, so "ethano" stays.
        check(OcrCorrector::correctOCRerrorsStage3,
                "22-methylbutane", "2-methylbutane", // doubled locant digit
                "10-methylundecane", "10-methylundecane",
                "2-methylbutaneo", "2-methylbutane", // trailing o of long names
                "ethano", "ethano",
                "(i)-menthol-x", "(\u00b1)-menthol-x",
                "2-S-x", "2-5-x");
    }

    @Test
    void mostInformativeFailure() throws Exception {
        Method m = N2S.class.getDeclaredMethod("mostInformativeFailure",
                NameFormatException.class, NameFormatException.class);
        m.setAccessible(true);
        NameFormatException plain = new NameFormatException("x");
        NamePrefixException ab = new NamePrefixException("ab");
        NamePrefixException abc = new NamePrefixException("abc");
        NamePrefixException xy = new NamePrefixException("xy");
        // A null first failure means none so far, so the second one is returned.
        assertSame(plain, m.invoke(null, null, plain));
        assertSame(plain, m.invoke(null, plain, new NameFormatException("y"))); // first kept
        assertSame(ab, m.invoke(null, plain, ab)); // a prefix beats a plain failure
        assertSame(abc, m.invoke(null, ab, abc)); // the longer prefix wins
        assertSame(ab, m.invoke(null, ab, xy)); // tie: first kept
    }
}
