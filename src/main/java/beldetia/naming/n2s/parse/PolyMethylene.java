package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.Molecule;

/**
 * A chain of CH2 groups bonded at both ends, as in "hexamethylene".
 */
public class PolyMethylene extends Str {

    /**
     * @param name the name as written, e.g. "hexamethylene"
     * @param n the number of CH2 groups
     */
    public static Str create(String name, int n) {
        throw new UnsupportedOperationException("Polymethylene chains are not there yet [n2s-systematic]");
    }

    @Override
    public Molecule createParentMolecule() {
        throw new UnsupportedOperationException("Polymethylene chains are not there yet [n2s-systematic]");
    }
}
