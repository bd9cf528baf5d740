// Stand-in for Fabric API's fluid rendering entry points (net.fabricmc.fabric.api.client.render.fluid.v1.FluidRendering), for building and running Pure Metal here.
package net.fabricmc.fabric.api.client.render.fluid.v1;

import net.fabricmc.fabric.impl.client.rendering.fluid.FluidRenderingImpl;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.FluidRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public final class FluidRendering {
    private FluidRendering() {}

    /** What a renderer (vanilla or Sodium) does for a fluid when a handler asks for the default look. */
    public interface DefaultRenderer {
        void render(FluidRenderer fluidRenderer, FluidRenderHandler handler, BlockAndTintGetter level, BlockPos pos,
                FluidRenderer.Output output, BlockState blockState, FluidState fluidState);
    }

    /** Runs the handler with defaultRenderer standing for "the default look" while it runs. */
    public static void render(FluidRenderer fluidRenderer, FluidRenderHandler handler, BlockAndTintGetter level,
            BlockPos pos, FluidRenderer.Output output, BlockState blockState, FluidState fluidState,
            DefaultRenderer defaultRenderer) {
        FluidRenderingImpl.render(fluidRenderer, handler, level, pos, output, blockState, fluidState, defaultRenderer);
    }

    public static void renderDefault(FluidRenderer fluidRenderer, FluidRenderHandler handler, BlockAndTintGetter level,
            BlockPos pos, FluidRenderer.Output output, BlockState blockState, FluidState fluidState) {
        FluidRenderingImpl.renderDefault(fluidRenderer, handler, level, pos, output, blockState, fluidState);
    }
}
