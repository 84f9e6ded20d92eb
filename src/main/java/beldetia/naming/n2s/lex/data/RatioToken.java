package beldetia.naming.n2s.lex.data;

/**
 * The mixing ratio of a mixture, e.g. (3:1); an unknown part (?) is -1. The name is the ratio as
 * written, e.g. "(3:1)".
 */
public class RatioToken extends Token {

    private final int mix1;
    private final int mix2;

    public RatioToken(int mix1, int mix2) {
        // The name is built from the parts, e.g. (3, 1) is named (3:1) and (-1, 1) is named (?:1).
        super("(" + part(mix1) + ":" + part(mix2) + ")");
        this.mix1 = mix1;
        this.mix2 = mix2;
    }

    private static String part(int mix) {
        return mix == -1 ? "?" : Integer.toString(mix);
    }

    @Override
    public String getTypeInString() {
        return "RATIO";
    }
}
