/*
 * Tags the terrain draw objects that LevelRenderer builds with TerrainDrawProfile ranges, so a
 * profiled submission can be tied back to a section and its measured bounds. Each indexed draw
 * gets its layer's bounds, at zero coordinates, as soon as it is created. Direct draws and
 * indirect groups read those bounds back from their source indexed draws. They add the section
 * coordinates, found by using baseInstance as an index into the section list. When a source draw
 * carries no metadata, the list comes back empty and the bounds stay null.
 */
package io.github.velridex.puremetal.mixin.diagnostics;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.IndexType;

import io.github.velridex.puremetal.bench.TerrainDrawProfile;
import io.github.velridex.puremetal.perf.LayerBounds;
import io.github.velridex.puremetal.perf.MeshBounds;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.client.renderer.DynamicGpuData;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.client.renderer.chunk.CompiledSectionMesh;
import net.minecraft.client.renderer.chunk.SectionMesh;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Associates per-section identity and measured bounds with vanilla indirect and direct batches. */
@SuppressWarnings("target")
@Mixin(LevelRenderer.class)
public abstract class TerrainPrepareMixin {
	/** Attaches the section mesh's measured bounds for the layer to every indexed draw. */
	@WrapOperation(method = "extractSectionDrawGroups",
		at = @At(value = "NEW",
			target = "net/minecraft/client/renderer/DynamicGpuData$IndexedDraw"))
	private DynamicGpuData.IndexedDraw puremetal$meshMetadata(
		int indexCount,
		int instanceCount,
		int firstIndex,
		int baseVertex,
		int baseInstance,
		Operation<DynamicGpuData.IndexedDraw> original,
		@Local(index = 13) SectionMesh mesh,
		@Local(index = 19) ChunkSectionLayer layer) {
		DynamicGpuData.IndexedDraw draw = original.call(
			indexCount, instanceCount, firstIndex, baseVertex, baseInstance);
		// bounds only exist for compiled meshes whose layer has been uploaded
		MeshBounds bounds = mesh instanceof CompiledSectionMesh compiled
			&& mesh instanceof LayerBounds measured
			&& compiled.isVertexBufferUploaded(layer)
			? measured.puremetal$bounds(layer) : null;
		// Attaches one range at coordinates 0, 0, 0, with 0 and 1 as the next two arguments; the
		// bounds may be null here, and the later wraps pass them on unchanged.
		TerrainDrawProfile.attach(draw, List.of(new TerrainDrawProfile.Range(
			0, 0, 0, 0, 1, bounds)));
		return draw;
	}

	/** Attaches the section's coordinates and the source draw's bounds to each direct draw. */
	@WrapOperation(method = "prepareChunkRenders",
		at = @At(value = "NEW",
			target = "com/mojang/renderpearl/api/commands/RenderPass$Draw"))
	private RenderPass.Draw<GpuBufferSlice[]> puremetal$directMetadata(
		int slot,
		GpuBuffer vertexBuffer,
		GpuBuffer indexBuffer,
		IndexType indexType,
		int firstIndex,
		int indexCount,
		int baseVertex,
		BiConsumer<String, GpuBufferSlice[]> uploadUniforms,
		Operation<RenderPass.Draw<GpuBufferSlice[]>> original,
		@Local(index = 4) List<DynamicGpuData.ChunkSectionInfo> sections,
		@Local(index = 21) int baseInstance,
		@Local(index = 20) DynamicGpuData.IndexedDraw sourceDraw) {
		RenderPass.Draw<GpuBufferSlice[]> draw = original.call(
			slot, vertexBuffer, indexBuffer, indexType, firstIndex, indexCount,
			baseVertex, uploadUniforms);
		// baseInstance is used as an index into sections, and a value out of range leaves the
		// direct draw untagged instead of throwing.
		if (baseInstance >= 0 && baseInstance < sections.size()) {
			DynamicGpuData.ChunkSectionInfo section = sections.get(baseInstance);
			List<TerrainDrawProfile.Range> metadata = TerrainDrawProfile.metadata(sourceDraw);
			// Only the first range of the source draw is read, and its bounds come from the
			// indexed-draw wrap above.
			MeshBounds bounds = metadata.isEmpty() ? null : metadata.getFirst().bounds();
			TerrainDrawProfile.attach(draw, List.of(new TerrainDrawProfile.Range(
				section.x(), section.y(), section.z(), 0, 1, bounds)));
		}
		return draw;
	}

	/** Looks only at the command list currently being emitted; stale lists from other groups are ignored. */
	@WrapOperation(method = "prepareChunkRendersIndirect",
		at = @At(value = "NEW",
			target = "net/minecraft/client/renderer/chunk/ChunkSectionsToRender$GpuMultiDrawIndexedIndirect"))
	private ChunkSectionsToRender.GpuMultiDrawIndexedIndirect puremetal$indirectMetadata(
		GpuBufferSlice vertexBuffer,
		GpuBufferSlice indexBuffer,
		IndexType indexType,
		GpuBufferSlice commands,
		int drawCount,
		Operation<ChunkSectionsToRender.GpuMultiDrawIndexedIndirect> original,
		@Local(index = 4) List<DynamicGpuData.ChunkSectionInfo> sections,
		@Local(index = 10) List<List<DynamicGpuData.IndexedDraw>> commandLists,
		@Local(index = 12) int nextCommandList) {
		ChunkSectionsToRender.GpuMultiDrawIndexedIndirect group = original.call(
			vertexBuffer, indexBuffer, indexType, commands, drawCount);
		// A group with more than 4096 draws is returned without any metadata.
		if (drawCount > 4096) {
			return group;
		}
		// the command list for this group is the one just before nextCommandList
		if (nextCommandList < 1 || nextCommandList > commandLists.size()) {
			// A nextCommandList of 0, or one past the list size, has no matching list, so the
			// group stays untagged.
			return group;
		}
		// For example, with nextCommandList 3 the draws come from commandLists.get(2).
		List<DynamicGpuData.IndexedDraw> draws = commandLists.get(nextCommandList - 1);
		ArrayList<TerrainDrawProfile.Range> ranges = new ArrayList<>();
		for (int i = 0; i < draws.size(); i++) {
			int baseInstance = draws.get(i).baseInstance();
			// Draws whose baseInstance is not a valid section index are skipped, so ranges can be
			// shorter than draws, while i still records each kept draw's original position.
			if (baseInstance < 0 || baseInstance >= sections.size()) {
				continue;
			}
			DynamicGpuData.ChunkSectionInfo section = sections.get(baseInstance);
			List<TerrainDrawProfile.Range> metadata = TerrainDrawProfile.metadata(draws.get(i));
			MeshBounds bounds = metadata.isEmpty() ? null : metadata.getFirst().bounds();
			ranges.add(new TerrainDrawProfile.Range(
				section.x(), section.y(), section.z(), i, 1, bounds));
		}
		// The group is tagged even when every draw was skipped, in which case its range list is
		// empty.
		TerrainDrawProfile.attach(group, ranges);
		return group;
	}
}
