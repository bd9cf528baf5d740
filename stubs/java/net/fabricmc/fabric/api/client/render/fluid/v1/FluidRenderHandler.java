// Stand-in for Fabric API's fluid render handler (net.fabricmc.fabric.api.client.render.fluid.v1.FluidRenderHandler), for building and running Pure Metal here.
package net.fabricmc.fabric.api.client.render.fluid.v1;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.FluidRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/** Draws one fluid block; a handler that draws nothing of its own falls back to the default renderer. */
public interface FluidRenderHandler {
    default void renderFluid(FluidRenderer fluidRenderer, BlockPos pos, BlockAndTintGetter level,
            FluidRenderer.Output output, BlockState blockState, FluidState fluidState) {
        FluidRendering.renderDefault(fluidRenderer, this, level, pos, output, blockState, fluidState);
    }
}
