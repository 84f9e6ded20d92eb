package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.Str;

/**
 * An ending that makes bonds multiple (ene, yne, the ylene of a parent structure): a modifier of
 * its parent rather than a fragment bonded to it.
 */
public class BondSuffix extends Suffix implements Modifier<Str> {
    private final int bondOrder;

    public BondSuffix(String name, int bondOrder, LocantList locants, int multiplicity) {
        super(name, bondOrder == 3 ? "#" : bondOrder == 2 ? "=" : "", locants, multiplicity, 0);
        this.bondOrder = bondOrder;
    }

    /**
     * @return the order the bonds get: 2 for ene, 3 for yne
     */
    public int getBondOrder() {
        return bondOrder;
    }

    @Override
    public void addAsModifier(Str parent) {
        parent.add(this);
    }

    /**
     * Makes the bonds at the locants multiple.
     */
    @Override
    public boolean apply(Str target, int phase) {
        throw new UnsupportedOperationException("Bond suffixes are not there yet [n2s-structure]");
    }
}
