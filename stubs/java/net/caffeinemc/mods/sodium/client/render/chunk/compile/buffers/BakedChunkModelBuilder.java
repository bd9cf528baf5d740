// Stand-in for Sodium's baked chunk model builder (net.caffeinemc.mods.sodium.client.render.chunk.compile.buffers.BakedChunkModelBuilder), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.buffers;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.caffeinemc.mods.sodium.client.model.quad.properties.ModelQuadFacing;
import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** One vertex buffer per facing, plus the sprites used, for one render pass. */
public final class BakedChunkModelBuilder implements ChunkModelBuilder {
    private final ChunkMeshBufferBuilder[] vertexBuffers = new ChunkMeshBufferBuilder[ModelQuadFacing.COUNT];
    private final Set<TextureAtlasSprite> sprites = Collections.newSetFromMap(new IdentityHashMap<>());

    public BakedChunkModelBuilder(ChunkVertexType vertexType) {
        for (int i = 0; i < vertexBuffers.length; i++) vertexBuffers[i] = new ChunkMeshBufferBuilder(vertexType, 256);
    }

    @Override public ChunkMeshBufferBuilder getVertexBuffer(ModelQuadFacing facing) { return vertexBuffers[facing.ordinal()]; }

    @Override public void addSprite(TextureAtlasSprite sprite) { sprites.add(sprite); }

    public Set<TextureAtlasSprite> getSprites() { return sprites; }

    public void begin() {
        for (ChunkMeshBufferBuilder buffer : vertexBuffers) buffer.start();
        sprites.clear();
    }
}
