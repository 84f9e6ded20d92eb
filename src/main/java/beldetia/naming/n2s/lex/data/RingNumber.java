package beldetia.naming.n2s.lex.data;

/**
 * One number of a ring numbering: a von Baeyer or spiro bridge length such as the parts of
 * [2.2.1], optionally with the superscript positions of a secondary bridge (3^2 or 3^{2,6}).
 */
public class RingNumber extends Locant {

    /** Superscripts, -1 when absent. */
    private final int sup1;
    /**
     * sup2 only counts together with sup1; both are -1 when absent.
     */
    private final int sup2;

    public RingNumber(int num) {
        this(num, -1, -1);
    }

    public RingNumber(int num, int sup) {
        this(num, sup, -1);
    }

    public RingNumber(int num, int sup1, int sup2) {
        this.value = num;
        this.sup1 = sup1;
        this.sup2 = sup2;
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) {
            return false;
        }
        RingNumber oo = (RingNumber) o;
        return sup1 == oo.sup1 && sup2 == oo.sup2;
    }

    @Override
    public int hashCode() {
        // Mixes in both superscripts, which equals compares, so 3^2 and 3^{2,6} differ.
        return 31 * (31 * super.hashCode() + sup1) + sup2;
    }

    @Override
    public String toString() {
        String res = Integer.toString(value);
        if (sup1 != -1) {
            res += "^" + sup1;
            // sup2 is printed only after sup1, e.g. 3^2,6.
            if (sup2 != -1) {
                res += "," + sup2;
            }
        }
        return res;
    }
}
