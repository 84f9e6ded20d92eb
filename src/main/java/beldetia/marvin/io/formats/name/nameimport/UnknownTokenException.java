package beldetia.marvin.io.formats.name.nameimport;

import beldetia.naming.NameFormatException;

/**
 * The name importer found a part of the name that it does not know.
 */
public class UnknownTokenException extends NameFormatException {
    private static final long serialVersionUID = 1L;

    private final String unknownToken;
    private final String prefix;

    /**
     * @param unknownToken the unknown text
     * @param prefix the part of the name before it, read without error
     */
    public UnknownTokenException(String unknownToken, String prefix) {
        super("Unknown token '" + unknownToken + "' after '" + prefix + "'");
        this.unknownToken = unknownToken;
        this.prefix = prefix;
    }

    public String getUnknownToken() {
        return unknownToken;
    }

    public String getPrefix() {
        return prefix;
    }
}
