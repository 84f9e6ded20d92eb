// Stand-in for the chemistry toolkit's beldetia.util.MultiMap: a map from a key to a list of values.
package beldetia.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MultiMap<K, V> {
    private final Map<K, List<V>> map = new LinkedHashMap<>();

    public MultiMap() {}

    /** Appends {@code v} to the values of {@code k}, keeping insertion order (duplicates kept). */
    public void put(K k, V v) {
        map.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
    }

    /** The values stored under {@code k}, or null when there are none (as Map.get). */
    public List<V> get(Object k) {
        return map.get(k);
    }
}
