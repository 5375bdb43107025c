package collections;

import java.util.LinkedHashMap;
import java.util.Map;

import core.NameValuePair;

public final class MapFactory {

    private MapFactory() {
    }

    /** An ordered map of the pairs. */
    public static Map<String, String> mapOf(NameValuePair... pairs) {
        Map<String, String> map = new LinkedHashMap<>();
        for (NameValuePair pair : pairs) map.put(pair.name, pair.value);
        return map;
    }
}
