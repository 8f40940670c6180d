/*
 * Keeps named environment profiles as a JSON map in a file under the user's home directory. Every
 * lookup rereads the whole file, so nothing is cached. Save reads the map, changes it and writes
 * it all back, and LinkedHashMap keeps the insertion order.
 */
package in.quickstart.cli.config;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class EnvProfileStore {
  private static final ObjectMapper MAPPER = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

  public Map<String, EnvProfile> load() {
    Path path = configPath();
    // A missing file means there are no profiles yet, and the returned map is mutable so that save
    // can add to it.
    if (!Files.exists(path)) {
      return new LinkedHashMap<>();
    }
    try {
      return MAPPER.readValue(path.toFile(), new TypeReference<LinkedHashMap<String, EnvProfile>>() {});
    } catch (IOException exception) {
      throw new UncheckedIOException("Could not read the saved environment profiles.", exception);
    }
  }

  public Optional<EnvProfile> defaultProfile() {
    // If more than one profile is marked as default, the first in file order wins; a null
    // isDefault counts as false.
    return load().values().stream().filter(profile -> Boolean.TRUE.equals(profile.isDefault)).findFirst();
  }

  public Optional<EnvProfile> byName(String name) {
    return Optional.ofNullable(load().get(name));
  }

  public void save(String name, EnvProfile profile) throws IOException {
    Map<String, EnvProfile> profiles = load();
    // A new default unmarks every other profile, so that defaultProfile() finds this one.
    if (Boolean.TRUE.equals(profile.isDefault)) {
      profiles.values().forEach(other -> other.isDefault = false);
    }
    profiles.put(name, profile);
    // The config directory is created on the first save, because writeValue cannot create missing
    // folders.
    Files.createDirectories(configPath().getParent());
    MAPPER.writeValue(configPath().toFile(), profiles);
  }

  private Path configPath() {
    return Path.of(System.getProperty("user.home"), ".quickstart", "config.json");
  }
}
