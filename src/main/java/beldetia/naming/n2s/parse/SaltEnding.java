package beldetia.naming.n2s.parse;

import beldetia.formats.MolFormatException;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.naming.n2s.util.Formats;
import beldetia.struc.MolAtom;

/**
 * The ide ending of a salt (e.g. the chloride of "... chloride"): the counter atom that takes
 * the place of a hydroxy group.
 */
public class SaltEnding extends Suffix {
    /** SMILES of the counter atom. */
    private final String atom;
    /**
     * True for a hydro salt such as a hydrochloride; it is passed on as it stands and read through
     * hasHydro.
     */
    private final boolean hydro;
    /** How many counter atoms; below 1 when the name gives no multiplier. */
    private int count;

    /**
     * @param atom SMILES of the counter atom
     * @param hydro true for a hydro salt (e.g. hydrochloride)
     */
    public SaltEnding(String name, String value, int multiplicity, String atom, boolean hydro) {
        // Type 0 and no locants: a salt ending never takes locants of its own.
        super(name, value, null, multiplicity, 0);
        this.atom = atom;
        this.hydro = hydro;
        this.count = multiplicity;
    }

    /**
     * Without a multiplier in the name, an element parent takes as many counter atoms as its
     * ionic charge or oxidation state says (calcium chloride: two), any other parent one.
     */
    @Override
    public boolean connect(Str parent) {
        // Only a name without a multiplier is counted here; a multiplier given in the name is kept
        // as it is.
        if (count < 1) {
            count = 1;
            if (parent instanceof ElementStr) {
                // A stripped copy of the parent, without suffixes and substituents, so that
                // createParentMolecule builds the bare element ion whose charge is read.
                Str ion = parent.clone();
                ion.suffixes = null;
                ion.substituents = null;
                int ox = ((ElementStr) parent).getOxidationState();
                // A positive oxidation state wins, else the charge of the ion's first atom, and
                // never below 1. Calcium, charge 2, gives two chlorides.
                count = Math.max(1, ox > 0 ? ox : ion.createParentMolecule().getAtom(0).getCharge());
            }
        }
        return super.connect(parent);
    }

    @Override
    public int getMultiplicity() {
        // At least 1, even before connect has set the count.
        return Math.max(count, 1);
    }

    /**
     * @return the SMILES of the counter atom
     */
    public String getAtom() {
        return atom;
    }

    public boolean hasHydro() {
        return hydro;
    }

    /**
     * @return a new atom of the counter-atom kind
     */
    public MolAtom getMolAtom() {
        try {
            return Formats.importCxSmiles(atom).getAtom(0).clone();
        } catch (MolFormatException e) {
            throw new RuntimeException("Invalid counter atom " + atom, e);
        }
    }
}
