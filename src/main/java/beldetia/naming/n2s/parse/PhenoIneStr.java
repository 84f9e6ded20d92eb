package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.Molecule;

/**
 * A three-ring system of two benzene rings joined through two hetero atoms: pheno...ine names
 * (phenoxazine, phenothiazine) and the ...anthrene names with one hetero atom twice (thianthrene).
 */
public class PhenoIneStr extends Str {

    /**
     * @param hetero1 the hetero atom named first
     * @param hetero2 the hetero atom named second, null for an ...anthrene name
     */
    public static Str create(HeteroAtomStr hetero1, HeteroAtomStr hetero2) {
        throw new UnsupportedOperationException("Pheno...ine rings are not there yet [n2s-rings]");
    }

    @Override
    public boolean isCyclic() {
        return true;
    }

    @Override
    public Molecule createParentMolecule() {
        throw new UnsupportedOperationException("Pheno...ine rings are not there yet [n2s-rings]");
    }
}
