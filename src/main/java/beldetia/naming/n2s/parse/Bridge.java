package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * The bridge prefix of a bridged fused ring system (the methano of 1,4-methanonaphthalene): a
 * substituent of the ring system that joins the positions its locants give.
 */
public class Bridge extends Str {
    /** The positions of the parent the bridge joins. */
    private final LocantList locants;
    /** The bridge structure, e.g. C for methano. */
    private final Str bridge;

    public Bridge(String name, LocantList locants, Str bridge) {
        super(name);
        this.locants = locants;
        this.bridge = bridge;
    }

    @Override
    public Molecule createParentMolecule() {
        return bridge.createParentMolecule();
    }

    /** Bonds the first atom of the bridge to the first locant, its last atom to the second. */
    @Override
    protected void connectToParent(Str parent) {
        // Exactly two locants are accepted, e.g. 1,4 of 1,4-methanonaphthalene.
        if (locants == null || locants.size() != 2) {
            throw new RuntimeException("A bridge needs two locants: " + getName());
        }
        MolAtom[] ends = parent.getAtoms(locants);
        Molecule m = bridge.getCompleteStructure();
        if (ends[0] == null || ends[1] == null || m.getAtomCount() == 0) {
            throw new RuntimeException("Cannot bridge " + locants + " of " + parent);
        }
        Str.fuseCleared(parent.getParentMol(), m);
        // A one-atom bridge such as methano gets both bonds on its single atom, joining positions
        // 1 and 4 through one carbon.
        parent.addBond(ends[0], m.getAtom(0), 1, this);
        parent.addBond(ends[1], m.getAtom(m.getAtomCount() - 1), 1, this);
    }
}
