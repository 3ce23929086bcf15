// Stand-in for the NeoForge loader's progress Message: plain text only.
package net.neoforged.fml.loading.progress;

public record Message(String text) {
    public String getText() {
        return text;
    }
}
