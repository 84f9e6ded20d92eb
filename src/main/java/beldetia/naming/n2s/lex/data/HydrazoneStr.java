package beldetia.naming.n2s.lex.data;

/**
 * A hydrazone-type class word (hydrazone, semicarbazone...) that joins a carbonyl compound by a
 * double bond. The parser tells it apart by its class; how it joins is worked out with the
 * compound names [n2s-systematic].
 */
public class HydrazoneStr extends StructureToken {

    public HydrazoneStr(String name, String cxsmiles) {
        super(name, cxsmiles);
    }
}
