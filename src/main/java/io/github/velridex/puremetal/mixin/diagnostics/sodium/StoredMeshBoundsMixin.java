/*
 * Keeps one cached set of mesh bounds for each of the storage's 256 section slots. The cache is
 * cleared at the start of every call that writes or removes a slot's vertex data, and refilled
 * when setVertexData returns. Refilling uses the bounds that TerrainDrawProfile holds for the
 * vertex-count array being stored. Deleting the storage clears every slot. Readers such as the
 * terrain batch hooks ask for a slot's bounds through LayerBounds and get null when none is known.
 */
package io.github.velridex.puremetal.mixin.diagnostics.sodium;

import com.llamalad7.mixinextras.sugar.Local;

import io.github.velridex.puremetal.bench.TerrainDrawProfile;
import io.github.velridex.puremetal.perf.LayerBounds;
import io.github.velridex.puremetal.perf.MeshBounds;

import java.util.Arrays;
import java.util.List;

import net.caffeinemc.mods.sodium.client.render.chunk.data.SectionRenderDataStorage;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Caches mesh bounds per section slot of the storage, dropped when the slot's data changes. */
@Mixin(value = SectionRenderDataStorage.class, remap = false)
public abstract class StoredMeshBoundsMixin implements LayerBounds {
    /**
     * Indexed by section slot; a null entry means no bounds are known for that slot.
     */
    @Unique private final MeshBounds[] puremetal$meshBounds = new MeshBounds[256];

    @Override
    public @Nullable MeshBounds puremetal$bounds(Object key) {
        // The key is unboxed as an Integer. An index outside 0..255 yields null instead of
        // throwing.
        int index = (int) key;
        return index >= 0 && index < puremetal$meshBounds.length ? puremetal$meshBounds[index] : null;
    }

    @Override
    public void puremetal$setBounds(Object key, @Nullable MeshBounds bounds) {
        // Writes to an index outside the array are ignored, so out-of-range slots never hold
        // bounds.
        int index = (int) key;
        if (index >= 0 && index < puremetal$meshBounds.length) puremetal$meshBounds[index] = bounds;
    }

    /**
     * Runs before any change to a slot, so stale bounds are gone even if the call later fails or
     * stores nothing new.
     */
    @Inject(method = { "setVertexData", "removeVertexData", "removeData(I)V", "removeData(IZZ)V" }, at = @At("HEAD"))
    private void puremetal$invalidateBounds(CallbackInfo ci, @Local(argsOnly = true) int index) {
        puremetal$setBounds(index, null);
    }

    /** Stores the bounds measured for the built mesh whose vertex counts the slot now takes. */
    @Inject(method = "setVertexData", at = @At("RETURN"))
    private void puremetal$storeBounds(CallbackInfo ci, @Local(argsOnly = true) int index, @Local(argsOnly = true) int[] vertexCounts) {
        // The bounds come from the first range only. If no metadata was attached for this array,
        // the slot stays null after the HEAD hook cleared it.
        List<TerrainDrawProfile.Range> built = TerrainDrawProfile.metadata(vertexCounts);
        puremetal$setBounds(index, built.isEmpty() ? null : built.getFirst().bounds());
    }

    @Inject(method = "delete", at = @At("HEAD"))
    private void puremetal$deleteBounds(CallbackInfo ci) {
        Arrays.fill(puremetal$meshBounds, null);
    }
}
