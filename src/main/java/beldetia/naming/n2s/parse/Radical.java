package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.LocantList;

/**
 * A substituent ending (yl, ylidene...): the structure becomes a substituent bonded to its parent
 * by a bond of the given order.
 */
public class Radical extends Suffix {
    private final int bondOrder;

    /**
     * @param bondOrder the order of the bond to the parent as text, e.g. "1" for yl, "2" for
     * ylidene
     */
    public Radical(String name, String bondOrder, LocantList locants, int multiplicity) {
        super(name, bondOrder, locants, multiplicity, 0);
        // A null or non-numeric order gives a single bond. Surrounding spaces are trimmed, so " 2
        // " gives 2.
        int order = 1;
        if (bondOrder != null) {
            try {
                order = Integer.parseInt(bondOrder.trim());
            } catch (NumberFormatException e) {
                // not a number: a single bond
            }
        }
        this.bondOrder = order;
    }

    /**
     * @return the order of the bond to the parent
     */
    public int getRadical() {
        return bondOrder;
    }

    /**
     * The radical is the structure's own atom: the suffix adds nothing.
     */
    @Override
    public boolean nothingToGenerate() {
        // No atoms are added for the radical; only its bond order is used.
        return true;
    }
}
