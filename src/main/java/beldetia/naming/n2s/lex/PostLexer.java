package beldetia.naming.n2s.lex;

import beldetia.naming.n2s.lex.data.Token;

import java.util.ArrayList;

/**
 * Repairs and checks the token list of a lexed name before it goes to the parser.
 */
public class PostLexer {
    private PostLexer() {
    }

    /**
     * @return the token list to parse: {@code tokens}, possibly changed, or a new list
     */
    public static ArrayList<Token> fix(ArrayList<Token> tokens, boolean dataMining) {
        throw new UnsupportedOperationException("Post-lexing is not there yet [n2s-lexer]");
    }

    /**
     * @return false if the tokens cannot make a name, e.g. when there are none or they are only
     * separators or locants
     */
    public static boolean canBeValidName(ArrayList<Token> tokens, boolean dataMining) {
        throw new UnsupportedOperationException("Post-lexing is not there yet [n2s-lexer]");
    }
}
