/*
 * Wraps text in terminal escape codes for colour or dimming, closing each with the shared reset so
 * the style ends with the text; greenInput and reset are the unpaired halves, used around what the
 * user types.
 */
package in.quickstart.cli.util;

public final class Ansi {
    private static final String RESET = "\u001B[0m";

    private Ansi() {
    }

    public static String dim(String text) {
        return wrap("\u001B[2m", text);
    }

    public static String yellow(String text) {
        return wrap("\u001B[33m", text);
    }

    public static String cyan(String text) {
        return wrap("\u001B[36m", text);
    }

    public static String green(String text) {
        return wrap("\u001B[32m", text);
    }

    public static String red(String text) {
        return wrap("\u001B[31m", text);
    }

    // No reset: what the user types next shows in green.
    public static String greenInput() {
        return "\u001B[32m";
    }

    public static String reset() {
        return RESET;
    }

    /**
     * A null text is joined in as the word "null".
     */
    private static String wrap(String code, String text) {
        return code + text + RESET;
    }
}
