/*
 * Runs a coarse mesher alongside Sodium's meshing of one section, with all four hooks sharing it
 * only through CoarseMesher's static per-thread calls. puremetal$begin starts it with the worker's
 * slice and the section origin just before the block renderer is prepared. For each block and
 * fluid, the block and fluid wraps then ask CoarseMesher.current() whether to emit merged geometry
 * into the build buffers or to skip Sodium's own render. puremetal$lod surrounds the whole execute
 * call, ends the mesher and stores the byte state it returns on the build output.
 */
package io.github.velridex.puremetal.mixin.lod.sodium;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import io.github.velridex.puremetal.lod.CoarseMesher;
import io.github.velridex.puremetal.lod.LodState;
import io.github.velridex.puremetal.lod.sodium.SodiumEmitter;
import io.github.velridex.puremetal.lod.sodium.WaterTopHook;

import net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildBuffers;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildContext;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildOutput;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.BlockRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.FluidRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.tasks.ChunkBuilderMeshingTask;
import net.caffeinemc.mods.sodium.client.render.chunk.translucent_sorting.TranslucentGeometryCollector;
import net.caffeinemc.mods.sodium.client.util.task.CancellationToken;
import net.caffeinemc.mods.sodium.client.world.LevelSlice;
import net.caffeinemc.mods.sodium.client.world.cloned.ChunkRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Runs the coarse mesher around Sodium's section meshing: it begins once the worker's slice holds
 * the section, blocks under a merged cell or hidden plant are skipped, merged cells and 2×2 water
 * sheets go straight into the build buffers, and the pass's LOD state lands on the output.
 */
@Mixin(value = ChunkBuilderMeshingTask.class, remap = false)
public abstract class ChunkBuilderMeshingTaskMixin {
    /**
     * Descriptor of execute(ChunkBuildContext, CancellationToken) returning ChunkBuildOutput,
     * which is the target of all four injectors; remap is off, so the string must match Sodium's
     * method exactly as written.
     */
    @Unique private static final String EXECUTE = "execute(Lnet/caffeinemc/mods/sodium/client/render/chunk/compile/ChunkBuildContext;Lnet/caffeinemc/mods/sodium/client/util/task/CancellationToken;)Lnet/caffeinemc/mods/sodium/client/render/chunk/compile/ChunkBuildOutput;";

    /**
     * Read only in puremetal$begin, which takes the section origin from it.
     */
    @Shadow @Final private ChunkRenderContext renderContext;

    /** end() runs on every exit (output, cancelled null, exception), so the thread's mesher never stays active. */
    @WrapMethod(method = EXECUTE)
    private ChunkBuildOutput puremetal$lod(ChunkBuildContext context, CancellationToken token,
            Operation<ChunkBuildOutput> original) {
        try {
            ChunkBuildOutput output = original.call(context, token);
            // The state is taken only after the original pass has finished, since the block and
            // fluid hooks fill the mesher during that call.
            byte state = CoarseMesher.end();
            // A cancelled build returns null and gets no state; the cast relies on the output
            // object being a LodState at run time.
            if (output != null) ((LodState) output).puremetal$setLodState(state);
            return output;
        } finally {
            // On a normal return this is a second end() after the one above, and its result is
            // discarded; the state that matters was already stored.
            CoarseMesher.end();
        }
    }

