package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * A mono-atomic "...ide" salt part, e.g. the chloride of "sodium chloride" or of
 * "... hydrochloride".
 */
public class SaltStr extends Str {
    /** Elements written without brackets in SMILES. */
    private static final String ORGANIC = " B C N O P S F Cl Br I ";
    private final Str atom;
    private final boolean hydro;

    /**
     * @param atom the mono-atomic structure of the anion
     * @param hydro true for a hydro salt (hydrochloride...)
     */
    public SaltStr(Str atom, boolean hydro) {
        // With no atom the name is just "ide".
        super(atom == null ? "ide" : atom.getName() + "ide");
        this.atom = atom;
        this.hydro = hydro;
    }

    /**
     * @return the SMILES of the anion atom, uncharged (Cl, [Se])
     */
    public String getAtom() {
        String symbol = MolAtom.symbolOf(element().getAtno());
        // The spaces make the test match whole symbols only, so a symbol is never found inside a
        // longer one.
        return ORGANIC.contains(" " + symbol + " ") ? symbol : "[" + symbol + "]";
    }

    private MolAtom element() {
        // The anion element is the first atom of the atom's parent structure.
        return atom.getParentMol().getAtom(0);
    }

    public boolean hasHydro() {
        return hydro;
    }

    /**
     * The anion: for a hydro salt the neutral hydride (HCl), else the atom charged by its usual
     * number of hydrogens (Cl-, S2-).
     */
    @Override
    public Molecule createParentMolecule() {
        MolAtom a = new MolAtom(element().getAtno());
        if (!hydro) {
            // Charge is minus the hydrogen count of the neutral atom: Cl takes one H and gives
            // Cl-, S takes two and gives S2-.
            a.setCharge(-Util.getImplicitHcount(a));
        }
        Molecule res = Util.newMolecule();
        res.add(a);
        return res;
    }

    @Override
    public boolean isMonoAtomic() {
        return true;
    }
}
