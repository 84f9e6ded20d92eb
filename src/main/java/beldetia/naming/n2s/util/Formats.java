package beldetia.naming.n2s.util;

import beldetia.formats.MolFormatException;
import beldetia.struc.Molecule;

/**
 * Structure import for the name-to-structure code.
 */
public class Formats {
    private Formats() {
    }

    /**
     * Reads a CXSMILES whose {@code $...$} atom labels become the atoms' alias strings (the
     * locant keywords of fragments).
     */
    public static Molecule importCxSmiles(String cxsmiles) throws MolFormatException {
        throw new UnsupportedOperationException("CXSMILES fragments are not there yet [n2s-structure]");
    }
}
