package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;

/**
 * Something attached to an atom of a {@link SimplePart}: a prefix (with the substituent's own part
 * for carbon substituents), a principal characteristic group cited as suffix, the alkyl group
 * of an ester, cited as a separate word, or a prefix on the nitrogen atom of an amine or amide
 * suffix, cited with locant N.
 */
class Substituent {
    /**
     * The values of kind; PREFIX, SUFFIX, ESTER and N_PREFIX are the only ones the constructor is
     * given here.
     */
    static final int PREFIX = 0, SUFFIX = 1, ESTER = 2, N_PREFIX = 3;

    /** The substituent's own part; null for characteristic groups. */
    Part part;
    /** The atom of the parent part that carries it. */
    final MolAtom atom;
    final int kind;
    /** The prefix name without multiplier or enclosing marks, e.g. "chloro", "propan-2-yl". */
    final String name;
    /** Compound substituents are enclosed and multiplied with bis, tris, ... */
    final boolean complex;

    Substituent(MolAtom atom, int kind, String name, boolean complex, Part part) {
        this.atom = atom;
        this.kind = kind;
        this.name = name;
        this.complex = complex;
        this.part = part;
    }

    /** @return the key of alphanumerical ordering: the letters of the name */
    String orderKey() {
        // Everything but lower-case letters is dropped, capitals included, so "propan-2-yl" orders
        // as "propanyl" and "N,N-dimethyl" orders as "dimethyl".
        return name.replaceAll("[^a-z]", "");
    }
}
