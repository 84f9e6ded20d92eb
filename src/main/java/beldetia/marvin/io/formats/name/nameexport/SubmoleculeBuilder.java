package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/** Maps the atoms of the analysed parts back to the molecule being named. */
class SubmoleculeBuilder {
    private SubmoleculeBuilder() {
    }

    static Molecule globalMolecule() {
        return State.getState().globalMolecule;
    }

    /** @return the index of the atom in the molecule being named (parts share its atom objects) */
    static int indexOf(MolAtom atom) {
        // The state of this thread must have globalMolecule set; a default state leaves it null.
        return globalMolecule().indexOf(atom);
    }
}
