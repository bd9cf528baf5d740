// Stand-in for Sodium's fluid renderer (net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.FluidRenderer), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline;

import net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildBuffers;
import net.caffeinemc.mods.sodium.client.render.chunk.translucent_sorting.TranslucentGeometryCollector;
import net.caffeinemc.mods.sodium.client.world.LevelSlice;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/** Draws one fluid block of a section into the build buffers; the platform provides the implementation. */
public abstract class FluidRenderer {
    public abstract void render(LevelSlice level, BlockState blockState, FluidState fluidState, BlockPos blockPos,
            BlockPos offset, TranslucentGeometryCollector collector, ChunkBuildBuffers buffers);
}
