package beldetia.naming.n2s.lex;

import beldetia.naming.n2s.lex.data.Separator;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.naming.n2s.lex.data.Token;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the tokens of a CAS inverted name ("Benzenamine, 4-methyl-") into the order of the
 * uninverted name ("4-methylbenzenamine").
 */
public class CASRewriter {
    private final ArrayList<Token> tokens;

    /**
     * @param dataMining whether the name comes from text mining; the reordering is the same
     */
    public CASRewriter(ArrayList<Token> tokens, boolean dataMining) {
        this.tokens = tokens;
    }

    /**
     * The heading parent comes first, then the comma-separated parts: those ending in a dash
     * are the prefixes ("4-methyl-") and go before the parent, in their order; the others are
     * the words that follow it ("ethyl ester", "hydrochloride"). The dash of the prefixes stays
     * only before a locant ("2-methyl-1-propanol").
     *
     * @return the tokens in uninverted order ({@code tokens} itself when the name is not
     * inverted)
     */
    public ArrayList<Token> reorder() {
        List<List<Token>> parts = new ArrayList<>();
        parts.add(new ArrayList<>());
        for (Token t : tokens) {
            // Only a top-level comma splits; a comma inside a bracket token stays in that bracket.
            if (t instanceof Separator && t.is(",")) {
                parts.add(new ArrayList<>());
            } else if (!(t.is(" ") && parts.get(parts.size() - 1).isEmpty())) {
                // A space right after a comma is dropped, so "Benzenamine, 4-methyl-" yields the
                // part "4-methyl-".
                parts.get(parts.size() - 1).add(t);
            }
        }
        if (parts.size() == 1) {
            return tokens;
        }
        List<Token> parent = parts.get(0);
        ArrayList<Token> prefixes = new ArrayList<>();
        ArrayList<Token> after = new ArrayList<>();
        for (List<Token> part : parts.subList(1, parts.size())) {
            // An empty part (",," or a trailing comma) or an empty parent means this is not an
            // inverted name, so the input is returned unchanged.
            if (part.isEmpty() || parent.isEmpty()) {
                return tokens;
            }
            if (part.get(part.size() - 1).is("-")) {
                prefixes.addAll(part);
            } else {
                // Each following word gets its own leading space, which also separates the first
                // one from the parent.
                after.add(Separator.space());
                after.addAll(part);
            }
        }
        // Only the dash of the last prefix goes, and only before a word: "4-methyl-" +
        // "benzenamine" gives "4-methylbenzenamine", while "2-methyl-" + "1-propanol" keeps it.
        if (!prefixes.isEmpty() && parent.get(0) instanceof Str) {
            prefixes.remove(prefixes.size() - 1);
        }
        prefixes.addAll(parent);
        prefixes.addAll(after);
        return prefixes;
    }
}
