// Stand-in for the NeoForge loader's ElementShader: the early display's shader; plain, it sets nothing.
package net.neoforged.fml.earlydisplay;

public class ElementShader {
    public enum RenderType { TEXTURE }

    public void updateTextureUniform(int unit) {
    }

    public void updateRenderTypeUniform(RenderType type) {
    }
}
