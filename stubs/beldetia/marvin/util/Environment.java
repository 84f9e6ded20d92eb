// Stand-in for the chemistry toolkit's beldetia.marvin.util.Environment: facts about the running platform.
package beldetia.marvin.util;

import java.util.Locale;

public final class Environment {
    public static final boolean MSWINDOWS =
            System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");

    private Environment() {}
}
