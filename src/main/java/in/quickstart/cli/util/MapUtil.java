package in.quickstart.cli.util;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapUtil {
    private MapUtil() {
    }

    /**
     * Puts only a value that is there: null and blank strings leave the map as it was.
     */
    public static void putIfPresent(Map<String, Object> map, String key, Object value) {
        if (value == null || (value instanceof String text && text.isBlank())) {
            return;
        }
        map.put(key, value);
    }

    /**
     * Returns a new map: nested maps merge key by key, and any other value of patch replaces
     * base's. Neither argument is changed.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> deepMerge(Map<String, Object> base, Map<String, Object> patch) {
        Map<String, Object> merged = new LinkedHashMap<>(base);
        for (Map.Entry<String, Object> entry : patch.entrySet()) {
            Object current = merged.get(entry.getKey());
            if (current instanceof Map<?, ?> currentMap && entry.getValue() instanceof Map<?, ?> patchMap) {
                merged.put(entry.getKey(), deepMerge((Map<String, Object>) currentMap, (Map<String, Object>) patchMap));
            } else {
                merged.put(entry.getKey(), entry.getValue());
            }
        }
        return merged;
    }
}
