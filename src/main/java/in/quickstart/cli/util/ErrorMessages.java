/*
 * Turns an exception into text for end users. The exception's own message is passed through only
 * when it is present and matches neither a file-path pattern nor a list of internal markers. In
 * every other case, including a null exception, a fixed generic sentence is returned.
 */
package in.quickstart.cli.util;

public final class ErrorMessages {
    private static final String GENERIC_ERROR = "Something went wrong. Please try again.";

    private ErrorMessages() {
    }

    public static String userFacing(Throwable exception) {
        String message = exception == null ? null : exception.getMessage();
        if (message == null || message.isBlank()
                || containsPath(message)
                || containsImplementationDetail(message)) {
            return GENERIC_ERROR;
        }
        // Reached only for messages that passed both checks; any line that starts with "at" is
        // still removed.
        return removeStackTraceLines(message).trim();
    }

    /**
     * (?s) lets the match span newlines, so a path on any line counts; for example, "read /tmp/x
     * failed" yields the generic message.
     */
    private static boolean containsPath(String message) {
        return message.matches("(?s).*(/[A-Za-z0-9._@%+=:,~\\-]+)+.*")
                || message.matches("(?s).*[A-Za-z]:\\\\[^\\s]+.*")
                || message.contains("node_modules")
                || message.contains("src/main/");
    }

    /**
     * Plain case-sensitive substring checks; "NullPointerException", for instance, is caught by
     * "Exception".
     */
    private static boolean containsImplementationDetail(String message) {
        return message.contains("in.quickstart.")
                || message.contains("com.fasterxml.")
                || message.contains("io.pebbletemplates.")
                || message.contains(".java")
                || message.contains("Exception")
                || message.contains("Cannot invoke")
                || message.contains("because \"")
                || message.contains("Missing resource")
                || message.contains("template resource")
                || message.contains("ENOENT")
                || message.contains("Source:")
                || message.contains(" at ");
    }

    private static String removeStackTraceLines(String message) {
        return message.replaceAll("(?m)^\\s*at\\s+.*$", "");
    }
}
