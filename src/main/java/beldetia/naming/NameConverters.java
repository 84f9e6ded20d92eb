package beldetia.naming;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The registry of name converters. Converters with a higher priority are tried first; converters
 * of equal priority keep the order in which they were added.
 */
public class NameConverters {
    private static final List<NameConverter> converters = new ArrayList<NameConverter>();
    private static final List<Integer> priorities = new ArrayList<Integer>();
    /**
     * It is rebuilt on every add and read without locking, and volatile makes the newest list
     * visible to all threads.
     */
    private static volatile List<NameConverter> snapshot = Collections.emptyList();

    private NameConverters() {
    }

    /**
     * Registers a converter with the given priority.
     */
    public static synchronized void add(NameConverter converter, int priority) {
        int i = 0;
        // Entries of equal or higher priority are skipped, so a new converter goes after earlier
        // ones of its priority. Example: with priorities 5, 3, 3, a new 3 goes in at index 3.
        while (i < priorities.size() && priorities.get(i) >= priority) {
            i++;
        }
        converters.add(i, converter);
        priorities.add(i, priority);
        snapshot = Collections.unmodifiableList(new ArrayList<NameConverter>(converters));
    }

    /**
     * The registered converters, highest priority first. The list does not change later.
     */
    static List<NameConverter> getConverters() {
        return snapshot;
    }
}
