package beldetia.naming.n2s.lex.data;

/**
 * A bond given by its two atoms, e.g. 1(6) in dec-1(6)-ene. Without a second locant it is the
 * bond from the first atom to the next number (n to n+1).
 */
public abstract class BondNumber extends Locant {

    /**
     * For 1(6) this is 1; for a plain 1 the bond runs from 1 to 2.
     */
    public abstract Locant getFirstLocant();

    /**
     * Null when the bond goes to the next number.
     */
    public abstract Locant getSecondLocant();
}
