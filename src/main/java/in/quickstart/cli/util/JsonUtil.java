/*
 * Holds one shared Jackson mapper for reading a JSON file into an insertion-ordered map and
 * writing a map back as indented JSON. It also provides a helper that fetches a nested object from
 * such a map.
 */
package in.quickstart.cli.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

public final class JsonUtil {
    public static final ObjectMapper MAPPER = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
    /**
     * Reading into a LinkedHashMap keeps the file's key order, so a read-then-write round trip
     * keeps keys in place.
     */
    public static final TypeReference<LinkedHashMap<String, Object>> MAP_TYPE = new TypeReference<>() {};

    private JsonUtil() {
    }

    public static Map<String, Object> readMap(Path path) throws IOException {
        return MAPPER.readValue(path.toFile(), MAP_TYPE);
    }

    public static void writeMap(Path path, Map<String, Object> value) throws IOException {
        MAPPER.writerWithDefaultPrettyPrinter().writeValue(path.toFile(), value);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> mapAt(Map<String, Object> root, String key) {
        Object value = root.get(key);
        if (value instanceof Map<?, ?> map) {
            return (Map<String, Object>) map;
        }
        return new LinkedHashMap<>();
    }
}
