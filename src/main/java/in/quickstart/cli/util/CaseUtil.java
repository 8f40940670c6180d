/*
 * Converts any value into kebab, camel, Pascal or start case by first splitting its text into
 * words, then rejoining them with a per-style separator and capitalisation.
 */
package in.quickstart.cli.util;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public final class CaseUtil {
    private CaseUtil() {
    }

    public static String kebabCase(Object value) {
        return words(value).stream().map(String::toLowerCase).collect(Collectors.joining("-"));
    }

    public static String camelCase(Object value) {
        String pascal = pascalCase(value);
        // The empty check keeps substring from failing when the input has no words, such as null
        // or "--".
        return pascal.isEmpty() ? pascal : pascal.substring(0, 1).toLowerCase() + pascal.substring(1);
    }

    public static String pascalCase(Object value) {
        return words(value).stream().map(word -> capitalize(word.toLowerCase())).collect(Collectors.joining());
    }

    /**
     * Unlike pascalCase, the rest of each word keeps its case, so "HTTP server" becomes "HTTP
     * Server".
     */
    public static String startCase(Object value) {
        return words(value).stream().map(CaseUtil::capitalize).collect(Collectors.joining(" "));
    }

    // "My Shop", "my_shop" and "myShop" all give "my" and "shop".
    private static List<String> words(Object value) {
        String text = value == null ? "" : String.valueOf(value);
        // Only a lower-case letter or digit before a capital starts a new word, so runs of
        // capitals stay together: "HTTPServer" is one word.
        String spaced = text.replaceAll("([\\p{Ll}\\p{N}])(\\p{Lu})", "$1 $2");
        return Arrays.stream(spaced.split("[^\\p{L}\\p{N}]+")).filter(word -> !word.isEmpty()).toList();
    }

    private static String capitalize(String word) {
        return word.substring(0, 1).toUpperCase() + word.substring(1);
    }
}
