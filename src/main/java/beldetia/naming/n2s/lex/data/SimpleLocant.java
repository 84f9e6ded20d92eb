/*
 * Numeric locant with optional primes. A letter suffix is packed into the value, greek letters use
 * codes near Integer.MAX_VALUE, and an ortho/meta/para flag or an attached greek letter may be
 * set. toString(false) gives the map-key spelling, such as o for an ortho 2. On cyclic parents,
 * getAtom falls back to the plain number when that key is absent.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.naming.n2s.UtilLegacy;
import beldetia.struc.MolAtom;

public class SimpleLocant extends Locant {

    public static final Locant One = new SimpleLocant(1);
    public static final Locant OnePrime = new SimpleLocant(1, 1);
    public static final Locant Two = new SimpleLocant(2);
    public static final Locant Three = new SimpleLocant(3);
    /**
     * Values Integer.MAX_VALUE-3 through Integer.MAX_VALUE spell alpha, beta, gamma and omega.
     */
    public static final Locant Beta = new SimpleLocant(Integer.MAX_VALUE - 2);
    /**
     * Per has value 0 and prints as per; Pers wraps it in a one-item list.
     */
    public static final Locant Per = new SimpleLocant(0) {

        @Override
        public String toString() {
            return "per";
        }
    };
    public static final LocantList Pers = LocantList.simpleList(Per);

    public char greekLetter = 0;
    private boolean isOrthoMetaPara = false;

    public SimpleLocant(int value) {
        this.value = value;
    }

    public SimpleLocant(int value, char greekLetter) {
        this.value = value;
        this.greekLetter = greekLetter;
    }

    public SimpleLocant(int value, int parent) {
        this.value = value;
        this.primes = parent;
    }

    public SimpleLocant(int value, boolean isOrthoMetaPara) {
        this.value = value;
        this.isOrthoMetaPara = isOrthoMetaPara;
    }

    @Override
    public boolean isSimpleNumber() {
        // Values of 1000 or more, which include the greek codes, are not simple numbers.
        return greekLetter == 0 && !isOrthoMetaPara && value < 1000;
    }

    @Override
    public boolean isOne() {
        return getValue() == 1;
    }

    @Override
    public boolean isOrthoMetaPara() {
        return isOrthoMetaPara;
    }

    @Override
    public boolean isGreekLetter() {
        return UtilLegacy.isGreekLetter(value);
    }

    public char getAsGreekLetter() {
        switch (value) {
            case Integer.MAX_VALUE - 3:
                return 'a';
            case Integer.MAX_VALUE - 2:
                return 'b';
            default:
                return 0;
        }
    }

    @Override
    public boolean isNumGreekLocant() {
        return greekLetter != 0;
    }

    @Override
    protected int getSortOrder() {
        // Numbers under 100 are scaled by 100, so 4 sorts as 400 and the packed 4a (401) sorts
        // right after it.
        if (value < 100) {
            return value * 100;
        } else {
            return value;
        }
    }

    @Override
    public MolAtom getAtom(Str s) {
        // Example: an ortho 2 on a ring looks up o first, then 2.
        MolAtom res = s.getLocantMap().get(toString(false));
        if (res == null && s.isCyclic() && isOrthoMetaPara) {
            res = s.getLocantMap().get(toString(true));
        }
        return res;
    }

    @Override
    public String getBasicLocantString() {
        return toString(true);
    }

    private String toString(boolean basic) {
        String val = getRootString(basic);
        for (int i = 0; i < primes; i++) {
            val += "'";
        }
        return val;
    }

    private String getRootString(boolean basic) {
        int value = this.value;
        if (value == Integer.MAX_VALUE - 3) {
            return "alpha";
        } else if (value == Integer.MAX_VALUE - 2) {
            return "beta";
        } else if (value == Integer.MAX_VALUE - 1) {
            return "gamma";
        } else if (value == Integer.MAX_VALUE) {
            return "omega";
        }
        char asc = '.';
        // Values above 100 unpack a letter: 401 becomes 4 followed by a.
        if (value > 100) {
            asc = (char) (value % 100 + 'a' - 1);
            value = value / 100;
        }
        String val = Integer.toString(value);
        // Only 2, 3 and 4 have o/m/p spellings; any other value with the flag throws.
        if (!basic && isOrthoMetaPara) {
            switch (this.value) {
                case 2:
                    val = "o";
                    break;
                case 3:
                    val = "m";
                    break;
                case 4:
                    val = "p";
                    break;
                default:
                    throw new RuntimeException("Wrong OMP: " + this.value);
            }
        }
        if (asc != '.') {
            val += asc;
        }
        return val;
    }

    @Override
    public String toString() {
        String val = toString(false);
        // The attached greek letter shows only here, not in map keys.
        if (greekLetter != 0) {
            val += " greek(" + greekLetter + ")";
        }
        return val;
    }


}
