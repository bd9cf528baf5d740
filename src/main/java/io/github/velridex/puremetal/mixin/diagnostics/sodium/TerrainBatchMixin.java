/*
 * Records, for each terrain draw batch, which command ranges came from which section and what mesh
 * bounds those sections have. The ranges list is reset when command filling starts. Each section's
 * local or shared draw-command call is then wrapped to append one range. When the batch is drawn,
 * a profile event is opened over the whole batch. A probe scope can also wrap the draw, and the
 * event is finished whether or not the draw succeeds.
 */
package io.github.velridex.puremetal.mixin.diagnostics.sodium;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import io.github.velridex.puremetal.bench.TerrainDrawProfile;
import io.github.velridex.puremetal.perf.LayerBounds;
import io.github.velridex.puremetal.perf.MeshBounds;
import io.github.velridex.puremetal.perf.TerrainProbeScope;

import java.util.List;

import net.caffeinemc.mods.sodium.client.gpu.device.batch.MultiDrawBatch;
import net.caffeinemc.mods.sodium.client.gpu.device.context.DrawContext;
import net.caffeinemc.mods.sodium.client.render.chunk.DefaultChunkRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.data.SectionRenderDataStorage;
import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Section coordinates and the section index are captured by local-variable slot, so they depend on
 * the target method's local layout.
 */
@Mixin(value = DefaultChunkRenderer.class, remap = false)
public abstract class TerrainBatchMixin {
    @Inject(method = "fillCommandBuffer", at = @At("HEAD"))
    private static void puremetal$resetBatch(CallbackInfo ci, @Local(argsOnly = true) MultiDrawBatch batch) {
        // Attaching an empty list drops ranges left over from the batch's previous fill.
        TerrainDrawProfile.attach(batch, List.of());
    }

    @WrapOperation(
        method = "fillCommandBuffer",
        at = @At(value = "INVOKE", target = "Lnet/caffeinemc/mods/sodium/client/render/chunk/DefaultChunkRenderer;addLocalIndexedDrawCommands(Lnet/caffeinemc/mods/sodium/client/gpu/device/batch/MultiDrawBatch;JI)V"))
    private static void puremetal$localRanges(MultiDrawBatch batch, long data, int mask, Operation<Void> original,
            @Local(index = 15) int x, @Local(index = 16) int y, @Local(index = 17) int z,
            @Local(argsOnly = true) SectionRenderDataStorage storage, @Local(index = 12) int sectionIndex) {
        // The batch size before and after the call gives the range of commands this section added.
        // For example, a size of 10 growing to 13 gives first 10 and count 3.
        int first = batch.size;
        original.call(batch, data, mask);
        // Bounds come from the storage's cached slot when it implements LayerBounds; otherwise the
        // range carries null.
        MeshBounds bounds = storage instanceof LayerBounds measured ? measured.puremetal$bounds(sectionIndex) : null;
        // Section coordinates are multiplied by 16 to get the block origin; section x 3 becomes
        // block x 48.
        TerrainDrawProfile.append(batch, new TerrainDrawProfile.Range(x * 16, y * 16, z * 16, first, batch.size - first, bounds));
    }

    @WrapOperation(
        method = "fillCommandBuffer",
        at = @At(value = "INVOKE", target = "Lnet/caffeinemc/mods/sodium/client/render/chunk/DefaultChunkRenderer;addSharedIndexedDrawCommands(Lnet/caffeinemc/mods/sodium/client/gpu/device/batch/MultiDrawBatch;JI)V"))
    private static void puremetal$sharedRanges(MultiDrawBatch batch, long data, int mask, Operation<Void> original,
            @Local(index = 15) int x, @Local(index = 16) int y, @Local(index = 17) int z,
            @Local(argsOnly = true) SectionRenderDataStorage storage, @Local(index = 12) int sectionIndex) {
        // Same range recording as the local path, applied to shared-index draw commands.
        int first = batch.size;
        original.call(batch, data, mask);
        MeshBounds bounds = storage instanceof LayerBounds measured ? measured.puremetal$bounds(sectionIndex) : null;
        TerrainDrawProfile.append(batch, new TerrainDrawProfile.Range(x * 16, y * 16, z * 16, first, batch.size - first, bounds));
    }

    @WrapOperation(
        method = "render",
        at = @At(value = "INVOKE", target = "Lnet/caffeinemc/mods/sodium/client/gpu/device/batch/MultiDrawBatch;draw(Lnet/caffeinemc/mods/sodium/client/gpu/device/context/DrawContext;)V"))
    private void puremetal$batchSubmission(MultiDrawBatch batch, DrawContext context, Operation<Void> original,
            @Local(argsOnly = true) TerrainRenderPass layer, @Local(index = 15) RenderRegion region) {
        // The layer is classed as translucent first, then cutout if it supports fragment discard,
        // otherwise opaque.
        TerrainDrawProfile event = TerrainDrawProfile.start("sodium",
                layer.isTranslucent() ? "translucent" : layer.supportsFragmentDiscard() ? "cutout" : "opaque",
                batch.size);
        event.match(batch, 0, batch.size);
        // The probe scope is opened only for opaque layers while probing is enabled. Otherwise the
        // resource is null, and try-with-resources then skips closing it.
        try (TerrainProbeScope scope = TerrainProbeScope.ENABLED && !layer.isTranslucent()
                && !layer.supportsFragmentDiscard()
                ? TerrainProbeScope.batch(batch, 0, batch.size, true, region.getOriginX(), region.getOriginY(), region.getOriginZ())
                : null) {
            original.call(batch, context);
            // This is set only when the original draw returns normally, so a draw that throws
            // leaves the event unsubmitted.
            event.submitted = true;
        } finally {
            // Runs even when the draw throws, so every started event is finished.
            event.finish();
        }
    }
}
