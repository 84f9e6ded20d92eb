package beldetia.naming;

/**
 * The name starts like a valid name but is not a complete one (data mining). It carries the part
 * that could be parsed, and optionally the token that ended it.
 */
public class NamePrefixException extends NameFormatException {
    private static final long serialVersionUID = 1L;

    private final String parsed;

    /**
     * The token that could not be added to the parsed prefix, or null.
     */
    public final String token;

    public NamePrefixException(String parsed) {
        this(parsed, null);
    }

    public NamePrefixException(String parsed, String token) {
        // Example: parsed "ethyl" with token "x" gives the message Incomplete name: 'ethyl' before
        // 'x'. Without a token, the part from "before" on is left out.
        super("Incomplete name: '" + parsed + "'" + (token == null ? "" : " before '" + token + "'"));
        this.parsed = parsed;
        this.token = token;
    }

    /**
     * @return the valid beginning of the name
     */
    public String getParsed() {
        return parsed;
    }
}
