package beldetia.naming.n2s.lex.data;

/**
 * A bridge prefix such as epoxy or epi: a structure bonded to its parent at both ends.
 */
public class BridgeStr extends StructureToken {
    /** How many times the bridge occurs. */
    public int multiplier = 1;

    public BridgeStr(String name, String cxsmiles) {
        super(name, cxsmiles);
    }

    @Override
    protected void connectToParent(Str parent) {
        throw new UnsupportedOperationException("Bridges are not there yet [n2s-systematic]");
    }
}
