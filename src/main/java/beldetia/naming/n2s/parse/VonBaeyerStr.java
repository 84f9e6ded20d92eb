package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.Molecule;

/**
 * A bridged ring system named by the von Baeyer system, e.g. bicyclo[2.2.1]heptane.
 */
public class VonBaeyerStr extends Str {
    /** The bracketed numbers, e.g. [2.2.1], with superscript positions of further bridges. */
    private final LocantList ringNumbering;
    /** Atomic number of the ring atoms. */
    private final int atom;
    /** Atomic number of the atom alternating with {@code atom}, -1 if none. */
    private final int atom2;

    public VonBaeyerStr(LocantList ringNumbering, int atom, int atom2) {
        super("cyclo");
        this.ringNumbering = ringNumbering;
        this.atom = atom;
        this.atom2 = atom2;
    }

    public LocantList getRingNumbering() {
        return ringNumbering;
    }

    @Override
    public boolean isCyclic() {
        return true;
    }

    @Override
    public Molecule createParentMolecule() {
        throw new UnsupportedOperationException("Von Baeyer ring systems are not there yet [n2s-rings]");
    }
}
