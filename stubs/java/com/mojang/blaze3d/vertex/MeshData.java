// Stand-in for Minecraft's built mesh (com.mojang.blaze3d.vertex.MeshData), for building and running Pure Metal here.
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.nio.ByteBuffer;

import org.jspecify.annotations.Nullable;

/** Vertex bytes in drawState's format, with optional indices. */
public final class MeshData {
    private final ByteBuffer vertexBuffer;
    private final @Nullable ByteBuffer indexBuffer;
    private final DrawState drawState;

    public MeshData(ByteBuffer vertexBuffer, @Nullable ByteBuffer indexBuffer, DrawState drawState) {
        this.vertexBuffer = vertexBuffer;
        this.indexBuffer = indexBuffer;
        this.drawState = drawState;
    }

    public ByteBuffer vertexBuffer() {
        return vertexBuffer;
    }

    public @Nullable ByteBuffer indexBuffer() {
        return indexBuffer;
    }

    public DrawState drawState() {
        return drawState;
    }

    public record DrawState(VertexFormat format, int vertexCount, int indexCount, IndexType indexType) {}
}
