/*
 * Opens one hidden window with a 3.2 core context for the whole class and checks ConsoleRenderer
 * against real GL state. The renderer's texture is read back and compared texel by texel with a
 * ConsolePanel image rendered at the same size, so any upload error shows as a mismatch. The test
 * also checks the quad's vertices, that the active texture unit and its binding are restored, the
 * footer built from progress meters, and that close deletes the texture. ConsoleWindowProviderTest
 * reuses the textureName, texture and panel helpers.
 */
package dev.quamevel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.DataBufferInt;
import java.lang.reflect.Field;
import java.util.List;

import net.neoforged.fml.earlydisplay.ElementShader;
import net.neoforged.fml.earlydisplay.RenderElement;
import net.neoforged.fml.earlydisplay.SimpleBufferBuilder;
import net.neoforged.fml.loading.progress.ProgressMeter;
import net.neoforged.fml.loading.progress.StartupNotificationManager;

import org.apache.logging.log4j.Level;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL32C;
import org.lwjgl.system.MemoryUtil;

/** Runs in a hidden GLFW window's OpenGL 3.2 core context. */
class ConsoleRendererTest {
    private static long window;

    @BeforeAll
    static void openContext() {
        assertTrue(GLFW.glfwInit());
        GLFW.glfwDefaultWindowHints();
        // Hidden, so the tests draw without showing a window.
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 2);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        window = GLFW.glfwCreateWindow(64, 64, "test", MemoryUtil.NULL, MemoryUtil.NULL);
        GLFW.glfwMakeContextCurrent(window);
        // The context is current on the test thread before any GL call.
        GL.createCapabilities();
    }

    @AfterAll
    static void closeContext() {
        GLFW.glfwDestroyWindow(window);
    }

    /**
     * The texture field is private; after close it reads 0.
     */
    static int textureName(ConsoleRenderer renderer) throws ReflectiveOperationException {
        final Field texture = ConsoleRenderer.class.getDeclaredField("texture");
        texture.setAccessible(true);
        return texture.getInt(renderer);
    }

    /** The ARGB texels of the renderer's texture. */
    static int[] texture(ConsoleRenderer renderer, int width, int height) throws ReflectiveOperationException {
        // One int per texel, row by row.
        final int[] texels = new int[width * height];
        GL32C.glBindTexture(GL32C.GL_TEXTURE_2D, textureName(renderer));
        // BGRA with the reversed 8_8_8_8 type packs each texel into an int as ARGB, the same
        // layout as the panel's int raster, so the two arrays compare directly.
        GL32C.glGetTexImage(GL32C.GL_TEXTURE_2D, 0, GL32C.GL_BGRA, GL32C.GL_UNSIGNED_INT_8_8_8_8_REV, texels);
        GL32C.glBindTexture(GL32C.GL_TEXTURE_2D, 0);
        return texels;
    }

    static int[] panel(ConsolePanel panel, int width, int height, ConsoleLog log, String footer) {
        // Scale 1 and up to 100 lines, with the total count as the last argument, as the renderer
        // is expected to draw it.
        return ((DataBufferInt) panel.render(width, height, 1, log.snapshot(100), footer, log.totalLines())
                .getRaster().getDataBuffer()).getData();
    }

    @Test
    void uploadsThePanelAndDrawsOneQuadUntilClosed() throws Exception {
        final ConsoleLog log = new ConsoleLog(10);
        log.add("[main] ERROR Mod failed", Level.ERROR);
        final ConsoleRenderer renderer = new ConsoleRenderer(log);
        final SimpleBufferBuilder builder = new SimpleBufferBuilder();
        final RenderElement.DisplayContext context = new RenderElement.DisplayContext(300, 200, 1, new ElementShader());
        // Unit 0 gets a texture of its own and unit 3 is left active, so the test can see that
        // render restores both.
        final int bound = GL32C.glGenTextures();
        GL32C.glActiveTexture(GL32C.GL_TEXTURE0);
        GL32C.glBindTexture(GL32C.GL_TEXTURE_2D, bound);
        GL32C.glActiveTexture(GL32C.GL_TEXTURE3);

        // Alpha 51 reaches the vertices as 51/255 = 0.2.
        renderer.render(builder, context, 51);
        assertEquals(GL32C.GL_TEXTURE3, GL32C.glGetInteger(GL32C.GL_ACTIVE_TEXTURE));
        GL32C.glActiveTexture(GL32C.GL_TEXTURE0);
        assertEquals(bound, GL32C.glGetInteger(GL32C.GL_TEXTURE_BINDING_2D));
        // With no meters in progress, the footer is "Loading Minecraft 1.21.1".
        assertArrayEquals(panel(new ConsolePanel(), 300, 200, log, "Loading Minecraft 1.21.1"), texture(renderer, 300, 200));
        final List<float[]> quad = builder.vertices();
        // The first vertex is the top-left corner at texture (0, 0); the fourth, at (300, 200),
        // maps texture (1, 1); the colour is white with alpha 0.2.
        assertArrayEquals(new float[]{0, 0, 0, 0, 1, 1, 1, 0.2f}, quad.get(0));
        assertArrayEquals(new float[]{300, 200, 1, 1, 1, 1, 1, 0.2f}, quad.get(3));

        final ProgressMeter mods = StartupNotificationManager.addMeter("Loading mods", 8);
        final ProgressMeter other = StartupNotificationManager.addMeter("Scanning", 0);
        // One of eight steps done is 12.5%, shown as 13%; the zero-step meter shows its label
        // alone.
        mods.increment();
        Thread.sleep(150);
        renderer.render(builder, context, 255);
        // Meters sit in a static list, so they are completed here and do not reach other tests.
        mods.complete();
        other.complete();
        assertArrayEquals(panel(new ConsolePanel(), 300, 200, log, "Loading mods  13%  /  Scanning"),
                texture(renderer, 300, 200));

        final int texture = textureName(renderer);
        renderer.close();
        // After close, render draws nothing: the builder keeps the last batch, whose alpha is
        // still 1.
        renderer.render(builder, context, 0);
        assertFalse(GL32C.glIsTexture(texture));
        // The builder is the caller's: close leaves it, and later renders add nothing to it.
        assertEquals(1f, builder.vertices().get(3)[7]);
    }
}
