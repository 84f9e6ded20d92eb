package beldetia.marvin.io.formats.name.util;

import java.io.IOException;

/**
 * Reader of the encoded naming data tables. The encoding is not known here, so no line can be
 * read: callers treat the table as not available.
 */
public class NamingDataLoader {
    private NamingDataLoader() {
    }

    /**
     * @param line a line of an encoded table
     * @throws IOException always: encoded naming data cannot be read here
     */
    public static String read(String line) throws IOException {
        // Thrown for every line, even an empty one. Callers must treat it as the table not being
        // available.
        throw new IOException("Encoded naming data cannot be read here");
    }
}
