package in.quickstart.cli.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EnvProfileStoreTest {
    @Test
    void savingANewDefaultUnmarksTheOldOneAndAnUnreadableFileIsKept(@TempDir Path home) throws Exception {
        String userHome = System.getProperty("user.home");
        // The store reads user.home, a JVM-wide property, so it is pointed at the temp folder and
        // restored in finally.
        System.setProperty("user.home", home.toString());
        try {
            EnvProfileStore store = new EnvProfileStore();
            store.save("work", profile("work"));
            store.save("home", profile("home"));
            assertEquals("home", store.defaultProfile().orElseThrow().name);
            // Allows the old default to be either false or null.
            assertNotEquals(Boolean.TRUE, store.byName("work").orElseThrow().isDefault);
            // "{" is not valid JSON; saving must throw and leave the file byte for byte.
            Path config = Files.writeString(home.resolve(".quickstart/config.json"), "{");
            assertThrows(RuntimeException.class, () -> store.save("new", profile("new")));
            assertEquals("{", Files.readString(config));
        } finally {
            System.setProperty("user.home", userHome);
        }
    }

    private static EnvProfile profile(String name) {
        EnvProfile profile = new EnvProfile();
        profile.name = name;
        profile.isDefault = true;
        return profile;
    }
}
