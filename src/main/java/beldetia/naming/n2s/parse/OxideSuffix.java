package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;

/**
 * An oxide-type class word used as a suffix (oxide, sulfide, selenide): a chalcogen atom double
 * bonded to the atoms of its parent.
 */
public class OxideSuffix extends Suffix {
    private final int atno;

    /**
     * @param value the fragment as SMILES, e.g. "=S"
     * @param atno atomic number of the chalcogen
     */
    public OxideSuffix(String name, String value, int atno, LocantList locants, int multiplicity) {
        super(name, value, locants, multiplicity, 0);
        this.atno = atno;
    }

    /**
     * Without a locant the chalcogen goes to the first atom of the parent that can take it: an
     * N, P, As, S or Se not yet double bonded to the chalcogen (a phosphine sulfide, an amine
     * oxide); else to the parent's default suffix point.
     */
    @Override
    public MolAtom getDefaultSuffixPoint(Str parent) {
        for (MolAtom a : parent.parentAtoms()) {
            int n = a.getAtno();
            // These are the atomic numbers of N, P, As, S and Se.
            if ((n == 7 || n == 15 || n == 33 || n == 16 || n == 34) && !hasDoubleBondToChalcogen(a)) {
                return a;
            }
        }
        // Used when no atom in the parent qualifies.
        return super.getDefaultSuffixPoint(parent);
    }

    private boolean hasDoubleBondToChalcogen(MolAtom a) {
        for (int i = 0; i < a.getBondCount(); i++) {
            // Only a double bond to this suffix's own chalcogen blocks an atom, so a P=O
            // phosphorus can still take a sulfide.
            if (a.getBond(i).getType() == 2 && a.getLigand(i).getAtno() == atno) {
                return true;
            }
        }
        return false;
    }
}
