package beldetia.naming.document;

import java.io.IOException;

/**
 * Document processing ran past its time limit.
 */
public class TimeoutException extends IOException {
    private static final long serialVersionUID = 1L;

    /**
     * @param elapsedMillis the time spent before giving up, in milliseconds
     */
    public TimeoutException(long elapsedMillis) {
        // As an IOException, it passes through code that handles only I/O failures.
        super("Timeout after " + elapsedMillis + " ms");
    }
}
