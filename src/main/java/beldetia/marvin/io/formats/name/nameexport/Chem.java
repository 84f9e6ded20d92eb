package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

/**
 * Chemistry facts the naming code needs: element groups, valences, multiplying prefixes and
 * chirality codes.
 */
public class Chem {
    private Chem() {
    }

    /** Chirality codes of the toolkit: R, S and their pseudo-asymmetric forms r, s. */
    static final int R = 8, S = 16, PSEUDO_R = 32, PSEUDO_S = 64;

    /**
     * @return the code of the opposite configuration: R for S and S for R (also for the
     * pseudo-asymmetric r and s); any other code unchanged
     */
    public static int reverseChirality(int chirality) {
        switch (chirality) {
            case R:
                return S;
            case S:
                return R;
            case PSEUDO_R:
                return PSEUDO_S;
            case PSEUDO_S:
                return PSEUDO_R;
            default:
                return chirality;
        }
    }

    /**
     * @return true for the elements of group 16: O, S, Se, Te, Po, Lv
     */
    public static boolean isChalcogen(int atno) {
        return atno == 8 || atno == 16 || atno == 34 || atno == 52 || atno == 84 || atno == 116;
    }

    /**
     * @return the largest valence the element takes in a neutral compound
     */
    public static int maxValence(int atno) {
        int group = PeriodicSystem.getColumn(atno);
        if (group == 18) {
            // Kr gives 2, Xe and heavier noble gases 8, and He to Ar 0.
            return atno == 36 ? 2 : atno >= 54 ? 8 : 0;
        }
        if (group >= 15 && atno <= 9) {
            // the second period has no expanded octet: N 3, O 2, F 1
            return 18 - group;
        }
        // From group 13 on: P gives 15 - 10 = 5, S 6, Cl 7, C 4. Groups 1 to 12 give the group
        // number, capped at 8.
        return group >= 13 ? group - 10 : Math.min(group, 8);
    }

    private static final String[] UNITS = {"", "hen", "do", "tri", "tetra", "penta", "hexa", "hepta", "octa", "nona"};
    private static final String[] SIMPLE = {"", "", "di", "tri", "tetra", "penta", "hexa", "hepta", "octa", "nona"};
    private static final String[] TENS = {"", "deca", "icosa", "triaconta", "tetraconta", "pentaconta", "hexaconta",
        "heptaconta", "octaconta", "nonaconta"};

    /**
     * @return the basic multiplying prefix of {@code n}: "" for 1, "di" for 2, "tri" for 3, ...,
     * "undeca" for 11, "icosa" for 20, "henicosa" for 21, "docosa" for 22, ...
     * @throws IllegalArgumentException unless 1 &lt;= n &lt;= 99
     */
    public static String diMultiplier(int n) {
        if (n < 1 || n > 99) {
            throw new IllegalArgumentException("No multiplying prefix for " + n);
        }
        // Below 10 the simple prefixes apply: 1 gives "", 2 gives "di".
        if (n < 10) {
            return SIMPLE[n];
        }
        // Example: 11 has units 1 and tens 1, so "un" + "deca" = "undeca". 31 gives "hen" +
        // "triaconta".
        int units = n % 10;
        int tens = n / 10;
        String unit;
        if (units == 1) {
            unit = tens == 1 ? "un" : "hen";
        } else {
            unit = UNITS[units];
        }
        if (tens == 2 && !unit.isEmpty() && "aio".indexOf(unit.charAt(unit.length() - 1)) != -1) {
            // the i of icosa is elided after a vowel: docosa, tricosa, tetracosa
            return unit + "cosa";
        }
        // 20 has an empty unit and gives "icosa". 21 gives "henicosa", since "hen" ends in a
        // consonant.
        return unit + TENS[tens];
    }

    /**
     * @return the multiplying prefix of compound (enclosed) prefixes: "" for 1, "bis", "tris",
     * "tetrakis", "pentakis", ...
     */
    static String complexMultiplier(int n) {
        // 1 to 3 have special forms; 4 gives "tetra" + "kis". 0 and values over 99 throw in
        // diMultiplier.
        return n == 1 ? "" : n == 2 ? "bis" : n == 3 ? "tris" : diMultiplier(n) + "kis";
    }

    private static final String[] STEMS = {"", "meth", "eth", "prop", "but"};

    /**
     * @return the stem of the saturated unbranched chain of {@code n} carbon atoms: meth, eth, prop,
     * but, pent, ..., dec, undec, ..., icos, henicos, ...
     */
    static String stem(int n) {
        // 1 to 4 take the trivial stems, and 0 gives "".
        if (n < STEMS.length)
            return STEMS[n];
        String m = diMultiplier(n);
        // Drops the final a of the prefix: "penta" gives "pent", "henicosa" gives "henicos".
        return m.substring(0, m.length() - 1);
    }

    /**
     * @return the chirality code of the atom in its molecule, 0 for none
     */
    static int getChirality(MolAtom atom) {
        Molecule m = atom.getParent();
        // An atom outside any molecule has no chirality.
        return m == null ? 0 : m.getChirality(m.indexOf(atom));
    }
}
