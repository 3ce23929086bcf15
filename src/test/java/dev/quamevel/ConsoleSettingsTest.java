/*
 * Checks that load is empty while config/quamevel.toml is missing and returns the title once the
 * file holds one.
 */
package dev.quamevel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConsoleSettingsTest {
    @Test
    void readsTheTitleFromTheGameDirectory(@TempDir Path gameDir) throws Exception {
        // Even the config directory is absent here; the parser reads nothing rather than failing.
        assertEquals(Optional.empty(), ConsoleSettings.load(gameDir));
        Files.createDirectory(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/quamevel.toml"), "title = \"My Pack\"\n");
        assertEquals(Optional.of(new ConsoleSettings("My Pack")), ConsoleSettings.load(gameDir));
    }
}
