// Stand-in for the NeoForge loader's FMLConfig: loads fml.toml and answers the early window keys.
package net.neoforged.fml.loading;

import java.nio.file.Path;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.toml.TomlParser;

/** The loader's configuration; values are always read through {@code configData}. */
public final class FMLConfig {
    private static final FMLConfig INSTANCE = new FMLConfig();
    private CommentedConfig configData;

    /** Reads the TOML file; a missing file or key takes the loader's default. */
    public static void load(Path file) {
        final CommentedConfig config = new TomlParser().parse(file, FileNotFoundAction.READ_NOTHING);
        config.add("earlyWindowControl", true);
        config.add("earlyWindowProvider", "fmlearlywindow");
        INSTANCE.configData = config;
    }

    public static <T> T value(String key) {
        return INSTANCE.configData.get(key);
    }
}
