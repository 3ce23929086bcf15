package dev.quamevel;

import java.nio.file.Path;
import java.util.Optional;

import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.toml.TomlParser;

/** The console's settings from {@code config/quamevel.toml} in the game directory. */
public record ConsoleSettings(String title) {
    /** Empty when the file or its {@code title} key is missing, so the panel keeps its own title. */
    static Optional<ConsoleSettings> load(Path gameDir) {
        // A missing file reads as an empty config, so get returns null and the result is empty.
        final String title = new TomlParser()
                .parse(gameDir.resolve("config").resolve("quamevel.toml"), FileNotFoundAction.READ_NOTHING)
                .get("title");
        return Optional.ofNullable(title).map(ConsoleSettings::new);
    }
}
