package beldetia.naming.n2s.lex.data;

import beldetia.struc.MolAtom;

/**
 * Lambda convention: the bonding number of an atom, e.g. 1λ4 in 1λ4-thiophene or a bare λ5. The
 * value is the position (0 when none was given).
 */
public class NonStdValenceLocant extends Locant {

    private final int valence;

    /**
     * A valence without position; it refers to the only heteroatom of the structure.
     */
    public NonStdValenceLocant(int valence) {
        // Position 0 means none was given. hasPosition() takes only a value above 0 as a real
        // position.
        this(0, 0, valence);
    }

    public NonStdValenceLocant(int num, int primes, int valence) {
        this.value = num;
        this.primes = primes;
        this.valence = valence;
    }

    private boolean hasPosition() {
        return value > 0;
    }

    @Override
    public Locant getBasicLocant() {
        if (!hasPosition()) {
            return this;
        }
        return new SimpleLocant(value, primes);
    }

    @Override
    public String getBasicLocantString() {
        // Without a position the locant stands for itself, so its string is the bare lambda form,
        // e.g. λ5.
        return getBasicLocant() == this ? toString() : getBasicLocant().getBasicLocantString();
    }

    /**
     * The atom at the position; without one, the only atom of the parent that is neither carbon
     * nor hydrogen (or the only atom at all).
     */
    @Override
    public MolAtom getAtom(Str str) {
        if (hasPosition()) {
            return getBasicLocant().getAtom(str);
        }
        MolAtom only = null;
        MolAtom any = null;
        int count = 0;
        int atoms = 0;
        for (MolAtom a : str.parentAtoms()) {
            atoms++;
            any = a;
            // Counts every atom that is neither carbon nor hydrogen. When exactly one is found, it
            // is the atom meant.
            if (a.getAtno() != 6 && a.getAtno() != 1) {
                only = a;
                count++;
            }
        }
        if (count == 1) {
            return only;
        }
        // A one-atom parent with no heteroatom is its own atom. Two or more heteroatoms, or none
        // in a larger parent, leave the atom unknown.
        if (count == 0 && atoms == 1) {
            return any;
        }
        return null;
    }

    /**
     * Fills the atom up with hydrogens to the bonding number. This is final: bonds added to the
     * atom later do not lower the hydrogen count again.
     */
    @Override
    public boolean applyToParent(Str str) {
        MolAtom a = str.getAtom(this);
        if (a == null) {
            return false;
        }
        // Bonding already used is valence less implicit hydrogens, plus radicals. E.g. valence 4
        // with 2 implicit H and no radical gives 2 used, and λ6 then sets 4 hydrogens.
        int used = a.getValence() - a.getImplicitHcount() + a.getRadicalCount();
        // Clamped at 0 so bonds beyond the bonding number never give a negative hydrogen count.
        a.setImplicitHcount(Math.max(0, valence - used));
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) {
            return false;
        }
        // The same position with a different bonding number is a different locant.
        return valence == ((NonStdValenceLocant) o).valence;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + valence;
    }

    @Override
    public String toString() {
        StringBuilder res = new StringBuilder();
        if (hasPosition()) {
            res.append(getBasicLocant());
        }
        res.append('\u03BB').append(valence);
        return res.toString();
    }
}
