package beldetia.naming.n2s.parse;

import beldetia.formats.MolFormatException;
import beldetia.naming.n2s.util.Formats;
import beldetia.struc.MolAtom;

/**
 * The ide ending of a salt (e.g. the chloride of "... chloride"): the counter atom that takes
 * the place of a hydroxy group.
 */
public class SaltEnding extends Suffix {
    /** SMILES of the counter atom. */
    private final String atom;
    private final boolean hydro;

    /**
     * @param atom SMILES of the counter atom
     * @param hydro true for a hydro salt (e.g. hydrochloride)
     */
    public SaltEnding(String name, String value, int multiplicity, String atom, boolean hydro) {
        super(name, value, null, multiplicity, 0);
        this.atom = atom;
        this.hydro = hydro;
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
