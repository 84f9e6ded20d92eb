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
        throw new UnsupportedOperationException("Name matching is not there yet [n2s-structure]");
    }

    /**
     * @return true if the locant value stands for a Greek letter (alpha, beta, gamma or omega)
     */
    public static boolean isGreekLetter(int value) {
        return value >= FIRST_GREEK;
    }

    /**
     * @return the position on a chain that a Greek-letter locant value names, counted from the
     * first carbon next to the characteristic group
     */
    public static int greekLetterToNumbering(int value) {
        throw new UnsupportedOperationException("Greek-letter locants are not there yet [n2s-structure]");
    }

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
