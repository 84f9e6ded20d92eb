package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.Molecule;

/**
 * A spiro system of monocycles named by its ring sizes, e.g. spiro[4.5]decane. (The class name
 * is spelled as its callers spell it.)
 */
public class MonoCyclicSpiroSytem extends Str {
    /** The bracketed numbers, e.g. [4.5]. */
    private final LocantList numbering;
    /** Atomic number of the ring atoms. */
    private final int atom;
    /** Atomic number of the atom alternating with {@code atom}, -1 if none. */
    private final int atom2;

    public MonoCyclicSpiroSytem(LocantList numbering, int atom) {
        this(numbering, atom, -1);
    }

    public MonoCyclicSpiroSytem(LocantList numbering, int atom, int atom2) {
        super("spiro");
        this.numbering = numbering;
        this.atom = atom;
        this.atom2 = atom2;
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
