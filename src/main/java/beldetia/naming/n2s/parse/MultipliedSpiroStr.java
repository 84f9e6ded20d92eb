package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.Molecule;

import java.util.Collections;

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

    /** The copies of the component (primed 1', 1''...) with each pair of locants one spiro atom. */
    @Override
    public Molecule createParentMolecule() {
        // The same component object is repeated. join builds a separate molecule from each copy,
        // and merge = true fuses each locant pair into one atom.
        return RingAssemblyStr.join(Collections.nCopies(multiplier, component), locants, true);
    }
}
