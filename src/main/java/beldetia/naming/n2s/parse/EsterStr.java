package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.Molecule;

/**
 * The parent of an "R ester" name: the ester word, whose substituents are the acid and the
 * alcohol part.
 */
public class EsterStr extends Str {

    public EsterStr() {
        super("ester");
    }

    @Override
    public Molecule createParentMolecule() {
        throw new UnsupportedOperationException("Esters are not there yet [n2s-systematic]");
    }
}
