package beldetia.marvin.io.formats.name.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Text helpers of the naming code.
 */
public class TextUtils {
    private TextUtils() {
    }

    /**
     * Splits at every {@code separator}. Unlike {@link String#split}, the separator is no regular
     * expression and empty fields are kept, trailing ones included: "a;;b;" gives "a", "", "b", "".
     */
    public static String[] split(String s, char separator) {
        List<String> res = new ArrayList<String>();
        int start = 0;
        // indexOf takes the char literally. Each field ends just before a separator, and the next
        // field starts after it.
        for (int end; (end = s.indexOf(separator, start)) != -1; start = end + 1) {
            res.add(s.substring(start, end));
        }
        // This is the text after the last separator, which is empty if the text ends with one. An
        // empty input gives one empty field.
        res.add(s.substring(start));
        return res.toArray(new String[res.size()]);
    }
}
