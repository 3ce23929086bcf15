/*
 * Runs the console along the whole loader path. EarlyLoader.start finds no fml.toml in the
 * temporary game directory, so it uses the loader's defaults, runs the bootstrappers found by
 * ServiceLoader and, only for a forgeclient target, looks up the provider by name and initializes
 * it. The client test logs a line, runs one tick, compares the uploaded texture with the expected
 * panel and then hands the window over. The server test checks that no provider is chosen.
 */
package dev.quamevel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.EarlyLoader;
import net.neoforged.fml.loading.FMLConfig;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the console as the loader does and draws the startup log in its window. */
class ConsoleWindowProviderTest {
    @TempDir
    Path gameDir;

    /**
     * The title file makes the panel show "My Pack", which shows the settings reached the
     * renderer.
     */
    private String[] arguments(String target) throws Exception {
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/quamevel.toml"), "title = \"My Pack\"\n");
        return new String[]{"--launchTarget", target, "--gameDir", gameDir.toString()};
    }

    @Test
    void clientLaunchDrawsTheLogUntilTheHandoff() throws Exception {
        final EarlyLoader loader = EarlyLoader.start(arguments("forgeclient"));
        final ConsoleWindowProvider console = assertInstanceOf(ConsoleWindowProvider.class, loader.provider);
        // By the time initialize returns, the configuration already reads the loader's default
        // provider again.
        assertEquals("fmlearlywindow", FMLConfig.value("earlyWindowProvider"));

        LogManager.getLogger("Mods").warn("Mod list ready");
        // One tick draws the current log into the renderer's texture.
        loader.tick.run();
        assertEquals(new ConsoleLog.Line("Mod list ready", Level.WARN), console.log.snapshot(1).getFirst());
        assertArrayEquals(ConsoleRendererTest.panel(new ConsolePanel("My Pack"), 854, 480, console.log,
                "Loading Minecraft 1.21.1"), ConsoleRendererTest.texture(console.renderer, 854, 480));

        // The handoff returns a nonzero window handle.
        assertTrue(loader.handoff().matches("Early window [1-9]\\d* handed over by provider quamevel"));
        assertEquals(0, ConsoleRendererTest.textureName(console.renderer));
        LogManager.getLogger("Mods").warn("After the handoff");
        // Only the line logged before the handoff was counted, because the appender was detached.
        assertEquals(1, console.log.totalLines());
    }

    @Test
    void serverLaunchOpensNoWindow() throws Exception {
        final EarlyLoader loader = EarlyLoader.start(arguments("forgeserver"));
        // A target that does not start with forgeclient never reaches the provider lookup.
        assertNull(loader.provider);
        assertEquals("No early window provider had the window", loader.handoff());
    }
}
