package beldetia.naming.n2s.lex;

import beldetia.naming.n2s.lex.data.BracketToken;
import beldetia.naming.n2s.lex.data.EndingToken;
import beldetia.naming.n2s.lex.data.Number;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.naming.n2s.lex.data.Token;

import java.util.ArrayList;

/**
 * Repairs and checks the token list of a lexed name before it goes to the parser.
 */
public class PostLexer {
    private PostLexer() {
    }

    /**
     * Drops the spaces at the start and the end of the list and of every bracket (left by spaces
     * before a closing bracket or a dropped marker).
     *
     * @return the token list to parse: {@code tokens}, possibly changed, or a new list
     */
    public static ArrayList<Token> fix(ArrayList<Token> tokens, boolean dataMining) {
        // The given list is changed in place.
        while (!tokens.isEmpty() && tokens.get(0).is(" ")) {
            tokens.remove(0);
        }
        while (!tokens.isEmpty() && tokens.get(tokens.size() - 1).is(" ")) {
            tokens.remove(tokens.size() - 1);
        }
        for (Token t : tokens) {
            if (t instanceof BracketToken) {
                // Bracket contents are trimmed in place, so the returned list can be ignored here.
                fix(((BracketToken) t).inside, dataMining);
            }
        }
        return tokens;
    }

    /**
     * @return false if the tokens cannot make a name, e.g. when there are none or they are only
     * separators or locants
     */
    public static boolean canBeValidName(ArrayList<Token> tokens, boolean dataMining) {
        for (Token t : tokens) {
            // One Str, EndingToken or Number at any bracket depth is enough.
            if (t instanceof Str || t instanceof EndingToken || t instanceof Number) {
                return true;
            }
            if (t instanceof BracketToken && canBeValidName(((BracketToken) t).inside, dataMining)) {
                return true;
            }
        }
        // An empty list, or one with only separators and empty brackets, ends here.
        return false;
    }
}
