/*
 * Runs external commands as child processes in three ways: discarding their output, sharing the
 * user's terminal, or capturing standard output as a string. Every path builds the process the
 * same way. The command is normalized for Windows, and a non-null working directory is applied.
 * The process is launched through start, which turns launch failures into an install hint. It then
 * waits and turns a nonzero exit into an IOException named after the tool. Only capture reads the
 * child's streams, draining stderr on a separate thread and adding a sanitized copy of it to the
 * failure message.
 */
package in.quickstart.cli.util;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class CommandRunner {
    /**
     * A null cwd leaves the child in the JVM's current directory; success means exit code 0 and
     * nothing else.
     */
    public void run(Path cwd, String... command) throws IOException, InterruptedException {
        ProcessBuilder builder = new ProcessBuilder(normalizeCommand(command));
        if (cwd != null) {
            builder.directory(cwd.toFile());
        }
        // With both streams discarded there is no pipe for the child to fill, so it cannot stall
        // waiting for a reader, but a failure can only report the exit code.
        builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        builder.redirectError(ProcessBuilder.Redirect.DISCARD);
        // The original command array is passed rather than the normalized one, so messages say
        // npm, not npm.cmd.
        Process process = start(builder, command);
        int exitCode = process.waitFor();
        if (exitCode != 0) {
            throw new IOException(commandLabel(command) + " failed with exit code " + exitCode + ".");
        }
    }

    public void runInteractive(Path cwd, String... command) throws IOException, InterruptedException {
        ProcessBuilder builder = new ProcessBuilder(normalizeCommand(command));
        if (cwd != null) {
            builder.directory(cwd.toFile());
        }
        // Inheriting stdin, stdout and stderr lets the child talk to the user directly, for
        // example to ask its own questions.
        builder.inheritIO();
        Process process = start(builder, command);
        int exitCode = process.waitFor();
        if (exitCode != 0) {
            throw new IOException(commandLabel(command) + " failed with exit code " + exitCode + ".");
        }
    }

    public String capture(Path cwd, String... command) throws IOException, InterruptedException {
        ProcessBuilder builder = new ProcessBuilder(normalizeCommand(command));
        if (cwd != null) {
            builder.directory(cwd.toFile());
        }
        Process process = start(builder, command);
        // Stderr is read on a common-pool thread while this thread reads stdout; reading one
        // stream fully before the other could hang if the child fills the unread pipe.
        CompletableFuture<List<String>> errors = CompletableFuture.supplyAsync(() -> process.errorReader().lines().toList());
        // Decoded with the platform default charset and trimmed, so a trailing newline is not part
        // of the result.
        String stdout = new String(process.getInputStream().readAllBytes()).trim();
        String stderr = String.join("\n", errors.join()).trim();
        // waitFor runs only after both streams have reached end of input.
        int exitCode = process.waitFor();
        if (exitCode != 0) {
            // For example, stderr "Error: cannot open /tmp/app/x.js" becomes the detail " Error:
            // cannot open <path>".
            String details = stderr.isBlank() ? "" : " " + sanitize(stderr);
            throw new IOException(commandLabel(command) + " failed with exit code " + exitCode + "." + details);
        }
        return stdout;
    }

    private Process start(ProcessBuilder builder, String[] command) throws IOException {
        try {
            return builder.start();
        } catch (IOException exception) {
            String executable = command.length == 0 ? "command" : command[0];
            throw new IOException("Unable to start `" + executable + "`. Make sure " + toolName(executable) + " is installed and available on your PATH.", exception);
        }
    }

    /**
     * Known executables get a display name; any other is quoted, so "mvn" becomes "`mvn`".
     */
    private String toolName(String executable) {
        return switch (executable) {
            case "java" -> "Java";
            case "node" -> "Node.js";
            case "npm", "npx" -> "npm";
            case "git" -> "Git";
            default -> "`" + executable + "`";
        };
    }

    /**
     * For example, ["npx", "create"] is labelled "npm command".
     */
    private String commandLabel(String[] command) {
        String executable = command.length == 0 ? "command" : command[0];
        return toolName(executable) + " command";
    }

    // Strips stack frames and replaces Unix and Windows file paths with a placeholder.
    private String sanitize(String message) {
        // Frame lines go first: the leading \s+ also eats the newline before each "at ..." line.
        // Unix-style paths are then replaced, followed by drive-letter paths that run up to the
        // next whitespace.
        return message
                .replaceAll("(?m)\\s+at\\s+.*$", "")
                .replaceAll("(/[A-Za-z0-9._@%+=:,~\\-]+)+", "<path>")
                .replaceAll("[A-Za-z]:\\\\[^\\s]+", "<path>")
                .trim();
    }

    // On Windows, npm and npx are launched through their .cmd wrappers.
    private String[] normalizeCommand(String[] command) {
        // An unchanged command is returned as is; otherwise a copy is edited, so the caller's
        // array keeps the plain name for messages.
        if (command.length == 0 || !isWindows()) {
            return command;
        }
        String[] normalized = Arrays.copyOf(command, command.length);
        normalized[0] = switch (normalized[0]) {
            case "npm" -> "npm.cmd";
            case "npx" -> "npx.cmd";
            default -> normalized[0];
        };
        return normalized;
    }

    private boolean isWindows() {
        // A missing os.name property falls back to the empty string and is treated as not Windows.
        return System.getProperty("os.name", "").toLowerCase().contains("win");
    }
}
