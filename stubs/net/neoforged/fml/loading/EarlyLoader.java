// Stand-in for the NeoForge loader's start-up: only what the loader does with this plug-in, and the
// game's loading replaced by the lines of standard input.
package net.neoforged.fml.loading;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.List;
import java.util.ServiceLoader;

import joptsimple.OptionParser;
import joptsimple.OptionSet;
import joptsimple.OptionSpec;

import net.neoforged.fml.loading.progress.ProgressMeter;
import net.neoforged.fml.loading.progress.StartupNotificationManager;
import net.neoforged.neoforgespi.earlywindow.GraphicsBootstrapper;
import net.neoforged.neoforgespi.earlywindow.ImmediateWindowProvider;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

public final class EarlyLoader {
    private static final Logger LOGGER = LogManager.getLogger("Loader");
    /** The early window provider that has the window, or null. */
    public ImmediateWindowProvider provider;
    /** The provider's tick, run on this thread after each step of the loading. */
    public Runnable tick = () -> {};

    /** Loads the configuration, runs the bootstrappers and initializes the chosen early window. */
    public static EarlyLoader start(String[] arguments) {
        final OptionParser parser = new OptionParser(false);
        final OptionSpec<String> target = parser.accepts("launchTarget").withRequiredArg().defaultsTo("");
        final OptionSpec<String> gameDir = parser.accepts("gameDir").withRequiredArg().defaultsTo(".");
        parser.allowsUnrecognizedOptions();
        final OptionSet options = parser.parse(arguments);
        FMLConfig.load(Path.of(options.valueOf(gameDir), "config", "fml.toml"));
        Configurator.setRootLevel(Level.INFO);
        ServiceLoader.load(GraphicsBootstrapper.class).forEach(bootstrapper -> bootstrapper.bootstrap(arguments));

        final EarlyLoader loader = new EarlyLoader();
        if (options.valueOf(target).startsWith("forgeclient") && FMLConfig.<Boolean>value("earlyWindowControl")) {
            final String name = FMLConfig.value("earlyWindowProvider");
            loader.provider = ServiceLoader.load(ImmediateWindowProvider.class).stream()
                    .map(ServiceLoader.Provider::get).filter(provider -> provider.name().equals(name))
                    .findFirst().orElse(null);
            if (loader.provider == null) {
                System.out.println("No early window provider named " + name + "; going on without one");
            } else {
                loader.tick = loader.provider.initialize(arguments);
            }
        }
        return loader;
    }

    /** Logs each line at the level its first word names, INFO otherwise, a step of one meter each. */
    public void load(List<String> lines) {
        final ProgressMeter meter = StartupNotificationManager.addMeter("Loading", lines.size());
        for (String line : lines) {
            LOGGER.log(Level.toLevel(line.split(" ", 2)[0], Level.INFO), line);
            meter.increment();
            tick.run();
        }
        meter.complete();
    }

    /** Hands the window to the game and tells which provider had it. */
    public String handoff() {
        if (provider == null) {
            return "No early window provider had the window";
        }
        final long window = provider.setupMinecraftWindow(() -> 854, () -> 480, () -> "Minecraft 1.21.1", () -> 0L);
        return "Early window " + window + " handed over by provider " + provider.name();
    }

    public static void main(String[] arguments) {
        final EarlyLoader loader = start(arguments);
        loader.load(new BufferedReader(new InputStreamReader(System.in)).lines().toList());
        System.out.println(loader.handoff());
    }
}
