package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.RatioToken;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.naming.n2s.lex.data.Token;

import java.util.ArrayList;
import java.util.List;

/**
 * Names of mixtures with a ratio, such as "ethylamine hydrochloride (2:1)".
 */
public class Compound {
    private Compound() {
    }

    /**
     * The name without the ratio is parsed; a result of two components then holds each of them
     * as many times as the ratio says, the parent first (as CAS names give it: in
     * "ethylamine hydrochloride (2:1)" two of the amine), then the part split off it. An unknown
     * part of the ratio (?) counts one.
     *
     * @return the structure of a mixture name, null if the tokens are not a mixture with a ratio
     */
    public static Str parseRatio(ArrayList<Token> tokens, boolean dataMining) {
        RatioToken ratio = null;
        // If several ratio tokens occur, the last one is used.
        for (Token t : tokens) {
            if (t instanceof RatioToken) {
                ratio = (RatioToken) t;
            }
        }
        if (ratio == null) {
            return null;
        }
        ArrayList<Token> rest = new ArrayList<>(tokens);
        rest.remove(ratio);
        // Trailing space tokens are dropped before parsing.
        while (!rest.isEmpty() && rest.get(rest.size() - 1).is(" ")) {
            rest.remove(rest.size() - 1);
        }
        Str res = new RevolutionParser().parse(rest, dataMining);
        if (!(res instanceof AggregateStr) || ((AggregateStr) res).components.size() != 2) {
            // Any other result, e.g. a single component, is returned with the ratio ignored.
            return res;
        }
        // "(2:1)" gives {"2", "1"}: two of the parent, one of the salt.
        String[] mix = ratio.getName().replaceAll("[()]", "").split(":");
        List<Str> parts = ((AggregateStr) res).components;
        List<Str> components = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            // the parser puts the part split off first and the parent last
            Str c = parts.get(1 - i);
            int n = mix[i].equals("?") ? 1 : Integer.parseInt(mix[i]);
            for (int j = 0; j < n; j++) {
                // The first copy is the parsed component itself and later ones are clones; a count
                // of 0 leaves that component out.
                components.add(j == 0 ? c : c.cloneMe());
            }
        }
        return new AggregateStr(components);
    }
}
