package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.Molecule;

/**
 * A chain substituent attached through a tertiary carbon, as in "tert-butyl".
 */
public class TertChainStr extends SecChainStr {
    private TertChainStr(Str chain) {
        super("tert-", chain);
    }

    /**
     * @return the tert- form of the chain substituent
     */
    public static Str create(Str chain) {
        return new TertChainStr(chain);
    }

    /**
     * A chain one atom shorter with a methyl on atom 2, by which it attaches (2-methylbutan-2-yl
     * for tert-pentyl).
     */
    @Override
    public Molecule createParentMolecule() {
        // tert-butyl, length 4, gives a three-carbon chain plus one methyl on atom 2: four carbons
        // in all, attached by atom 2.
        return chain(length - 1, 1);
    }
}
