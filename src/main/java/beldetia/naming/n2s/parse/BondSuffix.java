package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.Locant;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.SimpleLocant;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolBond;

/**
 * An ending that makes bonds multiple (ene, yne, the ylene of a parent structure): a modifier of
 * its parent rather than a fragment bonded to it.
 */
public class BondSuffix extends Suffix implements Modifier<Str> {
    private final int bondOrder;

    public BondSuffix(String name, int bondOrder, LocantList locants, int multiplicity) {
        // The value marks the bond: # for triple, = for double, empty for any other order.
        super(name, bondOrder == 3 ? "#" : bondOrder == 2 ? "=" : "", locants, multiplicity, 0);
        this.bondOrder = bondOrder;
    }


    @Override
    public void addAsModifier(Str parent) {
        parent.add(this);
    }

    /**
     * Makes the bonds at the locants multiple, before the suffixes are connected (phase 0); on
     * an open chain without locants, after them (phase 1), so that the default bond locants
     * avoid the atoms they fill. Without locants, the structure's default bond locants are used,
     * and a single bond suffix goes to the bond from atom 1.
     */
    @Override
    public boolean apply(Str target, int phase) {
        LocantList locants = getLocant();
        // Each suffix acts in exactly one phase; in the other it returns false and does nothing.
        if (phase != (locants.hasLocant() || !target.isOpenChain() ? 0 : 1)) {
            return false;
        }
        if (!locants.hasLocant()) {
            locants = new LocantList();
            target.setDefaultBondLocants(locants, getMultiplicity());
            // A single suffix on a structure that offers no default bond locant gets locant 1.
            if (!locants.hasLocant() && getMultiplicity() == 1) {
                locants.addLocant(SimpleLocant.One);
            }
            // A diene needs two locants, so a default list of any other length fails here rather
            // than leaving bonds unset.
            if (locants.size() != getMultiplicity()) {
                throw new RuntimeException("Missing locants for " + name + " in " + target);
            }
        }
        for (Locant l : locants.getLocantsList()) {
            MolBond b = target.getBond(l);
            if (b == null) {
                throw new RuntimeException("No bond at locant " + l + " for " + name + " in " + target);
            }
            // Overwrites the bond type; a locant without a bond has already been rejected.
            b.setType(bondOrder);
        }
        return true;
    }

    /**
     * The bonds are made by the modifier.
     */
    @Override
    public boolean nothingToGenerate() {
        return true;
    }
}
