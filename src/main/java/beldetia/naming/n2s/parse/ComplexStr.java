package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.Molecule;

/**
 * A coordination complex: a central metal with a number of ligands of one kind.
 */
public class ComplexStr extends Str {
    private final Str centralMetal;
    private final int ligandCount;
    private final Str ligand;

    public ComplexStr(Str centralMetal, int ligandCount, Str ligand) {
        super("complex");
        this.centralMetal = centralMetal;
        this.ligandCount = ligandCount;
        this.ligand = ligand;
    }

    public Str getCentralMetal() {
        return centralMetal;
    }

    public int getLigandCount() {
        return ligandCount;
    }

    public Str getLigand() {
        return ligand;
    }

    @Override
    public Molecule createParentMolecule() {
        throw new UnsupportedOperationException("Complexes are not there yet [n2s-systematic]");
    }
}
