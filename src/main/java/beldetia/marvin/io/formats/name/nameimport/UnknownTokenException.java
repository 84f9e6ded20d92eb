package beldetia.marvin.io.formats.name.nameimport;

/**
 * The name importer found a part of the name that it does not know: the same failure as the
 * name lexer's, under the name the older importer's callers catch.
 */
public class UnknownTokenException extends beldetia.naming.n2s.UnknownTokenException {
    private static final long serialVersionUID = 1L;

    /**
     * @param unknownToken the unknown text
     * @param prefix the part of the name before it, read without error
     */
    public UnknownTokenException(String unknownToken, String prefix) {
        // Both arguments are passed on unchanged, so a catch of either class sees the same token
        // and prefix.
        super(unknownToken, prefix);
    }
}
