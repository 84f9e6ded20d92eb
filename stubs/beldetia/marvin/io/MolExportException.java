// Stand-in for the chemistry toolkit's beldetia.marvin.io.MolExportException: checked export failure.
package beldetia.marvin.io;

public class MolExportException extends Exception {
    private static final long serialVersionUID = 1L;

    public MolExportException(String message) {
        super(message);
    }

    public MolExportException(String message, Throwable cause) {
        super(message, cause);
    }
}
