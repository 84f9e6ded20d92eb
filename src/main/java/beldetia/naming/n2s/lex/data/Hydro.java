package beldetia.naming.n2s.lex.data;

import beldetia.naming.n2s.parse.Modifier;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

/**
 * Hydrogen added to or removed from a structure: a hydro or dehydro prefix (no locants), or an
 * indicated hydrogen such as the 2H of 2H-pyran (with locants).
 */
public class Hydro extends Token implements Modifier<Str> {
    /** Type of a dehydro prefix. */
    public static final int DEHYDRO = 1;

    private LocantList locants;

    /**
     * An indicated hydrogen at the given locants.
     */
    public Hydro(LocantList locants) {
        super("H");
        this.locants = locants;
    }

    /**
     * @return the locants, null for a prefix without locants
     */
    public LocantList getLocants() {
        return locants;
    }

    public void setLocants(LocantList locants) {
        this.locants = locants;
    }

    /**
     * @return {@link #DEHYDRO} for dehydro, 0 otherwise
     */
    @Override
    public int getType() {
        // The type comes from the token's text, not from its locants.
        return is("dehydro") ? DEHYDRO : 0;
    }

    /**
     * Adds (or removes) the hydrogens at the locants, before the suffixes are connected (phase
     * 0): each hydro or indicated hydrogen saturates the bonds of its atom, each pair of dehydro
     * locants makes the bond between them one order higher. A prefix without locants is left to
     * the structure.
     */
    @Override
    public boolean apply(Str target, int phase) {
        if (phase != 0 || locants == null) {
            return false;
        }
        MolAtom[] atoms;
        // A single Per locant stands for every atom of the parent.
        if (locants.is(SimpleLocant.Per)) {
            atoms = target.getParentMol().getAtomArray();
        } else {
            atoms = target.getAtoms(locants);
        }
        for (MolAtom a : atoms) {
            // All atoms are checked before any is changed, so a missing locant leaves the
            // structure as it was.
            if (a == null) {
                throw new RuntimeException("Could not find locant " + locants + " in " + target);
            }
        }
        if (getType() != DEHYDRO) {
            for (MolAtom a : atoms) {
                target.hydrogenize(a, 1);
            }
            return true;
        }
        // Locants are taken in pairs (1,2 then 3,4); an odd last locant is ignored.
        for (int i = 0; i + 1 < atoms.length; i += 2) {
            MolBond b = atoms[i].getBondTo(atoms[i + 1]);
            // A triple bond, or any higher type including aromatic (4), cannot go one order
            // higher.
            if (b == null || b.getType() > 2) {
                throw new RuntimeException("No bond for dehydro at " + locants + " in " + target);
            }
            b.setType(b.getType() + 1);
        }
        return true;
    }

    @Override
    public String toString() {
        return locants == null ? String.valueOf(name) : locants + String.valueOf(name);
    }
}
