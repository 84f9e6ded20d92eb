package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.Molecule;

/**
 * A spiro system of identical ring components, e.g. 1,1'-spirobi[indene].
 */
public class MultipliedSpiroStr extends Str {
    private final Str component;
    /** How many components are joined. */
    private final int multiplier;
    /** The spiro atoms. */
    private final LocantList locants;

    public MultipliedSpiroStr(Str component, int multiplier, LocantList locants) {
        super("spiro");
        this.component = component;
        this.multiplier = multiplier;
        this.locants = locants;
    }

    @Override
    public boolean isCyclic() {
        return true;
    }

    @Override
    public Molecule createParentMolecule() {
        throw new UnsupportedOperationException("Spiro ring systems are not there yet [n2s-rings]");
    }
}
