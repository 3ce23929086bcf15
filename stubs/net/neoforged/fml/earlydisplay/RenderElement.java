// Stand-in for the NeoForge loader's RenderElement: only its DisplayContext.
package net.neoforged.fml.earlydisplay;

public final class RenderElement {
    private RenderElement() {
    }

    /** The early window's size in pixels, its scale and the shader that elements draw with. */
    public record DisplayContext(int width, int height, int scale, ElementShader elementShader) {
        public int scaledWidth() {
            return width * scale;
        }

        public int scaledHeight() {
            return height * scale;
        }
    }
}