    /** Before the block renderer starts on the section, when the slice already holds its copy. */
    @Inject(method = EXECUTE, at = @At(value = "INVOKE", target = "Lnet/caffeinemc/mods/sodium/client/render/chunk/compile/pipeline/BlockRenderer;prepare(Lnet/caffeinemc/mods/sodium/client/render/chunk/compile/ChunkBuildBuffers;Lnet/caffeinemc/mods/sodium/client/world/LevelSlice;Lnet/caffeinemc/mods/sodium/client/render/chunk/translucent_sorting/TranslucentGeometryCollector;)V"))
    private void puremetal$begin(ChunkBuildContext context, CancellationToken token,
            CallbackInfoReturnable<ChunkBuildOutput> cir) {
        // Section coordinates, not block coordinates, are passed on, so the mesher receives the
        // section's index on each axis.
        SectionPos origin = renderContext.getOrigin();
        Minecraft mc = Minecraft.getInstance();
        // The ambient occlusion option is read per section build, so a changed setting affects the
        // next section that is meshed; the fluid model set is passed only when
        // WaterTopHook.supported() is true, otherwise null.
        CoarseMesher.begin(context.cache.getWorldSlice(), origin.x(), origin.y(), origin.z(),
                mc.options.ambientOcclusion().get(), context.cache.getBlockModels(), mc.getBlockColors(),
                WaterTopHook.supported() ? mc.getModelManager().getFluidStateModelSet() : null);
    }

    /**
     * The trailing ChunkBuildContext parameter is captured from the arguments of execute, which
     * gives access to the build buffers for the emitter.
     */
    @WrapOperation(method = EXECUTE, at = @At(value = "INVOKE", target = "Lnet/caffeinemc/mods/sodium/client/render/chunk/compile/pipeline/BlockRenderer;renderModel(Lnet/minecraft/client/renderer/block/dispatch/BlockStateModel;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/BlockPos;)V"))
    private void puremetal$block(BlockRenderer renderer, BlockStateModel model, BlockState state, BlockPos pos,
            BlockPos offset, Operation<Void> original, ChunkBuildContext context) {
        // Null when no mesher is active on this thread; the block is then rendered by Sodium
        // unchanged.
        CoarseMesher m = CoarseMesher.current();
        // Masking with 15 gives the position inside the 16-block section even for negative world
        // coordinates, e.g. x = -1 gives 15 and x = 33 gives 1.
        int lx = pos.getX() & 15, ly = pos.getY() & 15, lz = pos.getZ() & 15;
        if (m != null) {
            // Emission comes before the cover test so that a merged cell's geometry is still
            // written when its origin block is itself covered and skipped.
            m.emitIfOrigin(lx, ly, lz, SodiumEmitter.of(context.buffers));
            // A covered block never reaches Sodium's renderModel, so it adds no quads of its own.
            if (m.covers(lx, ly, lz)) return;
        }
        original.call(renderer, model, state, pos, offset);
    }

    /**
     * Wraps each fluid render call in execute; here the collector and buffers come straight from
     * the call's own arguments.
     */
    @WrapOperation(method = EXECUTE, at = @At(value = "INVOKE", target = "Lnet/caffeinemc/mods/sodium/client/render/chunk/compile/pipeline/FluidRenderer;render(Lnet/caffeinemc/mods/sodium/client/world/LevelSlice;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/material/FluidState;Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/BlockPos;Lnet/caffeinemc/mods/sodium/client/render/chunk/translucent_sorting/TranslucentGeometryCollector;Lnet/caffeinemc/mods/sodium/client/render/chunk/compile/ChunkBuildBuffers;)V"))
    private void puremetal$fluid(FluidRenderer renderer, LevelSlice slice, BlockState state, FluidState fluid,
            BlockPos pos, BlockPos offset, TranslucentGeometryCollector collector, ChunkBuildBuffers buffers,
            Operation<Void> original) {
        CoarseMesher m = CoarseMesher.current();
        // Same section-local masking as in the block wrap.
        int lx = pos.getX() & 15, ly = pos.getY() & 15, lz = pos.getZ() & 15;
        // The sheet is drawn here; DefaultFluidRendererMixin hides the four single tops under it.
        if (m != null && m.startsWaterTop(lx, ly, lz)) m.emitWaterTop(lx, ly, lz, SodiumEmitter.of(buffers, collector));
        // The fluid is always rendered by Sodium as well; the sheet is added to it, and the tops
        // that would overlap it are suppressed elsewhere.
        original.call(renderer, slice, state, fluid, pos, offset, collector, buffers);
    }
}
