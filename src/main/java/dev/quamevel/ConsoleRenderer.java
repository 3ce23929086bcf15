/*
 * Turns the shared ConsoleLog into a full-screen textured quad for the early display, with render
 * called once per frame. At most once per update interval, it compares the log revision, the
 * progress footer, the display size and the scale with the last upload. Only when one differs does
 * it rasterize a ConsolePanel image and copy it into a reused native buffer and a single GL
 * texture. Every frame then binds that texture on unit 0 and draws it with the supplied builder
 * and alpha. configure swaps the panel title, and close deletes the texture and frees the buffer,
 * after which render does nothing.
 */
package dev.quamevel;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import net.neoforged.fml.earlydisplay.ElementShader;
import net.neoforged.fml.earlydisplay.RenderElement;
import net.neoforged.fml.earlydisplay.SimpleBufferBuilder;
import net.neoforged.fml.loading.progress.ProgressMeter;
import net.neoforged.fml.loading.progress.StartupNotificationManager;

import org.lwjgl.opengl.GL32C;
import org.lwjgl.system.MemoryUtil;

/**
 * Owns the Java-side cache and native OpenGL texture used to draw the console panel.
 *
 * <p>Drawing uses the {@link SimpleBufferBuilder} passed in by the early display.  The active texture
 * unit, texture binding, pixel-unpack buffer binding and unpack parameters touched here are saved and
 * restored.</p>
 */
public final class ConsoleRenderer implements AutoCloseable {
    /**
     * 100 ms in nanoseconds, bounding how often the footer and log revision are polled.
     */
    private static final long UPDATE_INTERVAL_NS = 100_000_000L;

    private final ConsoleLog log;
    private ConsolePanel panel = new ConsolePanel();
    private long nextUpdate;
    /**
     * Long.MIN_VALUE differs from the log's starting revision, though texture == 0 forces the
     * first upload anyway.
     */
    private long renderedRevision = Long.MIN_VALUE;
    private String renderedFooter = "";
    private int renderedWidth;
    private int renderedHeight;
    private int renderedScale;
    /**
     * GL texture name: 0 until the first upload, and again after close.
     */
    private int texture;
    /**
     * Size of the texture's current storage, used to choose between reallocating and updating in
     * place.
     */
    private int textureWidth;
    private int textureHeight;
    /**
     * Native buffer from MemoryUtil, reused while the image byte size stays the same. It is freed
     * only when upload sees a new size, or in close.
     */
    private ByteBuffer pixels;
    private boolean closed;

    public ConsoleRenderer(ConsoleLog log) {
        this.log = log;
    }

    public void configure(ConsoleSettings settings) {
        // A new panel does not force a redraw: the new title appears with the next upload caused
        // by a log, footer, size or scale change.
        panel = new ConsolePanel(settings.title());
    }

