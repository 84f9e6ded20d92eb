package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * A heteromonocycle named by the Hantzsch-Widman system, e.g. 1,3-oxazole, 1,3-thiazolidine:
 * hetero atom prefixes with a stem for ring size and saturation.
 */
public class HantzschWidmanStr extends Str {

    /**
     * @param locants the locants of the hetero atoms, null if the name gives none
     * @param heteros the hetero atoms, in the order named
     * @param ending the stem, e.g. "ole", "olidine", "ine"; null if none was lexed
     * @param iso true for an iso- name
     * @return the ring, or null if the tokens do not make a Hantzsch-Widman name
     */
    public static HantzschWidmanStr create(LocantList locants, ArrayList<HeteroAtomStr> heteros, String ending,
            boolean iso) {
        throw new UnsupportedOperationException("Hantzsch-Widman rings are not there yet [n2s-rings]");
    }

    @Override
    public boolean isCyclic() {
        return true;
    }

    @Override
    public Molecule createParentMolecule() {
        throw new UnsupportedOperationException("Hantzsch-Widman rings are not there yet [n2s-rings]");
    }
}
