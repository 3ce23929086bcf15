/*
 * Opens and draws the "quamevel" early window. initialize restores the loader's configuration,
 * starts a ConsoleLog of 100 lines, hooks it to logging, builds a ConsoleRenderer on it and
 * applies any title from config/quamevel.toml under --gameDir. It then opens an 854x480 window
 * with an OpenGL 3.2 core context and returns a tick that polls events, redraws the console and
 * swaps buffers. setupMinecraftWindow must come after initialize: it releases the renderer, the
 * buffer builder and the appender, then gives the game the same window, resized and retitled.
 */
package dev.quamevel;

import java.nio.file.Path;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import joptsimple.ArgumentAcceptingOptionSpec;
import joptsimple.OptionParser;

import net.neoforged.fml.earlydisplay.ElementShader;
import net.neoforged.fml.earlydisplay.RenderElement;
import net.neoforged.fml.earlydisplay.SimpleBufferBuilder;
import net.neoforged.neoforgespi.earlywindow.ImmediateWindowProvider;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.system.MemoryUtil;

/**
 * The early window named "quamevel", which {@link ConsoleBootstrap} makes the loader choose: it
 * draws the startup console until the game takes the window over.
 */
public final class ConsoleWindowProvider implements ImmediateWindowProvider {
    private static final int WIDTH = 854;
    private static final int HEIGHT = 480;
    /**
     * Package-private so tests in this package can read the log and the renderer directly.
     */
    ConsoleLog log;
    ConsoleRenderer renderer;
    private ConsoleLogAppender appender;
    private long window;
    private SimpleBufferBuilder builder;

    @Override
    public String name() {
        return "quamevel";
    }

    @Override
    public Runnable initialize(String[] arguments) {
        // The loader has read the overlay and chosen this provider; from here on it reads its own values.
        ConsoleBootstrap.restoreConfiguration();
        log = new ConsoleLog(100);
        // Attached before the renderer and the settings are set up, so every message logged from
        // here on reaches the console.
        appender = ConsoleLogAppender.attach(log);
        renderer = new ConsoleRenderer(log);
        final OptionParser parser = new OptionParser(false);
        final ArgumentAcceptingOptionSpec<String> gameDir = parser.accepts("gameDir").withRequiredArg().defaultsTo(".");
        // Without this, the other launch arguments such as --launchTarget would make parse throw;
        // the parser also refuses abbreviated option names.
        parser.allowsUnrecognizedOptions();
        // When the settings file or its title is missing, the renderer keeps its own title.
        ConsoleSettings.load(Path.of(parser.parse(arguments).valueOf(gameDir))).ifPresent(renderer::configure);

        if (!GLFW.glfwInit()) {
            throw new IllegalStateException("GLFW cannot be initialized");
        }
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 2);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        // A forward-compatible 3.2 core profile; ConsoleRendererTest opens its context with the
        // same hints.
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        window = GLFW.glfwCreateWindow(WIDTH, HEIGHT, "Minecraft 1.21.1", MemoryUtil.NULL, MemoryUtil.NULL);
        if (window == MemoryUtil.NULL) {
            throw new IllegalStateException("The early window cannot be opened");
        }
        GLFW.glfwMakeContextCurrent(window);
        // The context must be current and its capabilities loaded on this thread before any GL
        // call, so the tick has to run on this thread too.
        GL.createCapabilities();
        builder = new SimpleBufferBuilder();
        // Scale 1 keeps the scaled size equal to 854x480.
        final RenderElement.DisplayContext context =
                new RenderElement.DisplayContext(WIDTH, HEIGHT, 1, new ElementShader());
        return () -> {
            GLFW.glfwPollEvents();
            // Alpha 255 draws the console fully opaque: the quad's colour alpha is 255/255 = 1.
            renderer.render(builder, context, 255);
            GLFW.glfwSwapBuffers(window);
        };
    }

    /** The handoff: the console stops and the game gets the window with its size and title. */
    @Override
    public long setupMinecraftWindow(IntSupplier width, IntSupplier height, Supplier<String> title,
                                     LongSupplier monitor) {
        // GL resources are released while the context is still current; after detach, later log
        // lines no longer reach the log.
        renderer.close();
        builder.close();
        appender.detach();
        // The handle stays the same; only the size and title change, and the monitor argument is
        // not used.
        GLFW.glfwSetWindowSize(window, width.getAsInt(), height.getAsInt());
        GLFW.glfwSetWindowTitle(window, title.get());
        return window;
    }
}
