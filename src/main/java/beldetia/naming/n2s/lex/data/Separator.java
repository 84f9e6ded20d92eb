package beldetia.naming.n2s.lex.data;

/**
 * A separating character of the name: space, dash, comma, slash or zero-width space. The name is
 * the character itself.
 */
public class Separator extends Token {

    /** The comma of CAS inverted names and between locant lists. */
    public static final Separator comma = new Separator(',');

    public Separator(char c) {
        super(String.valueOf(c));
    }

    public static Separator space() {
        return new Separator(' ');
    }

    @Override
    public String getTypeInString() {
        return "SEPARATOR";
    }

    @Override
    public String toString() {
        if (is(" ")) {
            // Space and zero-width space are spelled out so they show up when printed.
            return "' '";
        }
        if (is("\u200B")) {
            return "<zwsp>";
        }
        return name;
    }
}
