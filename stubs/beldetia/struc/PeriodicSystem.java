// Stand-in for the chemistry toolkit's beldetia.struc.PeriodicSystem: element symbols, groups and metal classes.
package beldetia.struc;

import java.util.HashMap;
import java.util.Map;

public class PeriodicSystem {
    private static final String[] SYMBOLS = ("- H He Li Be B C N O F Ne Na Mg Al Si P S Cl Ar K Ca Sc Ti V Cr Mn Fe Co Ni Cu Zn"
            + " Ga Ge As Se Br Kr Rb Sr Y Zr Nb Mo Tc Ru Rh Pd Ag Cd In Sn Sb Te I Xe Cs Ba La Ce Pr Nd Pm Sm Eu Gd Tb Dy"
            + " Ho Er Tm Yb Lu Hf Ta W Re Os Ir Pt Au Hg Tl Pb Bi Po At Rn Fr Ra Ac Th Pa U Np Pu Am Cm Bk Cf Es Fm Md No"
            + " Lr Rf Db Sg Bh Hs Mt Ds Rg Cn Nh Fl Mc Lv Ts Og").split(" ");
    /** Pseudo atom numbers: any atom, R group, multicentre, attachment point. */
    static final int ANY = 131, RGROUP = 133, MULTICENTER = 137, ATTACHMENT = 138;
    private static final Map<String, Integer> NUMBERS = new HashMap<>();
    static {
        for (int i = 1; i < SYMBOLS.length; i++) NUMBERS.put(SYMBOLS[i], i);
        NUMBERS.put("*", ANY);
        NUMBERS.put("R", RGROUP);
    }

    /** @return the atomic number of the symbol, 0 if unknown */
    public static int findAtomicNumber(String sym) {
        Integer n = NUMBERS.get(sym);
        return n == null ? 0 : n;
    }

    static String symbol(int atno) {
        if (atno > 0 && atno < SYMBOLS.length) return SYMBOLS[atno];
        if (atno == RGROUP) return "R";
        return "*";
    }

    static boolean isElement(int atno) {
        return atno > 0 && atno < SYMBOLS.length;
    }

    /** @return the IUPAC group 1..18 (lanthanides and actinides: 3), 0 for pseudo atoms */
    public static int getColumn(int atno) {
        if (!isElement(atno)) return 0;
        if (atno == 1) return 1;
        if (atno == 2) return 18;
        int[] periodStarts = {3, 11, 19, 37, 55, 87, 119};
        int p = 0;
        while (atno >= periodStarts[p + 1]) p++;
        int pos = atno - periodStarts[p];
        if (p < 2) return pos < 2 ? pos + 1 : pos + 11;
        if (p < 4) return pos + 1;
        if (pos < 2) return pos + 1;
        if (pos < 17) return 3;
        return pos - 13;
    }

    public static boolean isMetal(int atno) {
        if (!isElement(atno)) return false;
        switch (atno) {
            case 1: case 2: case 5: case 6: case 7: case 8: case 9: case 10: case 14: case 15: case 16: case 17: case 18:
            case 32: case 33: case 34: case 35: case 36: case 51: case 52: case 53: case 54: case 85: case 86: case 117: case 118:
                return false;
            default:
                return true;
        }
    }

    public static boolean isTransitionMetal(int atno) {
        int col = getColumn(atno);
        return col >= 3 && col <= 12 && !isLanthanideMetal(atno) && !(atno >= 89 && atno <= 103);
    }

    public static boolean isLanthanideMetal(int atno) {
        return atno >= 57 && atno <= 71;
    }

    public static boolean isAlkalineEarthMetal(int atno) {
        return getColumn(atno) == 2 && atno != 2;
    }

    /** Post-transition metals of groups 13 to 16. */
    public static boolean isOtherMetal(int atno) {
        int col = getColumn(atno);
        return isMetal(atno) && col >= 13 && col <= 16;
    }
}
