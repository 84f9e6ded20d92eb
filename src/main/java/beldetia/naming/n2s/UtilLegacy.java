package beldetia.naming.n2s;

import beldetia.struc.MolAtom;

/**
 * Name and atom tests of the name-to-structure parser.
 */
public class UtilLegacy {
    private UtilLegacy() {
    }

    /** Greek-letter locants are the four values at the top of the int range: alpha, beta, gamma, omega. */
    private static final int FIRST_GREEK = Integer.MAX_VALUE - 3;

    /**
     * @return true if the morpheme {@code actual} is the morpheme {@code expected}, also when one
     * of them is written with its final vowel elided (e.g. "an" for "ane")
     */
    public static boolean isName(String actual, String expected) {
        // A null on either side counts as no match rather than raising an exception.
        if (actual == null || expected == null) {
            return false;
        }
        // Either side may be the elided form, so ("an", "ane") and ("ane", "an") both match; only
        // one final "e" is bridged.
        return actual.equals(expected) || actual.equals(expected + "e") || expected.equals(actual + "e");
    }

    /**
     * @return true if the locant value stands for a Greek letter (alpha, beta, gamma or omega)
     */
    public static boolean isGreekLetter(int value) {
        // Every value below MAX_VALUE - 3 is an ordinary numeric locant.
        return value >= FIRST_GREEK;
    }

    /**
     * @return the position on a chain that a Greek-letter locant value names, counted from the
     * first carbon next to the characteristic group (1 for alpha); -1 for omega
     */
    public static int greekLetterToNumbering(int value) {
        // alpha 1, beta 2, gamma 3; omega (the chain end) has no fixed position: -1, no atom
        return value == Integer.MAX_VALUE ? -1 : value - FIRST_GREEK + 1;
    }

    /**
     * Atomic number 7; a null atom is not nitrogen.
     */
    public static boolean isNitrogen(MolAtom a) {
        return a != null && a.getAtno() == 7;
    }

    public static boolean isOxygen(MolAtom a) {
        return a != null && a.getAtno() == 8;
    }

    /**
     * @return true if the atom lies on a ring of its molecule
     */
    public static boolean isRingAtom(MolAtom a) {
        return Util.isRingAtom(a);
    }
}