    public void render(SimpleBufferBuilder bb, RenderElement.DisplayContext ctx, int alpha) {
        if (closed) {
            return;
        }
        // The active unit and its 2D binding are read before anything changes, so the finally
        // block can restore both.
        final int oldActiveTexture = GL32C.glGetInteger(GL32C.GL_ACTIVE_TEXTURE);
        GL32C.glActiveTexture(GL32C.GL_TEXTURE0);
        final int oldTexture = GL32C.glGetInteger(GL32C.GL_TEXTURE_BINDING_2D);
        try {
            final long now = System.nanoTime();
            // Comparing by difference stays correct if nanoTime wraps. With no texture yet, the
            // check runs at once.
            if (texture == 0 || now - nextUpdate >= 0) {
                nextUpdate = now + UPDATE_INTERVAL_NS;
                final String footer = currentFooter();
                final long revision = log.revision();
                // This matches the clamp in ConsolePanel.render, so a context scale of 3 is
                // recorded as 2 and does not cause repeated uploads.
                final int pixelScale = Math.clamp(ctx.scale(), 1, 2);
                if (texture == 0
                        || revision != renderedRevision
                        || !footer.equals(renderedFooter)
                        || ctx.width() != renderedWidth
                        || ctx.height() != renderedHeight
                        || pixelScale != renderedScale) {
                    // Rasterize and upload only when something shown has changed, at most once per
                    // update interval.
                    final BufferedImage image = panel.render(ctx.width(), ctx.height(), pixelScale,
                            log.snapshot(100), footer, log.totalLines());
                    upload(image);
                    // The rendered state is recorded only after upload returns, so a throw there
                    // leads to another attempt on the next interval.
                    renderedRevision = revision;
                    renderedFooter = footer;
                    renderedWidth = ctx.width();
                    renderedHeight = ctx.height();
                    renderedScale = pixelScale;
                }
            }

            // The texture is bound on unit 0, matching the sampler uniform set below.
            GL32C.glBindTexture(GL32C.GL_TEXTURE_2D, texture);
            ctx.elementShader().updateTextureUniform(0);
            ctx.elementShader().updateRenderTypeUniform(ElementShader.RenderType.TEXTURE);
            // Alpha is clamped to 0..255 and scaled to 0..1; for example, 128 gives about 0.502.
            // The result goes into every vertex colour.
            final float a = Math.clamp(alpha, 0, 255) / 255f;
            final float width = ctx.scaledWidth();
            final float height = ctx.scaledHeight();
            // Texture v = 0 is the image's first row, so it is placed at y = 0 and the panel
            // appears upright.
            bb.begin(SimpleBufferBuilder.Format.POS_TEX_COLOR, SimpleBufferBuilder.Mode.QUADS);
            bb.pos(0, 0).tex(0, 0).colour(1, 1, 1, a).endVertex();
            bb.pos(width, 0).tex(1, 0).colour(1, 1, 1, a).endVertex();
            bb.pos(0, height).tex(0, 1).colour(1, 1, 1, a).endVertex();
            bb.pos(width, height).tex(1, 1).colour(1, 1, 1, a).endVertex();
            bb.draw();
        } finally {
            // The binding is restored before the unit, so it goes back on unit 0, where it was
            // read.
            GL32C.glBindTexture(GL32C.GL_TEXTURE_2D, oldTexture);
            GL32C.glActiveTexture(oldActiveTexture);
        }
    }

