package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.Molecule;

/**
 * A chain substituent attached through a tertiary carbon, as in "tert-butyl".
 */
public class TertChainStr extends Str {

    /**
     * @return the tert- form of the chain substituent
     */
    public static Str create(Str chain) {
        throw new UnsupportedOperationException("tert-chains are not there yet [n2s-systematic]");
    }

    @Override
    public Molecule createParentMolecule() {
        throw new UnsupportedOperationException("tert-chains are not there yet [n2s-systematic]");
    }
}
