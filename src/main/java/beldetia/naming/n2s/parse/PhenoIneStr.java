package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

/**
 * A three-ring system of two benzene rings joined through two hetero atoms: pheno...ine names
 * (phenoxazine, phenothiazine) and the ...anthrene names with one hetero atom twice (thianthrene).
 */
public class PhenoIneStr extends Str {
    /** Periphery labels; the hetero atoms are at 5 and 10. */
    private static final String[] LOCANTS = {"1", "2", "3", "4", "4a", "5", "5a", "6", "7", "8", "9", "9a", "10", "10a"};
    private final HeteroAtomStr hetero5;
    private final HeteroAtomStr hetero10;

    private PhenoIneStr(String name, HeteroAtomStr hetero5, HeteroAtomStr hetero10) {
        super(name);
        this.hetero5 = hetero5;
        this.hetero10 = hetero10;
    }

    /**
     * @param hetero1 the hetero atom named first
     * @param hetero2 the hetero atom named second, null for an ...anthrene name and for phenazine
     * (the same atom twice)
     */
    public static Str create(HeteroAtomStr hetero1, HeteroAtomStr hetero2) {
        // A null second atom puts the first atom at both 5 and 10, as in thianthrene.
        HeteroAtomStr h2 = hetero2 == null ? hetero1 : hetero2;
        return new PhenoIneStr("pheno" + hetero1.getName() + (hetero2 == null ? "" : hetero2.getName()) + "ine",
                hetero1, h2);
    }

    @Override
    public boolean isCyclic() {
        return true;
    }

    /**
     * The hetero atom named first (the senior one: phenothiazine has S at 5, N at 10) at 5, the
     * other at 10; the ring bonds aromatic, for indicated hydrogen (10H) and dearomatisation.
     */
    @Override
    public Molecule createParentMolecule() {
        // All 14 periphery atoms start as carbon. The two hetero atoms are set only after the
        // bonds are chosen.
        Molecule res = VonBaeyerStr.atoms(LOCANTS.length, 6, -1);
        int[] atno = new int[LOCANTS.length];
        // Index 5 is locant "5" and index 12 is "10". Zero means carbon and only steers the bond
        // types.
        atno[5] = hetero5.getAtno();
        atno[12] = hetero10.getAtno();
        for (int i = 0; i < LOCANTS.length; i++) {
            res.getAtom(i).setAliasstr(LOCANTS[i]);
            // The wrap joins 10a (index 13) back to 1 (index 0), closing the periphery.
            int j = (i + 1) % LOCANTS.length;
            // only the hetero atoms of group 15 (the N of phenazine) can take a ring double bond
            boolean single = atno[i] != 0 && PeriodicSystem.getColumn(atno[i]) != 15
                    || atno[j] != 0 && PeriodicSystem.getColumn(atno[j]) != 15;
            res.add(new MolBond(res.getAtom(i), res.getAtom(j), single ? 1 : 4));
        }
        // These are the two inner fusion bonds, 4a-10a and 5a-9a, which split the periphery into
        // the two benzene rings.
        res.add(new MolBond(res.getAtom(4), res.getAtom(13), 4));
        res.add(new MolBond(res.getAtom(6), res.getAtom(11), 4));
        res.getAtom(5).setAtno(hetero5.getAtno());
        res.getAtom(5).setCharge(hetero5.getCharge());
        res.getAtom(12).setAtno(hetero10.getAtno());
        res.getAtom(12).setCharge(hetero10.getCharge());
        return res;
    }
}
