// Stand-in for Sodium's mesh vertex buffer builder (net.caffeinemc.mods.sodium.client.render.chunk.compile.buffers.ChunkMeshBufferBuilder), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.buffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.caffeinemc.mods.sodium.client.render.chunk.terrain.material.Material;
import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexEncoder;
import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexType;

/** Encoded vertices of one facing of one pass, growing as quads are pushed. */
public final class ChunkMeshBufferBuilder {
    private final ChunkVertexEncoder encoder;
    private final int stride;
    private ByteBuffer buffer;
    private int count;

    public ChunkMeshBufferBuilder(ChunkVertexType vertexType, int initialVertices) {
        this.encoder = vertexType.getEncoder();
        this.stride = vertexType.getVertexSize();
        this.buffer = ByteBuffer.allocateDirect(initialVertices * stride).order(ByteOrder.nativeOrder());
    }

    public void push(ChunkVertexEncoder.Vertex[] vertices, Material material) {
        if (buffer.remaining() < vertices.length * stride) {
            ByteBuffer grown = ByteBuffer.allocateDirect(Math.max(buffer.capacity() * 2, buffer.position() + vertices.length * stride))
                    .order(ByteOrder.nativeOrder());
            grown.put(buffer.flip());
            buffer = grown;
        }
        int bits = material.bits();
        for (ChunkVertexEncoder.Vertex vertex : vertices) encoder.write(buffer, bits, vertex);
        count += vertices.length;
    }

    public void start() {
        buffer.clear();
        count = 0;
    }

    public int count() { return count; }

    public boolean isEmpty() { return count == 0; }

    /** The encoded vertices pushed since start(), as a read-only view. */
    public ByteBuffer slice() {
        return buffer.slice(0, count * stride).asReadOnlyBuffer().order(ByteOrder.nativeOrder());
    }
}
