package beldetia.naming.n2s;

/**
 * A name could not be imported. Unchecked; N2S reports it as a NameFormatException.
 */
public class NameImportException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public NameImportException(String message) {
        super(message);
    }

    /**
     * Package-private: only this package pairs its own message with a cause.
     */
    NameImportException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * An internal error, e.g. a structure in the data that cannot be read.
     */
    public static class Failure extends NameImportException {
        private static final long serialVersionUID = 1L;

        public Failure(String message) {
            super(message);
        }

        public Failure(Throwable cause) {
            // The message is the cause's text, or "null" for a null cause.
            super(String.valueOf(cause), cause);
        }
    }

    /**
     * The tokens of the name do not fit together, e.g. locants that do not match the multiplier.
     */
    public static class ParseException extends NameImportException {
        private static final long serialVersionUID = 1L;

        public ParseException(String message) {
            super(message);
        }
    }
}
