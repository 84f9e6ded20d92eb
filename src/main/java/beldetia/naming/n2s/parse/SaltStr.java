package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.Molecule;

/**
 * A mono-atomic "...ide" salt part, e.g. the chloride of "sodium chloride" or of
 * "... hydrochloride".
 */
public class SaltStr extends Str {
    private final Str atom;
    private final boolean hydro;

    /**
     * @param atom the mono-atomic structure of the anion
     * @param hydro true for a hydro salt (hydrochloride...)
     */
    public SaltStr(Str atom, boolean hydro) {
        super(atom == null ? "ide" : atom.getName() + "ide");
        this.atom = atom;
        this.hydro = hydro;
    }

    /**
     * @return the SMILES of the anion atom
     */
    public String getAtom() {
        throw new UnsupportedOperationException("Salts are not there yet [n2s-systematic]");
    }

    public boolean hasHydro() {
        return hydro;
    }

    @Override
    public Molecule createParentMolecule() {
        throw new UnsupportedOperationException("Salts are not there yet [n2s-systematic]");
    }
}
