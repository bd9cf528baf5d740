/*
 * Wraps the multi-draw submission of the separate direct terrain path, so each call is recorded as
 * a "vanilla-direct" TerrainDrawProfile event with the layer name and the draw count. For the
 * SOLID layer, when TerrainProbeScope is enabled, a probe scope spans the real submission.
 */
package io.github.velridex.puremetal.mixin.diagnostics;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.IndexType;

import io.github.velridex.puremetal.bench.TerrainDrawProfile;
import io.github.velridex.puremetal.perf.TerrainProbeScope;

import java.util.Collection;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Profiles the separate direct terrain draw path. */
@Mixin(targets = "net.minecraft.client.renderer.chunk.ChunkSectionsToRender$DrawSeparate")
public abstract class TerrainDirectDrawMixin {
	@WrapOperation(method = "render",
		at = @At(value = "INVOKE",
			target = "Lcom/mojang/renderpearl/api/commands/RenderPass;drawMultipleIndexed(Ljava/util/Collection;Lcom/mojang/renderpearl/api/buffers/GpuBuffer;Lcom/mojang/renderpearl/api/pipeline/IndexType;Ljava/util/Collection;Ljava/lang/Object;)V"))
	private void puremetal$directSubmission(
		RenderPass pass,
		Collection<?> draws,
		GpuBuffer indexBuffer,
		IndexType indexType,
		Collection<String> uniformNames,
		Object uniformData,
		Operation<Void> original,
		@Local(argsOnly = true) ChunkSectionLayer layer) {
		TerrainDrawProfile event = TerrainDrawProfile.start("vanilla-direct", layer.name(), draws.size());
		for (Object draw : draws) {
			// Each draw object is matched on its own, with 0 and 1 as the other two arguments.
			event.match(draw, 0, 1);
		}
		// Try-with-resources accepts a null resource and then skips close, so other layers, or a
		// disabled probe, run the draw with no scope.
		try (TerrainProbeScope ignored = TerrainProbeScope.ENABLED
			&& layer.name().equals("SOLID") ? TerrainProbeScope.direct(draws) : null) {
			original.call(pass, draws, indexBuffer, indexType, uniformNames, uniformData);
			// Set only after the real call returns, so a submission that throws is finished
			// without submitted being set here.
			event.submitted = true;
		} finally {
			// finish runs whether or not the submission threw.
			event.finish();
		}
	}
}
