package beldetia.naming;

import beldetia.formats.MolFormatException;

/**
 * A name that cannot be converted to a structure.
 */
public class NameFormatException extends MolFormatException {
    private static final long serialVersionUID = 1L;

    public NameFormatException(String message) {
        super(message);
    }

    /**
     * Reports an unexpected failure during conversion, with {@code cause.toString()} as message.
     */
    public NameFormatException(Throwable cause) {
        // String.valueOf also copes with a null cause, which then gives the message "null" and no
        // cause.
        super(String.valueOf(cause), cause);
    }

    /**
     * The name was recognised but deliberately not converted (e.g. the options exclude it).
     * No other converter is tried after it.
     */
    public static class FilteredCase extends NameFormatException {
        private static final long serialVersionUID = 1L;

        public FilteredCase(String message) {
            // As a NameFormatException, it is still caught by code that handles only that type.
            super(message);
        }
    }
}
