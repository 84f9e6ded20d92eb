package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * A spiro system of named ring components, e.g. spiro[cyclopentane-1,1'-indene].
 */
public class PolyCyclicSpiroSystem extends Str {
    private final ArrayList<Str> components;
    /** The spiro atoms, one locant per component, e.g. 1,1'. */
    private final LocantList locants;

    public PolyCyclicSpiroSystem(ArrayList<Str> components, LocantList locants) {
        super("spiro");
        this.components = components;
        this.locants = locants;
    }

    @Override
    public boolean isCyclic() {
        return true;
    }

    /** The components (the second one primed) with each pair of locants one spiro atom. */
    @Override
    public Molecule createParentMolecule() {
        // Each locant pair is merged into one spiro atom rather than bonded.
        return RingAssemblyStr.join(components, locants, true);
    }
}
