package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * A chain substituent attached through a secondary carbon, as in "sec-butyl".
 */
public class SecChainStr extends Str {
    /** Number of carbon atoms of the chain. */
    final int length;

    SecChainStr(String name, Str chain) {
        super(name + chain.getName());
        // Only the chain's length is kept; createParentMolecule rebuilds its carbons renumbered
        // for the sec- or tert- attachment.
        length = chain.getParentMol().getAtomCount();
        // The chain's suffixes and substituents move to the new name, the substituents without
        // locants.
        addSuffixes(chain.suffixes);
        if (chain.substituents != null) {
            for (Str s : chain.substituents) {
                addSubstituent(null, s);
            }
        }
    }

    /**
     * @return the sec- form of the chain substituent
     */
    public static Str create(Str chain) {
        return new SecChainStr("sec-", chain);
    }

    /**
     * The chain numbered from 1; it attaches by atom 2 (butan-2-yl).
     */
    @Override
    public Molecule createParentMolecule() {
        return chain(length, 0);
    }

    @Override
    public boolean acceptsAne() {
        return true;
    }

    /**
     * @return a chain of {@code n} carbons numbered from 1, whose atom 2 is the default point
     * and carries {@code methyls} methyl groups
     */
    static Molecule chain(int n, int methyls) {
        Molecule res = Util.newMolecule();
        for (int i = 0; i < n + methyls; i++) {
            MolAtom a = new MolAtom(6);
            res.add(a);
            if (i < n) {
                // Each chain atom is labelled with its 1-based number; atom 2 also gets the
                // default radical keywords.
                a.setAliasstr((i + 1) + (i == 1 ? ",defaultRadical,def" : ""));
            }
            if (i > 0) {
                // Chain atoms bond to the atom before them, each methyl to atom 2 (index 1). With
                // n = 3 and methyls = 1 this gives C1-C2-C3 with a methyl on C2.
                res.add(new MolBond(res.getAtom(i < n ? i - 1 : 1), a));
            }
        }
        return res;
    }
}
