/*
 * Scaffolds a new project folder from an npm template package. call() checks the local Java, Git,
 * Node.js and npm tools and settles the type, name, template and environment profile. It then runs
 * each stage through runStep, so every stage prints a title and reports failures the same way. A
 * single context map feeds template rendering, the package.json merge and the template's own task.
 * That map starts from a saved or newly entered profile plus command-line options and is extended
 * by template questions and hooks. The template is installed as a dev dependency, found again
 * through package.json, used, then uninstalled before the first git commit; any failure after the
 * folder exists deletes the folder.
 */
package in.quickstart.cli.command;

import in.quickstart.cli.config.EnvProfile;
import in.quickstart.cli.config.EnvProfileStore;
import in.quickstart.cli.template.TemplateConfigBridge;
import in.quickstart.cli.template.TemplateSpecifier;
import in.quickstart.cli.template.TemplateTreeRenderer;
import in.quickstart.cli.util.CaseUtil;
import in.quickstart.cli.util.CommandRunner;
import in.quickstart.cli.util.ErrorMessages;
import in.quickstart.cli.util.JsonUtil;
import in.quickstart.cli.util.MapUtil;
import in.quickstart.cli.util.Prompt;
import in.quickstart.cli.util.Validation;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

/**
 * Picocli command for "new". Picocli fills the annotated fields from the command line before
 * call() runs; several of them (type, name, env, template) are then overwritten by prompts or
 * defaults during the run.
 */
@Command(
    name = "new",
    description = "Create a sub app or deployment app",
    mixinStandardHelpOptions = true,
    synopsisHeading = "%nUsage:%n  ",
    descriptionHeading = "%nDescription:%n  ",
    parameterListHeading = "%nArguments:%n",
    optionListHeading = "%nOptions:%n",
    footerHeading = "%nExamples:%n",
    footer = {
        "  quick new app my-app --template sql",
        "  quick new deployment my-deployment --template sql",
        "  quick new my-app -t sql",
        "  quick new app my-app --new-env"
    },
    usageHelpAutoWidth = true)
public class NewCommand implements Callable<Integer> {
    // Set as the default npm registry just before logging in to the scoped registry, when that
    // scope is not yet configured.
    private static final String NPM_PUBLIC_REGISTRY = "https://registry.npmjs.org";
    // Key of the scoped registry entry that hasQuickstartRegistry looks for in the npm user config
    // file.
    private static final String QUICKSTART_REGISTRY_KEY = "@quickstart:registry";
    private static final String QUICKSTART_REGISTRY = "https://nexus.packages.example/repository/quick/";
    // Lower bounds checked by versionGte against the trimmed output of "node -v" and "npm -v".
    private static final String MIN_NODE_VERSION = "20.20.0";
    private static final String MIN_NPM_VERSION = "10.8.2";

    // First positional argument; when it is given alone, resolveScaffoldArguments treats it as the
    // name instead (for example "quick new my-app").
    @Parameters(index = "0", arity = "0..1", paramLabel = "TYPE", description = "What to create: app or deployment. Defaults to app when omitted.")
    private String type;

    @Parameters(index = "1", arity = "0..1", paramLabel = "NAME", description = "Name of the app or deployment folder to create.")
    private String name;

    // Name of a saved profile; an unknown name leads to the profile selection prompt rather than
    // an error.
    @Option(names = "--env", paramLabel = "ENV", description = "Use a saved environment profile.")
    private String env;

    // Sets env to the "__new__" sentinel when --env is not given, so buildContext asks for a
    // profile and saves it.
    @Option(names = {"-e", "--new-env"}, description = "Create and use a new environment profile.")
    private boolean newEnv;

    @Option(names = "--author-name", paramLabel = "NAME", description = "Author name for generated project metadata.")
    private String authorName;

    @Option(names = "--author-email", paramLabel = "EMAIL", description = "Author email for generated project metadata.")
    private String authorEmail;

    @Option(names = "--company-name", paramLabel = "NAME", description = "Company name used for generated metadata and scoped packages.")
    private String companyName;

