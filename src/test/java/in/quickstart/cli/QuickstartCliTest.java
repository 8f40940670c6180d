package in.quickstart.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import in.quickstart.cli.util.JsonUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QuickstartCliTest {
    /**
     * An absolute file: spec, so it resolves wherever the project folder is.
     */
    private static final String APP_TEMPLATE = "file:" + Path.of("stubs/templates/quickstart-template-app-sql").toAbsolutePath();

    @TempDir
    Path root;

    @Test
    void bareQuickPrintsUsage() throws Exception {
        // Empty stdin: no prompt can get an answer.
        QuickRun run = QuickRun.run(root, QuickRun.home(root), null, "");
        assertEquals(0, run.exitCode);
        assertTrue(run.stdout.contains("Usage:"), run.stdout);
        assertTrue(run.stdout.contains("new") && run.stdout.contains("update"), run.stdout);
    }

    @Test
    void newAppCreatesProfileThenReusesIt() throws Exception {
        Path home = QuickRun.home(root);
        // Create a profile "work", scoped, set as default; then the package name, the module,
        // the query layer (knex) and seed data.
        String answers = "1\nwork\nAcme Corp\n\n\n\n\ns3cret\nshop\n5432\npostgres\ny\n\n\nOrders\n2\ny\n";
        QuickRun run = QuickRun.run(root, home, null, answers, "new", "app", "my-shop", "--template", APP_TEMPLATE);
        assertEquals(0, run.exitCode, run.stdout + run.stderr);
        assertTrue(run.stdout.contains("You're all set!"), run.stdout);

        Path project = root.resolve("my-shop");
        Map<String, Object> manifest = JsonUtil.readMap(project.resolve("package.json"));
        // The scoped profile turns company "Acme Corp" into the scope "@acme-corp".
        assertEquals("@acme-corp/my-shop", manifest.get("name"));
        assertEquals("Jane Doe <jane@example.com>", manifest.get("author"));
        assertEquals("node --env-file=.env index.js", JsonUtil.mapAt(manifest, "scripts").get("start"));
        assertTrue(JsonUtil.mapAt(manifest, "dependencies").containsKey("picocolors"));
        assertFalse(manifest.containsKey("devDependencies"), "the template is removed");
        String database = Files.readString(project.resolve("config/database.js"));
        assertTrue(database.contains("'postgres'") && database.contains("'s3cret'") && database.contains("'5432'"), database);
        assertTrue(Files.readString(project.resolve("src/Orders/index.js")).contains("'OrdersService'"));
        String index = Files.readString(project.resolve("index.js"));
        assertTrue(index.contains("for Acme Corp") && index.contains("query layer: knex, seed data: true"), index);
        // Exact content, so no extra variables may be written.
        assertEquals("DATABASE_URL=postgres://root@localhost:5432/shop\nDB_PASSWORD=s3cret\n", Files.readString(project.resolve(".env")));
        assertEquals("node_modules\n", Files.readString(project.resolve(".gitignore")));
        Process git = new ProcessBuilder("git", "-C", project.toString(), "rev-list", "--count", "HEAD").start();
        // Exactly one commit in the new repository.
        assertEquals("1", new String(git.getInputStream().readAllBytes()).trim());
        String saved = Files.readString(home.resolve(".quickstart/config.json"));
        // Matches the pretty-printed form, with spaces around the colon.
        assertTrue(saved.contains("\"work\"") && saved.contains("\"isDefault\" : true"), saved);

        // Second run: the name and password come from flags, the four newlines take defaults, and
        // no profile prompt may appear because "work" is now the default.
        QuickRun again = QuickRun.run(root, home, null, "\n\n\n\n", "new", "app", "my-api", "-n", "shop-api", "--db-user-password", "pw", "--template", APP_TEMPLATE);
        assertEquals(0, again.exitCode, again.stdout + again.stderr);
        assertFalse(again.stdout.contains("Select env") || again.stdout.contains("Name your environment"), again.stdout);
        assertEquals("@acme-corp/shop-api", JsonUtil.readMap(root.resolve("my-api/package.json")).get("name"));
    }

    @Test
    void updateReinstallsTheCliWithNpm() throws Exception {
        Path home = QuickRun.home(root);
        Path log = root.resolve("npm.log");
        QuickRun.standIn(root.resolve("ok"), "npm", log, "exit 0");
        QuickRun run = QuickRun.run(root, home, root.resolve("ok"), "", "update");
        assertEquals(0, run.exitCode, run.stderr);
        // Exactly one npm call, with these arguments.
        assertEquals(List.of("i -g @quickstart/cli@latest"), Files.readAllLines(log));

        QuickRun.standIn(root.resolve("failing"), "npm", log, "exit 1");
        QuickRun failed = QuickRun.run(root, home, root.resolve("failing"), "", "update");
        // A failing npm gives exit code 1 and an "Error: " message on stderr.
        assertEquals(1, failed.exitCode);
        assertTrue(failed.stderr.startsWith("Error: "), failed.stderr);
    }

    @Test
    void newRefusesTooOldNode() throws Exception {
        Path bin = root.resolve("bin");
        // A version just below the minimum; the check must run before any folder is made.
        QuickRun.standIn(bin, "node", root.resolve("node.log"), "echo v20.19.9");
        QuickRun run = QuickRun.run(root, QuickRun.home(root), bin, "", "new", "app", "my-app", "--template", "sql");
        assertEquals(1, run.exitCode);
        assertTrue(run.stderr.contains("Node.js 20.20.0 or newer is required. Found 20.19.9."), run.stderr);
        assertFalse(Files.exists(root.resolve("my-app")));
    }

    @Test
    void newWithUnknownTemplateRemovesTheFolder() throws Exception {
        Path home = QuickRun.home(root);
        QuickRun.defaultProfile(home);
        // The template path does not exist.
        QuickRun run = QuickRun.run(root, home, null, "\n", "new", "app", "my-app", "--template", "file:" + root.resolve("none"));
        assertEquals(1, run.exitCode);
        assertTrue(run.stderr.contains("Template not found"), run.stderr);
        // The folder made for the project must be removed after the failure.
        assertFalse(Files.exists(root.resolve("my-app")));
    }

    @Test
    void newRefusesAnExistingFolder() throws Exception {
        Path home = QuickRun.home(root);
        QuickRun.defaultProfile(home);
        // A folder with user content that must survive unchanged.
        Path kept = Files.writeString(Files.createDirectories(root.resolve("my-app")).resolve("notes.txt"), "mine");
        QuickRun run = QuickRun.run(root, home, null, "", "new", "app", "my-app", "--template", "sql");
        assertEquals(1, run.exitCode);
        assertTrue(run.stderr.contains("Project \"my-app\" already exists"), run.stderr);
        assertEquals("mine", Files.readString(kept));
    }

    @Test
    void newSetsUpTheRegistryWhenNpmrcLacksIt() throws Exception {
        Path home = QuickRun.home(root);
        QuickRun.defaultProfile(home);
        // Without .npmrc the quick registry line is missing.
        Files.delete(home.resolve(".npmrc"));
        Path log = root.resolve("npm.log");
        // Answers "-v" with a version and succeeds on every other call.
        QuickRun.standIn(root.resolve("bin"), "npm", log, "[ \"$1\" = -v ] && echo 10.8.2; exit 0");
        QuickRun.run(root, home, root.resolve("bin"), "", "new", "app", "my-app", "--template", "sql");
        // Order matters: public registry first, then login against quick's registry, then the
        // scope mapping.
        List<String> calls = Files.readAllLines(log).stream().filter(line -> line.startsWith("config set") || line.startsWith("login")).toList();
        assertEquals(List.of(
            "config set registry https://registry.npmjs.org",
            "login --registry https://nexus.packages.example/repository/quick/",
            "config set @quickstart:registry https://nexus.packages.example/repository/quick/"), calls);
    }
}
