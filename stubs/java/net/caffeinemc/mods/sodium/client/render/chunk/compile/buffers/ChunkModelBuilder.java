// Stand-in for Sodium's chunk model builder (net.caffeinemc.mods.sodium.client.render.chunk.compile.buffers.ChunkModelBuilder), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.buffers;

import net.caffeinemc.mods.sodium.client.model.quad.properties.ModelQuadFacing;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public interface ChunkModelBuilder {
    ChunkMeshBufferBuilder getVertexBuffer(ModelQuadFacing facing);

    /** Records a sprite the section's geometry uses (for animated textures). */
    void addSprite(TextureAtlasSprite sprite);
}
