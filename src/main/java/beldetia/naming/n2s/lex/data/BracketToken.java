package beldetia.naming.n2s.lex.data;

import java.util.ArrayList;

/**
 * A bracketed part of the name with the tokens inside it. A bracket may be unclosed when the
 * name ended inside it (CAS names, data mining).
 */
public class BracketToken extends Token {

    public ArrayList<Token> inside;

    private final char open;
    private final char close;
    private final boolean closed;

    public BracketToken(char open, char close, ArrayList<Token> inside, boolean closed) {
        // The token's name is the bracket pair, e.g. "()", not the text inside.
        super(String.valueOf(open) + close);
        this.open = open;
        this.close = close;
        this.inside = inside;
        this.closed = closed;
    }

    /**
     * Round brackets around two structures, e.g. the two groups of a bis(...) ether.
     */
    public BracketToken(Str first, Str second) {
        // The list must be mutable: the two structures are added after the other constructor has
        // run.
        this('(', ')', new ArrayList<Token>(), true);
        inside.add(first);
        inside.add(second);
    }

    public ArrayList<Token> getInside() {
        return inside;
    }

    @Override
    public String getTypeInString() {
        return "BRACKET";
    }

    /**
     * The tokens inside are copied as well.
     */
    @Override
    public BracketToken clone() {
        BracketToken res = (BracketToken) super.clone();
        // A new list, so that changing the copy's tokens never changes the original's.
        res.inside = new ArrayList<Token>(inside.size());
        for (Token t : inside) {
            res.inside.add(t.clone());
        }
        return res;
    }

    @Override
    public void display(String prefix, StringBuilder res) {
        res.append(prefix).append(open);
        for (Token t : inside) {
            res.append('\n');
            t.display(prefix + "  ", res);
        }
        res.append('\n').append(prefix);
        // An unclosed bracket shows no closing character, so display and toString show where the
        // name ended.
        if (closed) {
            res.append(close);
        }
    }

    @Override
    public String toString() {
        StringBuilder res = new StringBuilder();
        res.append(open);
        for (int i = 0; i < inside.size(); i++) {
            if (i > 0) {
                res.append(' ');
            }
            res.append(inside.get(i));
        }
        if (closed) {
            res.append(close);
        }
        return res.toString();
    }
}
