package beldetia.naming.n2s.lex;

import beldetia.naming.n2s.lex.data.Separator;
import beldetia.naming.n2s.lex.data.Token;

import java.util.ArrayList;

/**
 * Turns the tokens of a CAS inverted name ("Benzenamine, 4-methyl-") into the order of the
 * uninverted name ("4-methylbenzenamine").
 */
public class CASRewriter {
    private final ArrayList<Token> tokens;
    private final boolean dataMining;

    public CASRewriter(ArrayList<Token> tokens, boolean dataMining) {
        this.tokens = tokens;
        this.dataMining = dataMining;
    }

    /**
     * @return the tokens in uninverted order ({@code tokens} itself when the name is not
     * inverted)
     */
    public ArrayList<Token> reorder() {
        for (Token t : tokens) {
            if (t instanceof Separator && t.is(",")) {
                throw new UnsupportedOperationException("CAS inverted names are not there yet [n2s-rings]");
            }
        }
        return tokens;
    }
}
