package beldetia.naming.n2s.lex.data;

/**
 * A structure word that the parser does not take as an ordinary parent or substituent (no
 * implicit ester, no normal structure); otherwise a plain vocabulary structure.
 */
public class SpecialStr extends StructureToken {

    public SpecialStr(String name, String cxsmiles) {
        // Adds nothing to StructureToken; the type alone marks the word as special.
        super(name, cxsmiles);
    }
}
