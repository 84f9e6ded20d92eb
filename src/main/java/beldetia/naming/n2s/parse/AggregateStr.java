package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * A structure of several unconnected components, such as a salt and its counter ion or the
 * components of a name split by the parser.
 */
public class AggregateStr extends Str {
    /**
     * Order matters: Compound reads the parser's two components by index.
     */
    final List<Str> components = new ArrayList<>();

    public AggregateStr(List<Str> components) {
        super("aggregate");
        // A null list gives an aggregate with no components.
        if (components != null) {
            this.components.addAll(components);
        }
    }

    /**
     * A structure with a hydro salt, e.g. the two parts of "... hydrochloride".
     */
    public AggregateStr(Str s, SaltStr salt) {
        super("aggregate");
        components.add(s);
        components.add(salt);
    }

    /**
     * Adds one more component, e.g. a further copy of a salt.
     */
    public void add(Str component) {
        components.add(component);
    }

    /**
     * The finished structures of the components, side by side.
     */
    @Override
    public Molecule createParentMolecule() {
        Molecule res = Util.newMolecule();
        for (Str c : components) {
            // Components are not bonded to each other; an empty list gives an empty molecule.
            fuseCleared(res, c.getCompleteStructureClear());
        }
        return res;
    }
}