    @Option(names = "--db-host", paramLabel = "HOST", description = "Database host.")
    private String dbHost;

    @Option(names = "--db-user", paramLabel = "USER", description = "Database user.")
    private String dbUser;

    @Option(names = "--db-user-password", paramLabel = "PASSWORD", description = "Database user password.")
    private String dbUserPassword;

    @Option(names = "--db-name", paramLabel = "NAME", description = "Database name.")
    private String dbName;

    @Option(names = "--db-port", paramLabel = "PORT", description = "Database port.")
    private String dbPort;

    @Option(names = "--dialect", paramLabel = "DIALECT", description = "Default database dialect.")
    private String dialect;

    @Option(names = {"-n", "--package-name"}, paramLabel = "PACKAGE", description = "Package name for the generated project.")
    private String packageName;

    @Option(names = {"-t", "--template"}, paramLabel = "TEMPLATE", description = "Template name to install, for example sql.")
    private String template;

    // Helpers built once per command instance and shared by all the steps below.
    private final Prompt prompt = new Prompt();
    private final EnvProfileStore profileStore = new EnvProfileStore();
    private final CommandRunner commands = new CommandRunner();
    private final TemplateTreeRenderer templates = new TemplateTreeRenderer();
    private final TemplateConfigBridge templateConfig = new TemplateConfigBridge();

