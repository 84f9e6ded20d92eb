package beldetia.naming.n2s.lex.data;

import beldetia.struc.MolAtom;

/**
 * Locants that are words, not numbers: sym-, asym-, vic- and n- as written in names, and the
 * internal loc1, loc2 and end2, which name the atoms labelled so in a structure (the two ends of
 * a chain or bridge). There is one instance of each, so they may be compared with ==.
 */
public class SpecialLocant extends Locant {

    public static final SpecialLocant sym = new SpecialLocant("sym", 1);
    public static final SpecialLocant asym = new SpecialLocant("asym", 2);
    public static final SpecialLocant vicinal = new SpecialLocant("vic", 3);
    /** Normal (unbranched) chain; it means the chain end, position 1. */
    public static final SpecialLocant n = new SpecialLocant("n", 4);
    public static final SpecialLocant loc1 = new SpecialLocant("loc1", 5);
    public static final SpecialLocant loc2 = new SpecialLocant("loc2", 6);
    public static final SpecialLocant end2 = new SpecialLocant("end2", 7);

    private final String label;

    private SpecialLocant(String label, int value) {
        this.label = label;
        // The value is only a distinct code from 1 to 7 for each instance, not an atom position.
        this.value = value;
    }

    /**
     * The single instance stays the single instance.
     */
    @Override
    public SpecialLocant clone() {
        // Returning the same object keeps == comparisons true for copies.
        return this;
    }

    @Override
    public MolAtom getAtom(Str str) {
        MolAtom res = super.getAtom(str);
        // For n, when the normal lookup finds no atom, position 1 (the chain end) is used.
        if (res == null && this == n) {
            res = SimpleLocant.One.getAtom(str);
        }
        return res;
    }

    @Override
    public String toString() {
        return label;
    }
}
