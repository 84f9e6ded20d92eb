// Stand-in for the chemistry toolkit's beldetia.util.DotfileUtil: files in the per-user dot directory.
package beldetia.util;

import java.io.File;

public final class DotfileUtil {
    /** System property naming the dot directory (tests point it elsewhere); default {@code ~/.beldetia}. */
    private static final String DOTDIR_PROPERTY = "beldetia.dotdir";

    private DotfileUtil() {}

    /**
     * The file at {@code relPath} (e.g. "/custom_names.smi") under the dot directory. It need not
     * exist. Reading the system properties may throw SecurityException.
     */
    public static File getDotFile(String relPath) {
        String base = System.getProperty(DOTDIR_PROPERTY);
        File dir = (base != null && !base.isEmpty()) ? new File(base)
                : new File(System.getProperty("user.home"), ".beldetia");
        return new File(dir, relPath.startsWith("/") ? relPath.substring(1) : relPath);
    }
}