    @Override
    public Integer call() {
        // Order matters: tools and the registry are checked before any prompt, and the folder is
        // created only after the context is complete.
        try {
            assertMinimumToolchain();
            reportUpdateIfBehind();
            resolveScaffoldArguments();
            if (template == null || template.isBlank()) {
                template = prompt.ask("Enter template name", "sql", Validation::nonempty);
            }
            Map<String, Object> context = buildContext();
            // The folder name comes from the kebab-cased name, not the raw input, and is resolved
            // against the current working directory.
            String projectFolder = CaseUtil.kebabCase(name);
            Path projectDir = Path.of(projectFolder).toAbsolutePath().normalize();
            // Created outside the inner try, so an already existing folder makes this throw before
            // the cleanup block is armed and is never deleted.
            createProjectDirectory(projectDir, projectFolder);

            // Cleared only on the last line of the inner try; any exception or early exit before
            // it leaves the flag false, so the finally block removes the half-built folder.
            boolean success = false;
            try {
                // The package name from the option, when given, is offered as the default instead
                // of the folder name.
                String rawPackageName = prompt.ask("Enter package name", String.valueOf(context.getOrDefault("packageName", projectFolder)), Validation::validPackageName);
                // The answer replaces the packageName put in by buildContext. The scoped id is
                // composed from values already in the context.
                context.put("packageName", TemplateSpecifier.composeScopedPackageId(context, rawPackageName));
                // "npm init -y" writes the package.json that findInstalledTemplate and
                // applyPackageJson read back later.
                runStep("Initializing git", () -> commands.run(projectDir, "git", "init"));
                runStep("Initializing npm", () -> commands.run(projectDir, "npm", "init", "-y"));

                // The template package is installed as a dev dependency; findInstalledTemplate
                // then takes the first devDependencies key of package.json as the template.
                String installSpec = TemplateSpecifier.resolve(context, projectDir, type == null ? "app" : type, template);
                installTemplate(projectDir, installSpec);
                Path installedTemplate = findInstalledTemplate(projectDir);
                context = applyTemplateConfig(installedTemplate, context);
                // context is reassigned above, so it cannot be captured by a lambda; this copy is
                // effectively final for the template task step.
                Map<String, Object> scaffoldContext = context;
                renderTemplates(projectDir, installedTemplate, scaffoldContext);
                Map<String, Object> manifest = applyPackageJson(projectDir, installedTemplate, scaffoldContext);
                installDependencies(projectDir, manifest);
                runStep("Running template task", () -> templateConfig.runTask(installedTemplate, scaffoldContext, projectDir));

                // Rebuilds the npm package name from the install path: node_modules/@scope/tpl
                // gives "@scope/tpl", node_modules/tpl gives "tpl".
                String installedTemplatePkg = installedTemplate.getFileName().toString();
                if (installedTemplate.getParent().getFileName().toString().startsWith("@")) {
                    installedTemplatePkg = installedTemplate.getParent().getFileName() + "/" + installedTemplatePkg;
                }
                String templatePackageName = installedTemplatePkg;
                // Runs after the template's task, so the task can still use the package; the
                // commit below then records the project without it.
                runStep("Removing template", () -> commands.run(projectDir, "npm", "uninstall", templatePackageName));
                runStep("Adding files to git", () -> commands.run(projectDir, "git", "add", "."));
                runStep("Committing", () -> commands.run(projectDir, "git", "commit", "-m", "chore: initial commit"));

                System.out.println("You're all set!");
                System.out.println("Run 'npm start' to start your project");
                success = true;
                return 0;
            } finally {
                if (!success) {
                    deleteDirectory(projectDir);
                }
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            System.err.println("Error: Operation interrupted. Please run the command again.");
            return 1;
        } catch (Exception exception) {
            // Covers every other failure, including the IllegalStateException from the version
            // checks, and turns it into a short message with exit code 1.
            System.err.println("Error: " + ErrorMessages.userFacing(exception));
            return 1;
        }
    }

    // Fills in type and name. With no type, both are asked for. With a type but no name, the
    // single positional is taken as the name: "quick new my-app" ends with name "my-app" and type
    // "app".
    private void resolveScaffoldArguments() {
        if (type == null || type.isBlank()) {
            type = prompt.select("What do you want to create?", List.of("app", "deployment"), "app");
            name = prompt.ask("Please name your app", null, Validation::nonempty);
        }
        if (name == null || name.isBlank()) {
            name = type;
            type = "app";
        }
    }

    // Builds the context map from an environment profile, then layers the command-line options
    // over it through MapUtil.putIfPresent. "__new__" and "__manual__" are sentinels for entering
    // a profile by hand, with and without saving it.
    private Map<String, Object> buildContext() throws IOException, InterruptedException {
        Map<String, EnvProfile> profiles = profileStore.load();
        Optional<EnvProfile> defaultProfile = profileStore.defaultProfile();

        // -e wins over the default profile; both apply only when --env was not given.
        if ((newEnv || defaultProfile.isPresent()) && (env == null || env.isBlank())) {
            env = newEnv ? "__new__" : defaultProfile.get().name;
        }

        // Prompt again when env is blank or names no saved profile. The two sentinel values, set by
        // -e or a choice below, pass through unchanged.
        if (env == null || env.isBlank() || (!profiles.containsKey(env) && !env.equals("__new__") && !env.equals("__manual__"))) {
            // The saved profile names come first, followed by the two entries that map to the
            // sentinels in the switch below.
            List<String> choices = new ArrayList<>(profiles.keySet());
            choices.add("+ Create");
            choices.add("Manual Setup");
            String selected = prompt.select("Select env", choices, defaultProfile.map(p -> p.name).orElse(null));
            env = switch (selected) {
                case "+ Create" -> "__new__";
                case "Manual Setup" -> "__manual__";
                default -> selected;
            };
        }

        EnvProfile profile = switch (env) {
            case "__new__" -> collectEnvProfile(true);
            case "__manual__" -> collectEnvProfile(false);
            // Looks up the chosen saved profile, falling back to the default profile and then to
            // an empty one.
            default -> profiles.getOrDefault(env, defaultProfile.orElse(new EnvProfile()));
        };

        Map<String, Object> context = profileToMap(profile);
        MapUtil.putIfPresent(context, "authorName", authorName);
        MapUtil.putIfPresent(context, "authorEmail", authorEmail);
        MapUtil.putIfPresent(context, "companyName", companyName);
        MapUtil.putIfPresent(context, "dbHost", dbHost);
        MapUtil.putIfPresent(context, "dbUser", dbUser);
        MapUtil.putIfPresent(context, "dbUserPassword", dbUserPassword);
        MapUtil.putIfPresent(context, "dbName", dbName);
        MapUtil.putIfPresent(context, "dbPort", dbPort);
        MapUtil.putIfPresent(context, "dialect", dialect);
        // The package name from the option is kebab-cased. call() offers it as the default of the
        // package name prompt.
        if (packageName != null) {
            context.put("packageName", CaseUtil.kebabCase(packageName));
        }
        return context;
    }

    // Asks for every profile field. The defaults come from the saved profile with the entered
    // name, or else from the default profile. Git's user.name and user.email fill the author
    // defaults when the profile has none. Only when canSave is true is the profile written to the
    // store; manual setup uses it for this run only.
    private EnvProfile collectEnvProfile(boolean canSave) throws IOException, InterruptedException {
        EnvProfile existingDefault = profileStore.defaultProfile().orElse(new EnvProfile());
        EnvProfile profile = new EnvProfile();
        profile.name = prompt.ask("Name your environment", existingDefault.name, Validation::nonempty);
        // Looked up after the name prompt, so typing the name of an existing profile offers that
        // profile's values as defaults.
        EnvProfile namedProfile = profileStore.byName(profile.name).orElse(existingDefault);
        Map<String, String> gitIdentity = readGitIdentity();
        profile.companyName = prompt.ask("Enter Company Name", namedProfile.companyName, Validation::nonempty);
        profile.authorName = prompt.ask("Enter Author Name", firstNonBlank(namedProfile.authorName, gitIdentity.get("name")), Validation::nonempty);
        profile.authorEmail = prompt.ask("Enter Author Email", firstNonBlank(namedProfile.authorEmail, gitIdentity.get("email")), Validation::looksLikeEmail);
        profile.dbHost = prompt.ask("Enter DB Host", firstNonBlank(namedProfile.dbHost, "localhost"), null);
        profile.dbUser = prompt.ask("Enter DB User", firstNonBlank(namedProfile.dbUser, "root"), null);
        profile.dbUserPassword = prompt.ask("Enter DB User Password", namedProfile.dbUserPassword, null);
        profile.dbName = prompt.ask("Enter Database Name", namedProfile.dbName, null);
        profile.dbPort = prompt.ask("Enter Database Port", namedProfile.dbPort, null);
        profile.dialect = prompt.ask("Enter Default Dialect", namedProfile.dialect, null);
        profile.scoped = prompt.confirm("Should package name be scoped", namedProfile.scoped);
        // Always offered with yes as the default, whatever the earlier profile held.
        profile.isDefault = prompt.confirm("Set as default?", true);
        if (canSave) {
            profileStore.save(profile.name, profile);
        }
        return profile;
    }

    // The bundled base tree is rendered first and the template's "template" folder second, both
    // into the project root with the same context.
    private void renderTemplates(Path projectDir, Path installedTemplate, Map<String, Object> context) throws IOException, InterruptedException {
        runStep("Rendering base template", () -> templates.renderResourceTree("base-template", projectDir, context));
        Path templateDir = installedTemplate.resolve("template");
        runStep("Rendering selected template", () -> templates.renderDirectory(templateDir, projectDir, context));
    }

    // Does nothing when the template has no config. Otherwise each named question is asked and its
    // answer stored in the context under that name; questions with a missing or blank name are
    // skipped. The map returned by the template's modifyConfig then becomes the context for all
    // later steps.
    private Map<String, Object> applyTemplateConfig(Path installedTemplate, Map<String, Object> context) throws IOException, InterruptedException {
        if (!templateConfig.exists(installedTemplate)) {
            return context;
        }
        for (Map<String, Object> question : templateConfig.readQuestions(installedTemplate)) {
            Object nameValue = question.get("name");
            if (nameValue == null || String.valueOf(nameValue).isBlank()) {
                continue;
            }
            context.put(String.valueOf(nameValue), askTemplateQuestion(question));
        }
        return templateConfig.modifyConfig(installedTemplate, context);
    }

    // Any I/O failure of the install, such as npm exiting with an error for an unknown package, is
    // reported as a missing template, with the cause kept.
    private void installTemplate(Path projectDir, String installSpec) throws IOException, InterruptedException {
        try {
            runStep("Installing template", () -> commands.run(projectDir, "npm", "i", "-D", installSpec));
        } catch (IOException exception) {
            throw new IOException("Template not found. Please check the template name and try again.", exception);
        }
    }

    // Maps one template question to a prompt by its type. "confirm" asks yes or no and uses the
    // default only if it is a Boolean. "list" and "rawlist" with a non-empty choices list offer a
    // selection. Every other type, and a list without choices, falls back to free text with the
    // default turned into a string, e.g. 5 becomes "5".
    private Object askTemplateQuestion(Map<String, Object> question) {
        String name = String.valueOf(question.get("name"));
        String message = String.valueOf(question.getOrDefault("message", name));
        String type = String.valueOf(question.getOrDefault("type", "input"));
        Object defaultValue = question.get("default");
        if ("confirm".equals(type)) {
            return prompt.confirm(message, defaultValue instanceof Boolean value ? value : null);
        }
        if ("list".equals(type) || "rawlist".equals(type)) {
            Object rawChoices = question.get("choices");
            if (rawChoices instanceof List<?> list && !list.isEmpty()) {
                List<String> choices = list.stream().map(choice -> {
                    // A choice given as a map is shown by its "value" entry; a plain choice, or a
                    // map without a value, is shown as String.valueOf of the choice.
                    if (choice instanceof Map<?, ?> map && map.get("value") != null) {
                        return String.valueOf(map.get("value"));
                    }
                    return String.valueOf(choice);
                }).toList();
                return prompt.select(message, choices, defaultValue == null ? null : String.valueOf(defaultValue));
            }
        }
        return prompt.ask(message, defaultValue == null ? null : String.valueOf(defaultValue), null);
    }

    // Builds the package.json patch in layers: the bundled template.json "package" section, merged
    // with the template's own section, then passed through the template's modifyPackageJson hook.
    // The patch is merged over the package.json written by npm init. The whole manifest is then
    // rendered as text with the context and parsed back, so placeholders in any value are filled.
    // The rendered result is written to disk and returned for installDependencies.
    private Map<String, Object> applyPackageJson(Path projectDir, Path installedTemplate, Map<String, Object> context) throws IOException {
        Map<String, Object> base = readResourceJson("template.json");
        Map<String, Object> packagePatch = JsonUtil.mapAt(base, "package");
        Path pluginTemplateJson = installedTemplate.resolve("template.json");
        if (Files.exists(pluginTemplateJson)) {
            Map<String, Object> pluginJson = JsonUtil.readMap(pluginTemplateJson);
            packagePatch = MapUtil.deepMerge(packagePatch, JsonUtil.mapAt(pluginJson, "package"));
        }
        try {
            packagePatch = templateConfig.modifyPackageJson(installedTemplate, packagePatch, context);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IOException("Template modifyPackageJson was interrupted", exception);
        }
        Map<String, Object> manifest = JsonUtil.readMap(projectDir.resolve("package.json"));
        manifest = MapUtil.deepMerge(manifest, packagePatch);
        // Rendering the serialized JSON lets placeholders appear in keys as well as values; the
        // output must still parse as JSON for the next line.
        String renderedManifest = templates.renderString(JsonUtil.MAPPER.writeValueAsString(manifest), context);
        Map<String, Object> rendered = JsonUtil.MAPPER.readValue(renderedManifest, JsonUtil.MAP_TYPE);
        JsonUtil.writeMap(projectDir.resolve("package.json"), rendered);
        return rendered;
    }

    @SuppressWarnings("unchecked")
    private void installDependencies(Path projectDir, Map<String, Object> manifest) throws IOException, InterruptedException {
        Map<String, Object> devDependencies = (Map<String, Object>) manifest.getOrDefault("devDependencies", Map.of());
        Map<String, Object> dependencies = (Map<String, Object>) manifest.getOrDefault("dependencies", Map.of());
        if (!devDependencies.isEmpty()) {
            List<String> args = new ArrayList<>(List.of("npm", "i", "-D"));
            args.addAll(toNpmSpecs(devDependencies));
            runStep("Installing dev dependencies", () -> commands.run(projectDir, args.toArray(String[]::new)));
        }
        if (!dependencies.isEmpty()) {
            List<String> args = new ArrayList<>(List.of("npm", "i"));
            args.addAll(toNpmSpecs(dependencies));
            runStep("Installing dependencies", () -> commands.run(projectDir, args.toArray(String[]::new)));
        }
    }

    // Relies on the template being the first devDependencies entry in package.json. A scoped name
    // such as "@scope/tpl" is split once at the first slash into node_modules/@scope/tpl.
    private Path findInstalledTemplate(Path projectDir) throws IOException {
        Map<String, Object> manifest = JsonUtil.readMap(projectDir.resolve("package.json"));
        Map<String, Object> devDependencies = JsonUtil.mapAt(manifest, "devDependencies");
        if (devDependencies.isEmpty()) {
            throw new IOException("Cannot find installed template");
        }
        String packageName = devDependencies.keySet().iterator().next();
        if (packageName.startsWith("@")) {
            String[] parts = packageName.split("/", 2);
            return projectDir.resolve("node_modules").resolve(parts[0]).resolve(parts[1]);
        }
        return projectDir.resolve("node_modules").resolve(packageName);
    }

    // Refuses to reuse any existing path, file or folder, so a previous project is never written
    // over.
    private void createProjectDirectory(Path projectDir, String projectFolder) throws IOException, InterruptedException {
        if (Files.exists(projectDir)) {
            throw new IOException("Project \"" + projectFolder + "\" already exists. Please remove it to continue.");
        }
        runStep("Creating directory", () -> Files.createDirectories(projectDir));
    }

    // Java and Git only have to start; Node.js and npm must also report versions at or above the
    // minimums. "v22.1.0" from node loses its leading "v" and compares as 22 > 20, so it passes.
    private void assertMinimumToolchain() throws IOException, InterruptedException {
        requireCommand("Java", "java", "-version");
        requireCommand("Git", "git", "--version");

        String nodeVersion = captureRequiredCommand("Node.js", "node", "-v").replaceFirst("^v", "");
        String npmVersion = captureRequiredCommand("npm", "npm", "-v");

        if (!versionGte(nodeVersion, MIN_NODE_VERSION)) {
            throw new IllegalStateException("Node.js " + MIN_NODE_VERSION + " or newer is required. Found " + nodeVersion + ".");
        }
        if (!versionGte(npmVersion, MIN_NPM_VERSION)) {
            throw new IllegalStateException("npm " + MIN_NPM_VERSION + " or newer is required. Found " + npmVersion + ".");
        }

        ensureQuickstartRegistry();
    }

    // Only a failure to start the tool is reworded; other exceptions from the runner pass through
    // unchanged.
    private void requireCommand(String toolName, String... command) throws IOException, InterruptedException {
        try {
            commands.run(null, command);
        } catch (IOException exception) {
            throw new IOException(toolName + " is required but could not be found or started. Please install " + toolName + " and make sure it is available on your PATH.", exception);
        }
    }

    // Same start-up check as requireCommand, and an empty or blank version output is also treated
    // as a broken installation.
    private String captureRequiredCommand(String toolName, String... command) throws IOException, InterruptedException {
        String output;
        try {
            output = commands.capture(null, command);
        } catch (IOException exception) {
            throw new IOException(toolName + " is required but could not be found or started. Please install " + toolName + " and make sure it is available on your PATH.", exception);
        }
        if (output == null || output.isBlank()) {
            throw new IOException(toolName + " is installed but did not return a version. Please check your " + toolName + " installation.");
        }
        return output;
    }

    // Skipped when the scoped registry is already in the npm user config. Otherwise the default
    // registry is set, then an interactive login runs on the terminal, and only then is the scope
    // key written. If the login throws, the key stays unset and this runs again next time.
    private void ensureQuickstartRegistry() throws IOException, InterruptedException {
        Path npmrc = npmUserConfigPath();
        if (hasQuickstartRegistry(npmrc)) {
            return;
        }
        System.out.println("Configuring @quickstart npm registry...");
        commands.run(null, "npm", "config", "set", "registry", NPM_PUBLIC_REGISTRY);
        commands.runInteractive(null, "npm", "login", "--registry", QUICKSTART_REGISTRY);
        commands.run(null, "npm", "config", "set", QUICKSTART_REGISTRY_KEY, QUICKSTART_REGISTRY);
    }

    // Asks npm where its user config lives; a blank answer, the literal "undefined" or any failure
    // falls back to .npmrc in the user's home folder.
    private Path npmUserConfigPath() {
        try {
            String userConfig = commands.capture(null, "npm", "config", "get", "userconfig");
            if (userConfig != null && !userConfig.isBlank() && !"undefined".equals(userConfig)) {
                return Path.of(userConfig).toAbsolutePath().normalize();
            }
        } catch (Exception ignored) {
            // Fall through to the default npm user config location.
        }
        return Path.of(System.getProperty("user.home"), ".npmrc").toAbsolutePath().normalize();
    }

    // Scans the npmrc text line by line, skipping blank lines and lines starting with "#" or ";".
    // The first line that starts with the scope key and whose value, after an optional "=",
    // matches the expected registry once normalized returns true. A missing file counts as not
    // configured.
    private boolean hasQuickstartRegistry(Path npmrc) throws IOException {
        if (!Files.exists(npmrc)) {
            return false;
        }
        for (String rawLine : Files.readAllLines(npmrc, StandardCharsets.UTF_8)) {
            String line = rawLine.trim();
            if (line.isBlank() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            if (!line.startsWith(QUICKSTART_REGISTRY_KEY)) {
                continue;
            }
            String value = line.substring(QUICKSTART_REGISTRY_KEY.length()).trim();
            if (value.startsWith("=")) {
                value = value.substring(1).trim();
            }
            if (sameRegistry(value, QUICKSTART_REGISTRY)) {
                return true;
            }
        }
        return false;
    }

    private boolean sameRegistry(String left, String right) {
        return normalizeRegistry(left).equals(normalizeRegistry(right));
    }

    // Makes registry values comparable: null becomes "", one pair of matching single or double
    // quotes is removed, and all trailing slashes go, so "'host/repo//'" becomes "host/repo".
    private String normalizeRegistry(String registry) {
        String normalized = registry == null ? "" : registry.trim();
        if ((normalized.startsWith("\"") && normalized.endsWith("\"")) || (normalized.startsWith("'") && normalized.endsWith("'"))) {
            normalized = normalized.substring(1, normalized.length() - 1).trim();
        }
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    // Compares the published version of the CLI package with the fixed version in the message and
    // prints a hint only when the published one is strictly newer; "0.1.0" prints, "0.0.1" does
    // not. Any failure, including a missing or odd answer, is ignored.
    private void reportUpdateIfBehind() {
        try {
            String publishedVersion = commands.capture(null, "npm", "view", "@quickstart/cli", "version");
            if (versionGte(publishedVersion, "0.0.1") && !publishedVersion.equals("0.0.1")) {
                System.out.println("You are running @quickstart/cli 0.0.1, latest release is " + publishedVersion + ".");
                System.out.println("Please update it by running: quick update");
            }
        } catch (Exception ignored) {
            // Update metadata is best-effort and should not block scaffolding.
        }
    }

    // Each lookup fails on its own to "", so a missing user.email still keeps a found user.name.
    private Map<String, String> readGitIdentity() {
        Map<String, String> identity = new LinkedHashMap<>();
        try {
            identity.put("name", commands.capture(null, "git", "config", "user.name"));
        } catch (Exception ignored) {
            identity.put("name", "");
        }
        try {
            identity.put("email", commands.capture(null, "git", "config", "user.email"));
        } catch (Exception ignored) {
            identity.put("email", "");
        }
        return identity;
    }

    // Copies the profile fields into a new ordered map under the same context keys that the
    // command-line options in buildContext use.
    private Map<String, Object> profileToMap(EnvProfile profile) {
        Map<String, Object> map = new LinkedHashMap<>();
        MapUtil.putIfPresent(map, "companyName", profile.companyName);
        MapUtil.putIfPresent(map, "authorName", profile.authorName);
        MapUtil.putIfPresent(map, "authorEmail", profile.authorEmail);
        MapUtil.putIfPresent(map, "dbHost", profile.dbHost);
        MapUtil.putIfPresent(map, "dbUser", profile.dbUser);
        MapUtil.putIfPresent(map, "dbUserPassword", profile.dbUserPassword);
        MapUtil.putIfPresent(map, "dbName", profile.dbName);
        MapUtil.putIfPresent(map, "dbPort", profile.dbPort);
        MapUtil.putIfPresent(map, "dialect", profile.dialect);
        MapUtil.putIfPresent(map, "scoped", profile.scoped);
        return map;
    }

    // Turns a dependency map into npm install arguments: {"foo":"^1.2.0"} gives "foo@^1.2.0",
    // while a "*" version gives the bare "foo", so npm picks the version.
    private List<String> toNpmSpecs(Map<String, Object> dependencies) {
        return dependencies.entrySet().stream()
            .map(entry -> "*".equals(String.valueOf(entry.getValue())) ? entry.getKey() : entry.getKey() + "@" + entry.getValue())
            .toList();
    }

    // Loads a JSON object bundled on the classpath through the thread's context class loader; a
    // missing resource is an IOException, not null.
    private Map<String, Object> readResourceJson(String resourceName) throws IOException {
        try (var stream = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourceName)) {
            if (stream == null) {
                throw new IOException("Missing resource: " + resourceName);
            }
            String json = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            return JsonUtil.MAPPER.readValue(json, JsonUtil.MAP_TYPE);
        }
    }

    // Compares dotted versions part by part as numbers, so "20.9.0" is below "20.20.0" (9 < 20).
    // When the shared parts are equal, the left side passes only if it has at least as many parts:
    // "1.2.1" vs "1.2" is true.
    private boolean versionGte(String left, String right) {
        String[] leftParts = left.split("\\.");
        String[] rightParts = right.split("\\.");
        int depth = Math.min(leftParts.length, rightParts.length);
        for (int index = 0; index < depth; index += 1) {
            int leftValue = parseVersionPart(leftParts[index]);
            int rightValue = parseVersionPart(rightParts[index]);
            if (leftValue > rightValue) {
                return true;
            }
            if (leftValue < rightValue) {
                return false;
            }
        }
        return leftParts.length >= rightParts.length;
    }

    // Keeps only the leading digits of a part: "3-beta" gives 3, and a part with no leading digit,
    // such as "rc1", gives 0.
    private int parseVersionPart(String part) {
        String numeric = part.replaceAll("[^0-9].*$", "");
        return numeric.isBlank() ? 0 : Integer.parseInt(numeric);
    }

    private String firstNonBlank(String first, String second) {
        return first != null && !first.isBlank() ? first : second;
    }

    // Deletes bottom-up: reverse path order puts "dir/a/b" before "dir/a" before "dir", so every
    // folder is empty when it is removed. The first I/O error stops the cleanup and leaves the
    // rest in place.
    private void deleteDirectory(Path path) {
        if (!Files.exists(path)) {
            return;
        }
        try (var paths = Files.walk(path)) {
            for (Path current : paths.sorted((a, b) -> b.compareTo(a)).toList()) {
                Files.deleteIfExists(current);
            }
        } catch (IOException ignored) {
            // Cleanup is best-effort when creation fails.
        }
    }

    // Prints the step title, then runs the step. IOException passes through as is, and
    // InterruptedException passes through with the interrupt flag set again. Any other exception
    // is wrapped, e.g. "Initializing git" becomes "Unable to complete initializing git."
    private void runStep(String title, Step step) throws IOException, InterruptedException {
        System.out.println(title + "...");
        try {
            step.run();
        } catch (IOException exception) {
            throw exception;
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw exception;
        } catch (Exception exception) {
            throw new IOException("Unable to complete " + title.toLowerCase() + ".", exception);
        }
    }

    @FunctionalInterface
    private interface Step {
        void run() throws Exception;
    }
}
