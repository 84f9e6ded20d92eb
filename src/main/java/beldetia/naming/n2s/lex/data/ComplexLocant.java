package beldetia.naming.n2s.lex.data;

/**
 * A pair of locants written with a colon, e.g. 2:3 in 2,3:4,5-dianhydro; the value is the first
 * locant's.
 */
public class ComplexLocant extends Locant {

    private final SimpleLocant first;
    private final SimpleLocant second;

    public ComplexLocant(SimpleLocant first, SimpleLocant second) {
        this.first = first;
        this.second = second;
        // Value and primes come from the first locant, so code that reads only the value sees 2:3
        // as 2.
        this.value = first.getValue();
        this.primes = first.getPrimes();
    }

    public Locant getFirstLocant() {
        return first;
    }

    public Locant getSecondLocant() {
        return second;
    }

    @Override
    public ComplexLocant clone() {
        return new ComplexLocant((SimpleLocant) first.clone(), (SimpleLocant) second.clone());
    }

    @Override
    public boolean equals(Object o) {
        // The classes must match exactly, so a subclass with the same two locants is not equal.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        ComplexLocant oo = (ComplexLocant) o;
        return first.equals(oo.first) && second.equals(oo.second);
    }

    @Override
    public int hashCode() {
        return 31 * first.hashCode() + second.hashCode();
    }

    @Override
    public String toString() {
        return first + ":" + second;
    }
}
