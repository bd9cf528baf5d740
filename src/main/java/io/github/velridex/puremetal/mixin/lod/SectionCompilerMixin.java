/*
 * Wraps vanilla's section compile so the coarse mesher is active for exactly one compile at a
 * time. compile begins the mesher with the section origin and the compiler's model, colour and
 * ambient occlusion settings, then runs the original compile, whose block and fluid tesselate
 * calls are intercepted below through CoarseMesher.current(). Afterwards the mesher's end state is
 * stored on the results through LodState. The fluid top faces the sheet replaces are hidden
 * separately in FluidRendererMixin.
 */
package io.github.velridex.puremetal.mixin.lod;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import io.github.velridex.puremetal.lod.CoarseMesher;
import io.github.velridex.puremetal.lod.LodState;
import io.github.velridex.puremetal.lod.VanillaEmitter;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.renderer.SectionBufferBuilderPack;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.BlockQuadOutput;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.FluidRenderer;
import net.minecraft.client.renderer.block.FluidStateModelSet;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.chunk.SectionCompiler;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Runs the coarse mesher around a vanilla section compile: blocks under a merged cell or hidden
 * plant are skipped, each merged cell and 2×2 water sheet is drawn once from its origin block, and
 * the pass's LOD state lands on the results.
 */
@Mixin(SectionCompiler.class)
public abstract class SectionCompilerMixin {
    /**
     * These shadowed settings feed CoarseMesher.begin, so merged geometry is built with the same
     * ambient occlusion flag, models and colours as the vanilla blocks around it.
     */
    @Shadow @Final private boolean ambientOcclusion;
    @Shadow @Final private BlockStateModelSet blockModels;
    @Shadow @Final private FluidStateModelSet fluidModels;
    @Shadow @Final private BlockColors blockColors;

    /** end() runs even when the compile throws, so the thread's mesher never stays active. */
    @WrapMethod(method = "compile")
    private SectionCompiler.Results puremetal$lod(SectionPos section, BlockAndTintGetter region,
            SectionBufferBuilderPack buffers, Operation<SectionCompiler.Results> original) {
        // begin must come before original.call, so that current() is non-null when the wrapped
        // tesselate calls run inside the compile.
        CoarseMesher.begin(region, section.x(), section.y(), section.z(), ambientOcclusion, blockModels,
                blockColors, fluidModels);
        try {
            SectionCompiler.Results results = original.call(section, region, buffers);
            // The state is taken before the finally block runs, so the results carry this pass's
            // value.
            byte state = CoarseMesher.end();
            ((LodState) (Object) results).puremetal$setLodState(state);
            return results;
        } finally {
            CoarseMesher.end();
            // The vanilla emitter is ended in the same finally block, after the mesher, so it is
            // ended even when the compile throws.
            VanillaEmitter.end();
        }
    }

    @WrapOperation(method = "compile", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/block/ModelBlockRenderer;tesselateBlock(Lnet/minecraft/client/renderer/block/BlockQuadOutput;FFFLnet/minecraft/client/renderer/block/BlockAndTintGetter;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/client/renderer/block/dispatch/BlockStateModel;J)V"))
    private void puremetal$block(ModelBlockRenderer renderer, BlockQuadOutput output, float x, float y, float z,
            BlockAndTintGetter level, BlockPos pos, BlockState state, BlockStateModel model, long seed,
            Operation<Void> original) {
        CoarseMesher m = CoarseMesher.current();
        // Masking with 15 gives the block's position inside its 16-block section, also for
        // negative coordinates: x = -3 gives 13, and x = 35 gives 3.
        int lx = pos.getX() & 15, ly = pos.getY() & 15, lz = pos.getZ() & 15;
        if (m != null) {
            // Emission comes before the covers test, so an origin block that is itself covered
            // still produces the merged cell.
            m.emitIfOrigin(lx, ly, lz, VanillaEmitter.of(output));
            // A covered block returns without calling the original, so its own vanilla quads are
            // never written.
            if (m.covers(lx, ly, lz)) return;
        }
        original.call(renderer, output, x, y, z, level, pos, state, model, seed);
    }

    @WrapOperation(method = "compile", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/block/FluidRenderer;tesselate(Lnet/minecraft/client/renderer/block/BlockAndTintGetter;Lnet/minecraft/core/BlockPos;Lnet/minecraft/client/renderer/block/FluidRenderer$Output;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/material/FluidState;)V"))
    private void puremetal$fluid(FluidRenderer renderer, BlockAndTintGetter level, BlockPos pos,
            FluidRenderer.Output output, BlockState state, FluidState fluid, Operation<Void> original) {
        CoarseMesher m = CoarseMesher.current();
        int lx = pos.getX() & 15, ly = pos.getY() & 15, lz = pos.getZ() & 15;
        // The 2×2 sheet is drawn once, from its starting block; the original fluid call still runs
        // for the sides and bottom.
        if (m != null && m.startsWaterTop(lx, ly, lz)) m.emitWaterTop(lx, ly, lz, VanillaEmitter.ofFluid(output));
        original.call(renderer, level, pos, output, state, fluid);
    }
}
