// Stand-in for Sodium's default materials (net.caffeinemc.mods.sodium.client.render.chunk.terrain.material.DefaultMaterials), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.client.render.chunk.terrain.material;

import net.caffeinemc.mods.sodium.client.render.chunk.terrain.DefaultTerrainRenderPasses;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.material.parameters.AlphaCutoffParameter;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;

public final class DefaultMaterials {
    public static final Material SOLID = new Material(DefaultTerrainRenderPasses.SOLID, AlphaCutoffParameter.ZERO, true);
    public static final Material CUTOUT = new Material(DefaultTerrainRenderPasses.CUTOUT, AlphaCutoffParameter.HALF, true);
    public static final Material TRANSLUCENT = new Material(DefaultTerrainRenderPasses.TRANSLUCENT, AlphaCutoffParameter.ZERO, true);

    private DefaultMaterials() {}

    public static Material forChunkLayer(ChunkSectionLayer layer) {
        if (layer.translucent()) return TRANSLUCENT;
        return layer == ChunkSectionLayer.SOLID ? SOLID : CUTOUT;
    }
}
