package beldetia.naming.n2s.lex.data;

import beldetia.struc.MolAtom;

/**
 * A bond given by its two atoms, e.g. 1(6) in dec-1(6)-ene. Without a second locant it is the
 * bond from the first atom to the next number (n to n+1). As an atom locant it stands for its
 * first atom.
 */
public class BondNumber extends Locant {

    private final Locant first;
    private final Locant second;

    public BondNumber(Locant first, Locant second) {
        this.first = first;
        this.second = second;
        int v = first.getSimpleValue();
        this.value = v > 0 ? v : 0;
        this.primes = first.getPrimes();
    }

    public Locant getFirstLocant() {
        return first;
    }

    /**
     * Null when the bond goes to the next number.
     */
    public Locant getSecondLocant() {
        return second;
    }

    @Override
    public Locant getBasicLocant() {
        return first;
    }

    @Override
    public String getBasicLocantString() {
        return first.getBasicLocantString();
    }

    @Override
    public MolAtom getAtom(Str str) {
        return first.getAtom(str);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        BondNumber oo = (BondNumber) o;
        return first.equals(oo.first) && (second == null ? oo.second == null : second.equals(oo.second));
    }

    @Override
    public int hashCode() {
        return 31 * first.hashCode() + (second == null ? 0 : second.hashCode());
    }

    @Override
    public String toString() {
        return second == null ? first.toString() : first + "(" + second + ")";
    }
}
