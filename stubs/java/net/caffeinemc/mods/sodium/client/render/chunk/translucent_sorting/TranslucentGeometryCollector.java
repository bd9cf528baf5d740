// Stand-in for Sodium's translucent geometry collector (net.caffeinemc.mods.sodium.client.render.chunk.translucent_sorting.TranslucentGeometryCollector), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.client.render.chunk.translucent_sorting;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.caffeinemc.mods.sodium.client.model.quad.properties.ModelQuadFacing;
import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexEncoder;

/**
 * Sees each translucent quad of a section before it is buffered, and takes (drops) a quad that
 * repeats one already seen with the same normal and corners, because such copies only z-fight.
 */
public final class TranslucentGeometryCollector {
    private final LongOpenHashSet seen = new LongOpenHashSet();

    /** True when the quad was taken by the collector and must not be buffered again. */
    public boolean appendQuad(ChunkVertexEncoder.Vertex[] vertices, ModelQuadFacing facing, int packedNormal) {
        long key = packedNormal;
        for (ChunkVertexEncoder.Vertex vertex : vertices) {
            key = key * 31 + Math.round(vertex.x * 1024.0f);
            key = key * 31 + Math.round(vertex.y * 1024.0f);
            key = key * 31 + Math.round(vertex.z * 1024.0f);
        }
        return !seen.add(key);
    }
}
