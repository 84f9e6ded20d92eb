// Stand-in for the chemistry toolkit's beldetia.marvin.util.InstalledComponent: locates a separately installed program.
package beldetia.marvin.util;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class InstalledComponent {
    private final String name;

    private InstalledComponent(String name) {
        this.name = name;
    }

    /** The component {@code name}; version and the flag are accepted and not used. */
    public static InstalledComponent get(String name, String version, boolean b) {
        return new InstalledComponent(name);
    }

    /**
     * The directory named by system property {@code beldetia.component.<name>}, else by the
     * environment variable {@code <NAME>_HOME}, if it is an existing directory.
     */
    public File getInstalledDir() throws IOException {
        String dir = System.getProperty("beldetia.component." + name);
        if (dir == null || dir.isEmpty()) {
            dir = System.getenv(name.toUpperCase(Locale.ROOT) + "_HOME");
        }
        if (dir != null && !dir.isEmpty() && new File(dir).isDirectory()) {
            return new File(dir);
        }
        throw new IOException("component not installed: " + name);
    }
}
