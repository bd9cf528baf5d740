/*
 * Once each compiled section mesh is built, scans the vertex data of every rendered layer for the
 * extents of its position attribute and keeps the result per layer. puremetal$bounds later hands
 * these back through the LayerBounds interface. A layer gets no entry when its format is one the
 * scan is not given, or when MeshBounds.scan returns null.
 */
package io.github.velridex.puremetal.mixin.diagnostics;

import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.vertex.VertexFormat;
import com.mojang.renderpearl.api.vertex.VertexFormatElement;

import io.github.velridex.puremetal.perf.LayerBounds;
import io.github.velridex.puremetal.perf.MeshBounds;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.chunk.CompiledSectionMesh;
import net.minecraft.client.renderer.chunk.SectionCompiler;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Measures each rendered layer's positional vertex extents while its CPU buffer still exists. */
@SuppressWarnings("target")
@Mixin(CompiledSectionMesh.class)
public abstract class CompiledMeshBoundsMixin implements LayerBounds {
	/**
	 * Null until the constructor returns, and afterwards an immutable map keyed by layer.
	 */
	@Unique private Map<Object, MeshBounds> puremetal$meshBounds;

	@Inject(method = "<init>", at = @At("RETURN"))
	private void puremetal$measureBounds(CallbackInfo callbackInfo,
		@Local(argsOnly = true) SectionCompiler.Results results) {
		HashMap<Object, MeshBounds> measured = new HashMap<>();
		results.renderedLayers.forEach((layer, mesh) -> {
			MeshData.DrawState state = mesh.drawState();
			VertexFormat format = state.format();
			VertexFormatElement position = format.getElement("Position");
			// Skips layers with no Position element, layers whose position is not three 32-bit
			// floats, and formats with a non-zero step rate.
			if (position == null || position.format() != GpuFormat.RGB32_FLOAT
				|| format.getStepRate() != 0) {
				return;
			}
			MeshBounds bounds = MeshBounds.scan(mesh.vertexBuffer(), state.vertexCount(),
				format.getVertexSize(), position.offset(), false);
			if (bounds != null) {
				measured.put(layer, bounds);
			}
		});
		// Map.copyOf freezes the result, so lookups cannot alter it.
		puremetal$meshBounds = Map.copyOf(measured);
	}

	@Override public @Nullable MeshBounds puremetal$bounds(Object layer) {
		// Returns null both before the map is set and for a layer that was skipped or not
		// measured.
		return puremetal$meshBounds == null ? null : puremetal$meshBounds.get(layer);
	}
}
