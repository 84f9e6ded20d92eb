package beldetia.naming;

import java.util.List;

/**
 * Access to the converter registry for the name-to-structure code.
 */
public class Bridge {
    private Bridge() {
    }

    /**
     * @return the registered name converters, highest priority first (unmodifiable)
     */
    public static List<NameConverter> getNameConverters() {
        // The list is a snapshot: converters added later do not appear in it.
        return NameConverters.getConverters();
    }
}
