// Stand-in for the chemistry toolkit's beldetia.util.LoggingUtil: java.util.logging loggers per class.
package beldetia.util;

import java.util.logging.Logger;

public final class LoggingUtil {
    private LoggingUtil() {}

    public static Logger getLogger(Class<?> c) {
        return Logger.getLogger(c.getName());
    }
}
