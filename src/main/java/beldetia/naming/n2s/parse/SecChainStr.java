package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.Molecule;

/**
 * A chain substituent attached through a secondary carbon, as in "sec-butyl".
 */
public class SecChainStr extends Str {

    /**
     * @return the sec- form of the chain substituent
     */
    public static Str create(Str chain) {
        throw new UnsupportedOperationException("sec-chains are not there yet [n2s-systematic]");
    }

    @Override
    public Molecule createParentMolecule() {
        throw new UnsupportedOperationException("sec-chains are not there yet [n2s-systematic]");
    }
}
