/*
 * Lets a template's config.js hook into generation by running small Node scripts. Each call writes
 * the script, and where needed a JSON input file, to temporary files, passes their paths to node
 * and deletes them afterwards. The transform hooks print one JSON object, which is parsed back
 * into a map. runTask runs in the project directory, and its output is not parsed. Without
 * config.js, modifyConfig, modifyPackageJson and runTask return their input unchanged or do
 * nothing.
 */
package in.quickstart.cli.template;

import in.quickstart.cli.util.CommandRunner;
import in.quickstart.cli.util.JsonUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TemplateConfigBridge {
  private final CommandRunner commands = new CommandRunner();

  public boolean exists(Path templateDir) {
    return Files.exists(templateDir.resolve("config.js"));
  }

  public List<Map<String, Object>> readQuestions(Path templateDir) throws IOException, InterruptedException {
    // If config.questions is missing or is not an array, the script prints [], and the result is
    // an empty list.
    String script =
      """
      const config = require(process.argv[2]);
      const questions = Array.isArray(config.questions) ? config.questions : [];
      console.log(JSON.stringify(questions));
      """;
    try {
      String output = runScript(script, templateDir.resolve("config.js"));
      // Each question becomes a LinkedHashMap, which keeps the key order of the JSON object.
      return JsonUtil.MAPPER.readValue(output, JsonUtil.MAPPER.getTypeFactory().constructCollectionType(List.class, LinkedHashMap.class));
    } catch (IOException exception) {
      throw new IOException("Unable to read template questions. Please check the selected template configuration.", exception);
    }
  }

  public Map<String, Object> modifyConfig(Path templateDir, Map<String, Object> context) throws IOException, InterruptedException {
    if (!exists(templateDir)) {
      return context;
    }
    // The result of modifyConfig, awaited if it is a promise, is merged shallowly over the
    // context. For example, context {name:'a', db:'x'} with result {db:'y'} gives {name:'a',
    // db:'y'}. A null result leaves the context as it is. An error prints its stack and exits with
    // status 1.
    String script =
      """
      const fs = require('fs');
      const config = require(process.argv[2]);
      const inputPath = process.argv[3];
      const context = JSON.parse(fs.readFileSync(inputPath, 'utf8'));
      Promise.resolve(typeof config.modifyConfig === 'function' ? config.modifyConfig(context) : null)
        .then(result => console.log(JSON.stringify(Object.assign({}, context, result || {}))))
        .catch(error => { console.error(error && (error.stack || error.message) || error); process.exit(1); });
      """;
    try {
      return runJsonTransform(script, templateDir.resolve("config.js"), context);
    } catch (IOException exception) {
      throw new IOException("Unable to apply template configuration. Please check the selected template configuration.", exception);
    }
  }

  public Map<String, Object> modifyPackageJson(Path templateDir, Map<String, Object> packageJson, Map<String, Object> context)
    throws IOException, InterruptedException {
    if (!exists(templateDir)) {
      return packageJson;
    }
    // Merges the same way as modifyConfig, but over packageJson, and passes the context as a
    // second argument. Both values travel in one JSON file under the keys built below.
    String script =
      """
      const fs = require('fs');
      const config = require(process.argv[2]);
      const inputPath = process.argv[3];
      const { packageJson, context } = JSON.parse(fs.readFileSync(inputPath, 'utf8'));
      Promise.resolve(typeof config.modifyPackageJson === 'function' ? config.modifyPackageJson(packageJson, context) : null)
        .then(result => console.log(JSON.stringify(Object.assign({}, packageJson, result || {}))))
        .catch(error => { console.error(error && (error.stack || error.message) || error); process.exit(1); });
      """;
    Map<String, Object> input = new LinkedHashMap<>();
    input.put("packageJson", packageJson);
    input.put("context", context);
    try {
      return runJsonTransform(script, templateDir.resolve("config.js"), input);
    } catch (IOException exception) {
      throw new IOException("Unable to prepare package.json from the selected template.", exception);
    }
  }

  public void runTask(Path templateDir, Map<String, Object> context, Path projectDir) throws IOException, InterruptedException {
    if (!exists(templateDir)) {
      return;
    }
    // No result is read here; the promise matters only for a failure, which exits with status 1.
    String script =
      """
      const fs = require('fs');
      const config = require(process.argv[2]);
      const inputPath = process.argv[3];
      const projectDir = process.argv[4];
      const context = JSON.parse(fs.readFileSync(inputPath, 'utf8'));
      Promise.resolve(typeof config.runTask === 'function' ? config.runTask(context, projectDir) : null)
        .catch(error => { console.error(error && (error.stack || error.message) || error); process.exit(1); });
      """;
    Path scriptPath = writeTempScript(script);
    Path inputPath = writeTempJson(context);
    try {
      // Runs with projectDir as the working directory and uses run rather than capture, so no
      // output is parsed.
      commands.run(projectDir, "node", scriptPath.toString(), templateDir.resolve("config.js").toString(), inputPath.toString(), projectDir.toString());
    } catch (IOException exception) {
      throw new IOException("Template task failed. Please check the selected template configuration.", exception);
    } finally {
      // The temporary files are removed whether the task succeeded or failed.
      Files.deleteIfExists(scriptPath);
      Files.deleteIfExists(inputPath);
    }
  }

  private Map<String, Object> runJsonTransform(String script, Path configPath, Map<String, Object> input) throws IOException, InterruptedException {
    Path scriptPath = writeTempScript(script);
    Path inputPath = writeTempJson(input);
    String output;
    try {
      output = commands.capture(null, "node", scriptPath.toString(), configPath.toString(), inputPath.toString());
    } finally {
      Files.deleteIfExists(scriptPath);
      Files.deleteIfExists(inputPath);
    }
    // The script's standard output must contain only the single JSON object it prints.
    return JsonUtil.MAPPER.readValue(output, JsonUtil.MAP_TYPE);
  }

  private String runScript(String script, Path configPath) throws IOException, InterruptedException {
    Path scriptPath = writeTempScript(script);
    try {
      return commands.capture(null, "node", scriptPath.toString(), configPath.toString());
    } finally {
      Files.deleteIfExists(scriptPath);
    }
  }

  private Path writeTempScript(String script) throws IOException {
    // The .cjs suffix makes node load the script as CommonJS, so require works whatever any
    // surrounding package.json declares.
    Path path = Files.createTempFile("quickstart-template-config-", ".cjs");
    Files.writeString(path, script, StandardCharsets.UTF_8);
    return path;
  }

  private Path writeTempJson(Object value) throws IOException {
    Path path = Files.createTempFile("quickstart-template-config-", ".json");
    JsonUtil.MAPPER.writeValue(path.toFile(), value);
    return path;
  }
}
