package helpers;

import base.Pair;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class MapUtils {
    /** A map of the pairs in argument order. */
    @SafeVarargs
    public static <K, V> Map<K, V> mapOf(Pair<K, V>... pairs) {
        Map<K, V> m = new LinkedHashMap<>();
        for (Pair<K, V> p : pairs) m.put(p.first, p.second);
        return m;
    }
}
