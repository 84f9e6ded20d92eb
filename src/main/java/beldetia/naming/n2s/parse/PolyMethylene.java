package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * A chain of CH2 groups bonded at both ends, as in "hexamethylene".
 */
public class PolyMethylene extends Str {
    private final int length;

    private PolyMethylene(String name, int length) {
        super(name);
        this.length = length;
    }

    /**
     * @param name the name as written, e.g. "hexamethylene"
     * @param n the number of CH2 groups
     */
    public static Str create(String name, int n) {
        return new PolyMethylene(name, n);
    }

    /**
     * The chain numbered from 1; both ends are its default points (loc1, loc2) and the ends by
     * which it bridges (end1, end2).
     */
    @Override
    public Molecule createParentMolecule() {
        Molecule res = Util.newMolecule();
        for (int i = 0; i < length; i++) {
            MolAtom a = new MolAtom(6);
            // A chain of one CH2 carries all four labels: "1,loc1,end1,loc2,end2". A length of 0
            // gives an empty molecule.
            setLocant(a, (i + 1) + (i == 0 ? ",loc1,end1" : "") + (i == length - 1 ? ",loc2,end2" : ""));
            res.add(a);
            if (i > 0) {
                // Single bonds only, and the chain is never closed.
                res.add(new MolBond(res.getAtom(i - 1), a));
            }
        }
        return res;
    }
}
