package beldetia.naming.n2s.lex;

/**
 * Normalises the text of a name before it is lexed (prime and hyphen variants, tabs and
 * no-break spaces), and maps a prefix of the normalised text back onto the name as given. Every
 * change replaces one character by one character, so positions stay the same.
 */
public class PreLexer {
    /** Characters written for a prime, a hyphen and a space, and what the lexer reads instead. */
    private static final String FROM = "\u2032\u2018\u2019\u00B4`\u2010\u2011\u00A0\t";
    /**
     * Must be as long as FROM: the character at index k here replaces the one at index k there.
     */
    private static final String TO = "'''''--  ";

    private PreLexer() {
    }

    /**
     * @return the name in the form the lexer reads
     */
    public static String preParseName(String name) {
        StringBuilder res = new StringBuilder(name);
        for (int i = 0; i < res.length(); i++) {
            int k = FROM.indexOf(res.charAt(i));
            if (k != -1) {
                res.setCharAt(i, TO.charAt(k));
            }
        }
        return res.toString();
    }

    /**
     * @param original the name as given
     * @param lexed a prefix of {@code preParseName(original)}
     * @return the prefix of {@code original} that {@code lexed} came from
     */
    public static String undo(String original, String lexed) {
        // Works only because preParseName keeps the length, so a prefix of the lexed text has the
        // same length in the name; a lexed text longer than the name gives the whole name.
        return original.substring(0, Math.min(original.length(), lexed.length()));
    }
}
