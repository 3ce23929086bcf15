// Stand-in for the NeoForge loader's SimpleBufferBuilder: draws nothing, keeps the vertices of its batch.
package net.neoforged.fml.earlydisplay;

import java.util.ArrayList;
import java.util.List;

public final class SimpleBufferBuilder implements AutoCloseable {
    public enum Format { POS_TEX_COLOR }

    public enum Mode { QUADS }

    private final List<float[]> vertices = new ArrayList<>();
    private final float[] vertex = new float[8];

    public void begin(Format format, Mode mode) {
        vertices.clear();
    }

    public SimpleBufferBuilder pos(float x, float y) {
        vertex[0] = x;
        vertex[1] = y;
        return this;
    }

    public SimpleBufferBuilder tex(float u, float v) {
        vertex[2] = u;
        vertex[3] = v;
        return this;
    }

    public SimpleBufferBuilder colour(float r, float g, float b, float a) {
        vertex[4] = r;
        vertex[5] = g;
        vertex[6] = b;
        vertex[7] = a;
        return this;
    }

    public void endVertex() {
        vertices.add(vertex.clone());
    }

    public void draw() {
    }

    /** The batch begun last: x, y, u, v, r, g, b, a of each vertex. */
    public List<float[]> vertices() {
        return List.copyOf(vertices);
    }

    @Override
    public void close() {
        vertices.clear();
    }
}
