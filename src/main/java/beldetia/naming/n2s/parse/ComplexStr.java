package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.Molecule;

/**
 * A coordination complex: a central metal with a number of ligands of one kind.
 */
public class ComplexStr extends Str {
    private final Str centralMetal;

    /**
     * @param ligandCount how many ligands; -1 (not given) for one
     */
    public ComplexStr(Str centralMetal, int ligandCount, Str ligand) {
        super("complex");
        this.centralMetal = centralMetal;
        // A count of 0 or -1 still gives one ligand, and each ligand is a separate clone of the
        // given one.
        for (int i = 0; i < Math.max(1, ligandCount); i++) {
            addSubstituent(ligand.cloneMe());
        }
    }

    /**
     * The metal atom; the ligands are its substituents, bonded to it by coordinate bonds where
     * they bind by several atoms (multiRadical).
     */
    @Override
    public Molecule createParentMolecule() {
        return centralMetal.getCompleteStructure();
    }
}
