/*
 * Helpers for building nested key-value maps: one skips absent values on insert, the other
 * overlays a patch onto a base and returns a new map.
 */
package in.quickstart.cli.util;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapUtil {
    private MapUtil() {
    }

    public static void putIfPresent(Map<String, Object> map, String key, Object value) {
        // Whitespace-only strings count as absent like null; other empty values, such as an empty
        // map, are still stored.
        if (value == null || (value instanceof String text && text.isBlank())) {
            return;
        }
        map.put(key, value);
    }

    // Nested maps merge key by key; any other value of patch replaces base's.
    @SuppressWarnings("unchecked")
    public static Map<String, Object> deepMerge(Map<String, Object> base, Map<String, Object> patch) {
        // Copying leaves base untouched and keeps its key order; keys only in patch are appended
        // after it.
        Map<String, Object> merged = new LinkedHashMap<>(base);
        for (Map.Entry<String, Object> entry : patch.entrySet()) {
            Object current = merged.get(entry.getKey());
            // If only one side is a map, patch's value wins outright, and a null in patch is
            // stored as null.
            if (current instanceof Map<?, ?> currentMap && entry.getValue() instanceof Map<?, ?> patchMap) {
                merged.put(entry.getKey(), deepMerge((Map<String, Object>) currentMap, (Map<String, Object>) patchMap));
            } else {
                merged.put(entry.getKey(), entry.getValue());
            }
        }
        return merged;
    }
}
