package beldetia.naming.n2s.lex.data;

/**
 * A hydrazone-type class word (hydrazone, semicarbazone...) that joins a carbonyl compound by a
 * double bond: the compound named with it is its substituent.
 */
public class HydrazoneStr extends StructureToken {

    public HydrazoneStr(String name, String cxsmiles) {
        super(name, cxsmiles);
    }
}
