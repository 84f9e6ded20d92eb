package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.Molecule;

/**
 * A monocycle of alternating double bonds named by its size, e.g. [10]annulene, optionally
 * benzo-fused (benzo[8]annulene).
 */
public class Annulene extends Str {
    /** Number of ring atoms. */
    private final int size;
    private final boolean benzo;

    public Annulene(int size, boolean benzo) {
        super("annulene");
        this.size = size;
        this.benzo = benzo;
    }

    public int getSize() {
        return size;
    }

    public boolean isBenzo() {
        return benzo;
    }

    @Override
    public boolean isCyclic() {
        return true;
    }

    @Override
    public Molecule createParentMolecule() {
        throw new UnsupportedOperationException("Annulenes are not there yet [n2s-rings]");
    }
}
