/*
 * Runs the CLI's main class in a child JVM for end-to-end tests and prepares what that child sees:
 * a home folder with npm and git settings, an optional saved profile, and executable shell scripts
 * that log their arguments. run returns the exit code and captured output; home comes first, since
 * run points both HOME and user.home at it and the other helpers write into it.
 */
package in.quickstart.cli;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts quick through QuickstartCli.main in its own JVM, as bin/quick does, with its own HOME and,
 * where given, a folder of stand-in commands first on the PATH.
 */
final class QuickRun {
    final int exitCode;
    final String stdout;
    final String stderr;

    private QuickRun(int exitCode, String stdout, String stderr) {
        this.exitCode = exitCode;
        this.stdout = stdout;
        this.stderr = stderr;
    }

    static QuickRun run(Path workDir, Path home, Path binFirst, String stdin, String... args) throws IOException, InterruptedException {
        // Reuses the test JVM's java binary and classpath, so the child loads the same built
        // classes; user.home is set as well as HOME because Java reads its home from that
        // property.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), QuickstartCli.class.getName()));
        command.addAll(List.of(args));
        // Fixed file names in workDir mean each run there overwrites the previous run's captured
        // output.
        File out = workDir.resolve("out.txt").toFile();
        File err = workDir.resolve("err.txt").toFile();
        ProcessBuilder builder = new ProcessBuilder(command).directory(workDir.toFile()).redirectOutput(out).redirectError(err);
        builder.environment().put("HOME", home.toString());
        if (binFirst != null) {
            // merge prepends binFirst to the existing PATH, so scripts there shadow real commands
            // of the same name; with no PATH set it becomes binFirst alone.
            builder.environment().merge("PATH", binFirst.toString(), (path, first) -> first + ":" + path);
        }
        Process process = builder.start();
        process.getOutputStream().write(stdin.getBytes());
        // Closing stdin gives the child end of input once the given answers run out, instead of
        // leaving a further read waiting.
        process.getOutputStream().close();
        if (!process.waitFor(5, TimeUnit.MINUTES)) {
            process.destroyForcibly();
        }
        // After a timeout the forced kill is awaited here too, so the exit code is that of the
        // killed process.
        return new QuickRun(process.waitFor(), Files.readString(out.toPath()), Files.readString(err.toPath()));
    }

    // quick's registry line, so no npm login runs, and a git identity.
    static Path home(Path root) throws IOException {
        Path home = Files.createDirectories(root.resolve("home"));
        Files.writeString(home.resolve(".npmrc"), "@quickstart:registry=https://nexus.packages.example/repository/quick/\nfetch-retries=0\n");
        Files.writeString(home.resolve(".gitconfig"), "[user]\n\tname = Jane Doe\n\temail = jane@example.com\n");
        return home;
    }

    static void defaultProfile(Path home) throws IOException {
        Path config = Files.createDirectories(home.resolve(".quickstart")).resolve("config.json");
        Files.writeString(config, "{\"ci\": {\"name\": \"ci\", \"companyName\": \"Acme\", \"authorName\": \"Jane Doe\","
            + " \"authorEmail\": \"jane@example.com\", \"scoped\": false, \"isDefault\": true}}");
    }

    // A command that logs its arguments, then runs the body.
    static void standIn(Path bin, String name, Path log, String body) throws IOException {
        Path script = Files.createDirectories(bin).resolve(name);
        // "$*" joins all arguments with spaces, so each call appends one line to the log before
        // the body runs.
        Files.writeString(script, "#!/bin/sh\necho \"$*\" >> '" + log + "'\n" + body + "\n");
        script.toFile().setExecutable(true);
    }
}
