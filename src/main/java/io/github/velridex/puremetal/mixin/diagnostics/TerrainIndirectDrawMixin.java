/*
 * Wraps each drawIndexedIndirect call of the indirect terrain path and records a
 * "vanilla-indirect" TerrainDrawProfile event for the layer and the number of commands sent. The
 * event is matched to the slice of the GpuMultiDrawIndexedIndirect group that those commands come
 * from.
 */
package io.github.velridex.puremetal.mixin.diagnostics;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;

import io.github.velridex.puremetal.bench.TerrainDrawProfile;
import io.github.velridex.puremetal.perf.TerrainProbeScope;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Profiles vanilla indirect terrain batches. */
@Mixin(targets = "net.minecraft.client.renderer.chunk.ChunkSectionsToRender$DrawIndirect")
public abstract class TerrainIndirectDrawMixin {
	@WrapOperation(method = "render",
		at = @At(value = "INVOKE",
			target = "Lcom/mojang/renderpearl/api/commands/RenderPass;drawIndexedIndirect(Lcom/mojang/renderpearl/api/buffers/GpuBufferSlice;I)V"))
	private void puremetal$indirectSubmission(RenderPass pass,
		GpuBufferSlice commands,
		int drawCount,
		Operation<Void> original,
		@Local(argsOnly = true) ChunkSectionLayer layer,
		@Local(index = 11) ChunkSectionsToRender.GpuMultiDrawIndexedIndirect group,
		@Local(index = 16) int remaining) {
		TerrainDrawProfile event = TerrainDrawProfile.start("vanilla-indirect", layer.name(), drawCount);
		// The slice starts at group.drawCount() minus remaining: a group of 10 draws with 4
		// remaining gives start 6, and this call covers drawCount commands from there.
		event.match(group, group.drawCount() - remaining, drawCount);
		// For SOLID with probes enabled, a batch scope covers the same slice; otherwise the
		// resource is null and nothing is closed.
		try (TerrainProbeScope ignored = TerrainProbeScope.ENABLED
			&& layer.name().equals("SOLID") ? TerrainProbeScope.batch(group,
			group.drawCount() - remaining, drawCount, false, 0, 0, 0) : null) {
			original.call(pass, commands, drawCount);
			// Reached only if the submission returns normally, while finish in the finally block
			// runs either way.
			event.submitted = true;
		} finally {
			event.finish();
		}
	}
}
