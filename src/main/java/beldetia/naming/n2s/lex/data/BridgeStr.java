package beldetia.naming.n2s.lex.data;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * A bridge prefix such as epoxy or epi: a structure bonded to its parent at both ends.
 */
public class BridgeStr extends StructureToken {
    /** How many times the bridge occurs. */
    public int multiplier = 1;

    public BridgeStr(String name, String cxsmiles) {
        super(name, cxsmiles);
    }

    /**
     * Each copy of the bridge bonds its end1 and end2 atoms (its radical atom where it has none)
     * to the next two parent atoms of its locants (1,2-epoxy: atoms 1 and 2).
     */
    @Override
    protected void connectToParent(Str parent) {
        // Locants given in the parent come before those written in front of the bridge.
        LocantList locants = locantInParent != null ? locantInParent : getLocantsBefore();
        int n = Math.max(1, multiplier);
        MolAtom[] points = locants == null ? new MolAtom[0] : parent.getAllAtoms(locants);
        // Two parent atoms per copy: with multiplier 2, copy 0 bonds to points 0 and 1 and copy 1
        // to points 2 and 3.
        if (points.length != 2 * n) {
            throw new RuntimeException("A bridge needs two locants for each copy: " + name);
        }
        for (int i = 0; i < n; i++) {
            // The first copy is this token's own structure; each further copy is a fresh clone.
            Molecule m = (i == 0 ? this : cloneMe()).getCompleteStructure();
            MolAtom end1 = getRadical(m);
            // Without an end2 atom both bonds go to the same atom, so a bridge of one atom bonds
            // to both parent atoms.
            MolAtom end2 = end1;
            for (MolAtom a : m.getAtomArray()) {
                if (hasKeyword(a, "end1")) {
                    end1 = a;
                }
                if (hasKeyword(a, "end2")) {
                    end2 = a;
                }
            }
            fuseCleared(parent.getParentMol(), m);
            parent.addBond(points[2 * i], end1, 1, this);
            parent.addBond(points[2 * i + 1], end2, 1, this);
        }
    }
}
