// Stand-in for Sodium's chunk build context (net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildContext), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.client.render.chunk.compile;

import net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.BlockRenderCache;
import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexType;

/** What one build worker reuses from section to section. */
public class ChunkBuildContext {
    public final ChunkBuildBuffers buffers;
    public final BlockRenderCache cache;

    public ChunkBuildContext(ChunkVertexType vertexType, BlockRenderCache cache) {
        this.buffers = new ChunkBuildBuffers(vertexType);
        this.cache = cache;
    }
}
