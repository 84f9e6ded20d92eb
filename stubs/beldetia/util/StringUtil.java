// Stand-in for the chemistry toolkit's beldetia.util.StringUtil: literal (non-regex) string replacement.
package beldetia.util;

public final class StringUtil {
    private StringUtil() {}

    /** Replaces every occurrence of the literal text {@code what} in {@code s} by {@code with}. */
    public static String replaceAll(String s, String what, String with) {
        return s.replace(what, with);
    }
}
