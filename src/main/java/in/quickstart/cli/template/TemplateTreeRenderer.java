/*
 * Copies a tree of template files to a destination and renders, with Pebble and one shared
 * context, both each file's contents and each segment of its path. Templates come either from a
 * classpath directory or from a plain directory on disk. A classpath directory packaged inside a
 * jar is opened through a zip file system.
 */
package in.quickstart.cli.template;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Stream;

public class TemplateTreeRenderer {
  private final PebbleTemplateRenderer renderer = new PebbleTemplateRenderer();

  public void renderResourceTree(String resourceRoot, Path destination, Map<String, Object> context) throws IOException {
    URL resource = Thread.currentThread().getContextClassLoader().getResource(resourceRoot);
    // A missing resource root is skipped silently, and so is a missing source directory below.
    if (resource == null) {
      return;
    }
    try {
      if ("jar".equals(resource.getProtocol())) {
        // The jar file system is opened on each call and closed by try-with-resources;
        // newFileSystem throws if one is already open for the same jar.
        try (FileSystem fileSystem = FileSystems.newFileSystem(resource.toURI(), Collections.emptyMap())) {
          renderDirectory(fileSystem.getPath(resourceRoot), destination, context);
        }
      } else {
        renderDirectory(Paths.get(resource.toURI()), destination, context);
      }
    } catch (URISyntaxException exception) {
      throw new IOException("Unable to read template resource: " + resourceRoot, exception);
    }
  }

  public void renderDirectory(Path sourceRoot, Path destination, Map<String, Object> context) throws IOException {
    if (!Files.exists(sourceRoot)) {
      return;
    }
    try (Stream<Path> paths = Files.walk(sourceRoot)) {
      // Only regular files are copied, so an empty directory in the template produces nothing in
      // the output.
      for (Path source : paths.filter(Files::isRegularFile).toList()) {
        Path relative = sourceRoot.relativize(source);
        Path renderedRelative = renderPath(relative, context);
        Path target = destination.resolve(renderedRelative);
        // The rendered parent directory of a file may not exist yet in the destination.
        Files.createDirectories(target.getParent());
        String rendered = renderer.render(Files.readString(source, StandardCharsets.UTF_8), context);
        Files.writeString(target, rendered, StandardCharsets.UTF_8);
      }
    }
  }

  public String renderString(String source, Map<String, Object> context) throws IOException {
    return renderer.render(source, context);
  }

  private Path renderPath(Path path, Map<String, Object> context) throws IOException {
    Path rendered = Path.of("");
    for (Path segment : path) {
      // Each segment is rendered on its own; for example, a folder named {{ name }} with name
      // my-app becomes my-app.
      String name = renderer.render(segment.toString(), context);
      // templates keep this file without its leading dot
      if ("gitignore".equals(name)) {
        name = ".gitignore";
      }
      rendered = rendered.resolve(name);
    }
    return rendered;
  }
}
