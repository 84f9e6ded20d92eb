package beldetia.naming.n2s.lex.data;

/**
 * A charge written as a locant, e.g. (+2), 1+ or 2-); the value is the signed charge.
 */
public class IonNumber extends Locant {

    public IonNumber(int charge) {
        this.value = charge;
    }

    @Override
    public String toString() {
        // Zero is written +0.
        return value >= 0 ? "+" + value : Integer.toString(value);
    }
}
