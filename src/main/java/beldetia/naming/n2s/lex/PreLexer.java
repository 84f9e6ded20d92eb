package beldetia.naming.n2s.lex;

/**
 * Normalises the text of a name before it is lexed (superscripts, lambda codes, primes,
 * spacing), and maps a prefix of the normalised text back onto the name as given.
 */
public class PreLexer {
    private PreLexer() {
    }

    /**
     * @return the name in the form the lexer reads
     */
    public static String preParseName(String name) {
        throw new UnsupportedOperationException("Pre-lexing is not there yet [n2s-lexer]");
    }

    /**
     * @param original the name as given
     * @param lexed a prefix of {@code preParseName(original)}
     * @return the prefix of {@code original} that {@code lexed} came from
     */
    public static String undo(String original, String lexed) {
        throw new UnsupportedOperationException("Pre-lexing is not there yet [n2s-lexer]");
    }
}
