package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.Molecule;

/**
 * Identical rings joined by single bonds, e.g. 2,2'-bipyridine, 1,1'-biphenyl.
 */
public class RingAssemblyStr extends Str {
    /** How many rings are joined. */
    private final int count;
    private final Str ring;
    /** The positions of the joining bonds, null if the name gives none. */
    private final LocantList locants;

    public RingAssemblyStr(int count, Str ring, LocantList locants) {
        super(ring == null ? "ring assembly" : ring.getName());
        this.count = count;
        this.ring = ring;
        this.locants = locants;
    }

    @Override
    public boolean isCyclic() {
        return true;
    }

    @Override
    public Molecule createParentMolecule() {
        throw new UnsupportedOperationException("Ring assemblies are not there yet [n2s-rings]");
    }
}
