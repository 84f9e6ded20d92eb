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

    /**
     * @return the acid, the substituent added last
     */
    private Str acid() {
        // Needs at least one substituent, and the acid must be added after the alcohol parts.
        return substituents.get(substituents.size() - 1);
    }

    /**
     * The acid with its esterification points, where the alcohol parts attach.
     */
    @Override
    public Molecule createParentMolecule() {
        return acid().getCompleteStructure();
    }

    /**
     * The acid is the parent molecule already.
     */
    @Override
    public void connect(Str part) {
        // Compared by identity: the acid is skipped, and every other part connects as usual.
        if (part != acid()) {
            super.connect(part);
        }
    }
}
