package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.naming.n2s.lex.data.Token;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * A single hetero atom as replacement and ring nomenclature name it (oxa, aza, thia, ox, imid,
 * phosphine...).
 */
public class HeteroAtomStr extends Str {
    private final int atno;
    private final int charge;

    public HeteroAtomStr(String name, int atno) {
        this(name, atno, 0);
    }

    private HeteroAtomStr(String name, int atno, int charge) {
        super(name);
        this.atno = atno;
        this.charge = charge;
    }

    /**
     * @return the hetero atom the token stands for, null if it is not a hetero atom
     */
    public static HeteroAtomStr create(Token t) {
        // Any token that is not a Str gives null.
        return t instanceof Str ? create((Str) t) : null;
    }

    /**
     * @return the hetero atom the structure stands for (its one atom, with its charge), null if
     * it is not a single atom
     */
    public static HeteroAtomStr create(Str s) {
        // An existing hetero atom is returned as the same object, not a new one.
        if (s instanceof HeteroAtomStr) {
            return (HeteroAtomStr) s;
        }
        // A structure of more than one atom cannot be a hetero atom.
        if (!s.isMonoAtomic()) {
            return null;
        }
        // a fresh molecule: caching the parent here would keep a charge added later (iron(2+)) out
        MolAtom a = s.createParentMolecule().getAtom(0);
        // Element and charge are both read from the structure's single atom.
        return new HeteroAtomStr(s.getName(), a.getAtno(), a.getCharge());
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
        // Each call builds a new molecule, so callers may change the atom without affecting later
        // calls.
        MolAtom a = new MolAtom(atno);
        a.setCharge(charge);
        Molecule res = Util.newMolecule();
        res.add(a);
        return res;
    }
}
