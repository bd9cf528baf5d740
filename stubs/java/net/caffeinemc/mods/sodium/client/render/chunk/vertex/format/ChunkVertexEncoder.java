// Stand-in for Sodium's chunk vertex encoder (net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexEncoder), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.client.render.chunk.vertex.format;

import java.nio.ByteBuffer;

/** Writes one vertex at the buffer's position and advances it by the format's stride. */
public interface ChunkVertexEncoder {
    void write(ByteBuffer out, int materialBits, Vertex vertex);

    /** One terrain vertex: position relative to the section origin, ARGB/ABGR colour, ambient occlusion, UV, packed light. */
    final class Vertex {
        public float x, y, z;
        public int color;
        public float ao;
        public float u, v;
        public int light;

        public static Vertex[] uninitializedQuad() {
            Vertex[] quad = new Vertex[4];
            for (int i = 0; i < 4; i++) quad[i] = new Vertex();
            return quad;
        }
    }
}
