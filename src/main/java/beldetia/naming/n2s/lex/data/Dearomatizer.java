package beldetia.naming.n2s.lex.data;

import beldetia.struc.Molecule;

/**
 * Turns structures with partly aromatic ring systems (left by fusion or hydro prefixes) into a
 * valid form with localised bonds.
 */
public class Dearomatizer {
    /** Prints what the dearomatisation does. */
    public static boolean dbg = false;

    private Dearomatizer() {
    }

    /**
     * @return the molecule without partial aromaticity, or null if that is not possible
     */
    public static Molecule removePartialAromatization(Molecule m) {
        throw new UnsupportedOperationException("Dearomatisation is not there yet [n2s-structure]");
    }
}
