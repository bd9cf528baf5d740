// Stand-in for Sodium's per-worker render cache (net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.BlockRenderCache), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline;

import net.caffeinemc.mods.sodium.client.world.LevelSlice;
import net.caffeinemc.mods.sodium.fabric.render.FluidRendererImpl;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.FluidStateModelSet;

/** What one build worker draws with: its level slice, the block and fluid renderers and the model sets. */
public class BlockRenderCache {
    private final LevelSlice worldSlice = new LevelSlice();
    private final BlockStateModelSet blockModels;
    private final BlockRenderer blockRenderer;
    private final FluidRenderer fluidRenderer;

    public BlockRenderCache(BlockStateModelSet blockModels, FluidStateModelSet fluidModels, BlockColors colors, boolean ambientOcclusion) {
        this.blockModels = blockModels;
        this.blockRenderer = new BlockRenderer(colors, ambientOcclusion);
        this.fluidRenderer = new FluidRendererImpl(fluidModels);
    }

    public LevelSlice getWorldSlice() { return worldSlice; }

    public BlockStateModelSet getBlockModels() { return blockModels; }

    public BlockRenderer getBlockRenderer() { return blockRenderer; }

    public FluidRenderer getFluidRenderer() { return fluidRenderer; }
}
