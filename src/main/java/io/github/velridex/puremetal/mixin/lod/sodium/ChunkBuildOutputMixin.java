/*
 * Adds a per-instance byte LOD state to Sodium's ChunkBuildOutput through LodState; the requested
 * flag has no storage here.
 */
package io.github.velridex.puremetal.mixin.lod.sodium;

import io.github.velridex.puremetal.lod.LodState;

import net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(value = ChunkBuildOutput.class, remap = false)
public abstract class ChunkBuildOutputMixin implements LodState {
    @Unique private byte puremetal$lod;

    @Override public byte puremetal$lodState() { return puremetal$lod; }
    @Override public void puremetal$setLodState(byte state) { puremetal$lod = state; }
    /**
     * The requested flag always reads false, and its setter discards the value it is given.
     */
    @Override public boolean puremetal$lodRequested() { return false; }
    @Override public void puremetal$setLodRequested(boolean requested) {}
}