    /**
     * Copies the ARGB ints into native memory and uploads them. It creates the texture on first
     * use and reallocates storage only when the image size changes.
     */
    private void upload(BufferedImage image) {
        final int width = image.getWidth();
        final int height = image.getHeight();
        // multiplyExact throws on overflow instead of allocating a wrong size. For example, a 1920
        // x 1080 context at scale 2 needs 3840 x 2160 x 4 = 33,177,600 bytes.
        final int byteCount = Math.multiplyExact(Math.multiplyExact(width, height), Integer.BYTES);
        if (pixels == null || pixels.capacity() != byteCount) {
            // memFree accepts the null buffer of the first call.
            MemoryUtil.memFree(pixels);
            pixels = MemoryUtil.memAlloc(byteCount).order(ByteOrder.LITTLE_ENDIAN);
        }
        // clear resets the position to 0, so the int view written below and the buffer handed to
        // OpenGL both start at the first pixel.
        pixels.clear();
        // TYPE_INT_ARGB uses 0xAARRGGBB, which OpenGL can consume as little-endian BGRA bytes.
        pixels.asIntBuffer().put(((DataBufferInt) image.getRaster().getDataBuffer()).getData());
        // Every unpack state changed below is saved here and restored in the finally block, even
        // if an upload call throws.
        final int oldPbo = GL32C.glGetInteger(GL32C.GL_PIXEL_UNPACK_BUFFER_BINDING);
        final int oldAlignment = GL32C.glGetInteger(GL32C.GL_UNPACK_ALIGNMENT);
        final int oldRowLength = GL32C.glGetInteger(GL32C.GL_UNPACK_ROW_LENGTH);
        final int oldSkipRows = GL32C.glGetInteger(GL32C.GL_UNPACK_SKIP_ROWS);
        final int oldSkipPixels = GL32C.glGetInteger(GL32C.GL_UNPACK_SKIP_PIXELS);
        try {
            // The pixels come from client memory, so any bound pixel-unpack buffer is unbound for the
            // upload and restored afterwards.
            GL32C.glBindBuffer(GL32C.GL_PIXEL_UNPACK_BUFFER, 0);
            // Tight packing: each row is width * 4 bytes, with no padding or offsets.
            GL32C.glPixelStorei(GL32C.GL_UNPACK_ALIGNMENT, 1);
            GL32C.glPixelStorei(GL32C.GL_UNPACK_ROW_LENGTH, 0);
            GL32C.glPixelStorei(GL32C.GL_UNPACK_SKIP_ROWS, 0);
            GL32C.glPixelStorei(GL32C.GL_UNPACK_SKIP_PIXELS, 0);
            if (texture == 0) {
                texture = GL32C.glGenTextures();
                GL32C.glBindTexture(GL32C.GL_TEXTURE_2D, texture);
                // Linear filtering and edge clamping are set only once, when the texture name is
                // created.
                GL32C.glTexParameteri(GL32C.GL_TEXTURE_2D, GL32C.GL_TEXTURE_MIN_FILTER, GL32C.GL_LINEAR);
                GL32C.glTexParameteri(GL32C.GL_TEXTURE_2D, GL32C.GL_TEXTURE_MAG_FILTER, GL32C.GL_LINEAR);
                GL32C.glTexParameteri(GL32C.GL_TEXTURE_2D, GL32C.GL_TEXTURE_WRAP_S, GL32C.GL_CLAMP_TO_EDGE);
                GL32C.glTexParameteri(GL32C.GL_TEXTURE_2D, GL32C.GL_TEXTURE_WRAP_T, GL32C.GL_CLAMP_TO_EDGE);
            } else {
                GL32C.glBindTexture(GL32C.GL_TEXTURE_2D, texture);
            }
            // At the same size the texture is updated in place; otherwise glTexImage2D reallocates
            // storage and the new size is recorded.
            if (textureWidth == width && textureHeight == height) {
                GL32C.glTexSubImage2D(GL32C.GL_TEXTURE_2D, 0, 0, 0, width, height,
                        GL32C.GL_BGRA, GL32C.GL_UNSIGNED_BYTE, pixels);
            } else {
                GL32C.glTexImage2D(GL32C.GL_TEXTURE_2D, 0, GL32C.GL_RGBA8, width, height, 0,
                        GL32C.GL_BGRA, GL32C.GL_UNSIGNED_BYTE, pixels);
                textureWidth = width;
                textureHeight = height;
            }
        } finally {
            GL32C.glPixelStorei(GL32C.GL_UNPACK_ALIGNMENT, oldAlignment);
            GL32C.glPixelStorei(GL32C.GL_UNPACK_ROW_LENGTH, oldRowLength);
            GL32C.glPixelStorei(GL32C.GL_UNPACK_SKIP_ROWS, oldSkipRows);
            GL32C.glPixelStorei(GL32C.GL_UNPACK_SKIP_PIXELS, oldSkipPixels);
            GL32C.glBindBuffer(GL32C.GL_PIXEL_UNPACK_BUFFER, oldPbo);
        }
    }

    /**
     * Shows the first progress meter's label, adds a percentage when the meter has steps, and
     * appends the second meter's label if present. For example, progress 0.456 adds "  46%". With
     * no meters, a fixed loading text is used.
     */
    private static String currentFooter() {
        final List<ProgressMeter> meters = StartupNotificationManager.getCurrentProgress();
        if (meters.isEmpty()) {
            return "Loading Minecraft 1.21.1";
        }
        final ProgressMeter meter = meters.getFirst();
        String label = meter.label().getText();
        if (meter.steps() > 0) {
            label += "  " + Math.round(Math.clamp(meter.progress(), 0f, 1f) * 100f) + "%";
        }
        if (meters.size() > 1) {
            label += "  /  " + meters.get(1).label().getText();
        }
        return label;
    }

    @Override
    public void close() {
        // Repeated close calls return at once, so the texture and buffer are released only once.
        if (closed) {
            return;
        }
        // Later render calls become no-ops.
        closed = true;
        // The texture is deleted before the native memory is freed; the finally still frees memory
        // if deletion throws. The builder stays with the early display that lent it.
        try {
            if (texture != 0) {
                GL32C.glDeleteTextures(texture);
                texture = 0;
            }
        } finally {
            MemoryUtil.memFree(pixels);
            pixels = null;
        }
    }
}
