/*
 * Boolean checks for prompt answers: non-blank text, a rough email shape, and npm package names,
 * scoped or not; each returns false on null instead of throwing.
 */
package in.quickstart.cli.util;

import java.util.regex.Pattern;

public final class Validation {
    /**
     * Needs a dot after the "@" with text on both sides, so "jane@example" fails.
     */
    private static final Pattern EMAIL = Pattern.compile("[^\\s@]+@[^\\s@]+\\.[^\\s@]+");
    // npm's rules: lower case, URL-safe, no leading "." or "_", optionally "@scope/name".
    private static final Pattern PACKAGE_NAME = Pattern.compile("(@[a-z0-9~-][a-z0-9._~-]*/)?[a-z0-9~-][a-z0-9._~-]*");
    private static final int MAX_PACKAGE_NAME_LENGTH = 214;

    private Validation() {
    }

    public static boolean nonempty(String value) {
        return value != null && !value.isBlank();
    }

    public static boolean looksLikeEmail(String value) {
        return value != null && EMAIL.matcher(value).matches();
    }

    public static boolean validPackageName(String value) {
        return value != null && value.length() <= MAX_PACKAGE_NAME_LENGTH && PACKAGE_NAME.matcher(value).matches();
    }

    public static boolean validScopedName(String value) {
        // The pattern allows "@" only at the start of a scope prefix, so a leading "@" here means
        // the name has one.
        return validPackageName(value) && value.startsWith("@");
    }
}
