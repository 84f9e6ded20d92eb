// Stand-in for the chemistry toolkit's beldetia.struc.MPropertyContainer: an ordered property map; null removes.
package beldetia.struc;

import java.util.LinkedHashMap;
import java.util.Map;

public class MPropertyContainer {
    final Map<String, Object> map = new LinkedHashMap<>();

    public Object get(String key) {
        return map.get(key);
    }

    public Object getObject(String key) {
        return map.get(key);
    }

    public void set(String key, Object value) {
        if (value == null) map.remove(key); else map.put(key, value);
    }

    public void setObject(String key, Object value) {
        set(key, value);
    }

    public void setString(String key, String value) {
        set(key, value);
    }

    public int size() {
        return map.size();
    }
}
