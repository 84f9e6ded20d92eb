package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.Str;
import beldetia.naming.n2s.lex.data.Token;
import beldetia.struc.Molecule;

/**
 * A single hetero atom as replacement and ring nomenclature name it (oxa, aza, thia, ox, imid,
 * phosphine...).
 */
public class HeteroAtomStr extends Str {
    private final int atno;
    private final int charge;

    public HeteroAtomStr(String name, int atno) {
        super(name);
        this.atno = atno;
        this.charge = 0;
    }

    /**
     * @return the hetero atom the token stands for, null if it is not a hetero atom
     */
    public static HeteroAtomStr create(Token t) {
        throw new UnsupportedOperationException("Hetero atoms are not there yet [n2s-structure]");
    }

    /**
     * @return the hetero atom the structure stands for, null if it is not a hetero atom
     */
    public static HeteroAtomStr create(Str s) {
        throw new UnsupportedOperationException("Hetero atoms are not there yet [n2s-structure]");
    }

    public int getAtno() {
        return atno;
    }

    /**
     * @return the charge of the atom (e.g. +1 for azonia), 0 for a neutral one
     */
    public int getCharge() {
        return charge;
    }

    @Override
    public boolean isMonoAtomic() {
        return true;
    }

    @Override
    public Molecule createParentMolecule() {
        throw new UnsupportedOperationException("Hetero atoms are not there yet [n2s-structure]");
    }
}
