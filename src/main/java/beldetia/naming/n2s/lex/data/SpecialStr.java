package beldetia.naming.n2s.lex.data;

/**
 * A structure word that the parser does not take as an ordinary parent or substituent; the
 * parser tells it apart by its class [n2s-systematic].
 */
public class SpecialStr extends StructureToken {

    public SpecialStr(String name, String cxsmiles) {
        super(name, cxsmiles);
    }
}
