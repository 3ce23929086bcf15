/*
 * Checks ConsoleBootstrap against a real fml.toml that names "quamevel" as provider but turns
 * earlyWindowControl off. On a client launch target, bootstrap lays an overlay over configData
 * that forces the provider and enables control, while other keys still pass through to the config
 * underneath. restoreConfiguration removes the overlay: control is off again, the provider reads
 * as the loader's default, and writes to other keys made meanwhile survive. Server targets, empty
 * arguments and an unloaded configuration are left untouched.
 */
package dev.quamevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import com.electronwill.nightconfig.core.CommentedConfig;

import net.neoforged.fml.loading.FMLConfig;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConsoleBootstrapTest {
    @TempDir
    Path dir;

    /**
     * Reloads the file before each test, so an overlay left by one test cannot leak into the next.
     */
    @BeforeEach
    void load() throws Exception {
        Files.writeString(dir.resolve("fml.toml"),
                "earlyWindowProvider = \"quamevel\"\nearlyWindowControl = false\nmaxThreads = 4\n");
        FMLConfig.load(dir.resolve("fml.toml"));
    }

    /**
     * configData is private, so the tests reach it through reflection.
     */
    private static Field configData() throws ReflectiveOperationException {
        final Field field = FMLConfig.class.getDeclaredField("configData");
        field.setAccessible(true);
        return field;
    }

    @Test
    void clientLaunchOverlaysTheEarlyWindowKeysUntilRestored() throws Exception {
        new ConsoleBootstrap().bootstrap(new String[]{"--fml.forgeVersion", "21.1.0", "--launchTarget", "forgeclientuserdev"});
        assertEquals("quamevel", FMLConfig.value("earlyWindowProvider"));
        assertEquals(true, FMLConfig.value("earlyWindowControl"));
        final CommentedConfig overlay = (CommentedConfig) configData().get(instance());
        // A write to an overlaid key does not show through, while a write to maxThreads reaches
        // the config underneath.
        overlay.set("earlyWindowProvider", "other");
        overlay.set("maxThreads", 8);
        assertEquals("quamevel", FMLConfig.value("earlyWindowProvider"));
        assertEquals(8, FMLConfig.<Integer>value("maxThreads"));

        ConsoleBootstrap.restoreConfiguration();
        // A console configured as the provider falls back to the loader's own window underneath.
        assertEquals("fmlearlywindow", FMLConfig.value("earlyWindowProvider"));
        assertEquals(false, FMLConfig.value("earlyWindowControl"));
        assertEquals(8, FMLConfig.<Integer>value("maxThreads"));
    }

    @Test
    void otherTargetsAndUnloadedConfigurationsKeepTheConfiguration() throws Exception {
        // forgeserver is not a client target, and empty arguments name no target at all.
        new ConsoleBootstrap().bootstrap(new String[]{"--launchTarget", "forgeserver"});
        new ConsoleBootstrap().bootstrap(new String[0]);
        assertEquals("quamevel", FMLConfig.value("earlyWindowProvider"));
        assertEquals(false, FMLConfig.value("earlyWindowControl"));

        // A null configData models a configuration that was never loaded; bootstrap must not
        // create one.
        configData().set(instance(), null);
        new ConsoleBootstrap().bootstrap(new String[]{"--launchTarget", "forgeclientdev"});
        assertNull(configData().get(instance()));
    }

    /**
     * The singleton that holds configData is private and static, hence field.get(null).
     */
    private static Object instance() throws ReflectiveOperationException {
        final Field field = FMLConfig.class.getDeclaredField("INSTANCE");
        field.setAccessible(true);
        return field.get(null);
    }
}
