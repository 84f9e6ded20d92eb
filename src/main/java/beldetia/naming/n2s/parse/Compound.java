package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.RatioToken;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.naming.n2s.lex.data.Token;

import java.util.ArrayList;

/**
 * Names of mixtures with a ratio, such as "(3:1)lactate".
 */
public class Compound {
    private Compound() {
    }

    /**
     * @return the structure of a mixture name, null if the tokens are not a mixture with a ratio
     */
    public static Str parseRatio(ArrayList<Token> tokens, boolean dataMining) {
        for (Token t : tokens) {
            if (t instanceof RatioToken) {
                throw new UnsupportedOperationException("Mixtures are not there yet [n2s-systematic]");
            }
        }
        return null;
    }
}
