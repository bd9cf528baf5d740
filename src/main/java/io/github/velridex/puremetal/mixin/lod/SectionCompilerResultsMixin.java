/*
 * Gives compile results a LOD state byte, which CompiledSectionMeshMixin copies onto the mesh
 * built from them.
 */
package io.github.velridex.puremetal.mixin.lod;

import io.github.velridex.puremetal.lod.LodState;

import net.minecraft.client.renderer.chunk.SectionCompiler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Carries the LOD state through compile results; results are never marked as requested.
 */
@Mixin(SectionCompiler.Results.class)
public abstract class SectionCompilerResultsMixin implements LodState {
    /**
     * Reads as 0 until setLodState is called.
     */
    @Unique private byte puremetal$lod;

    @Override public byte puremetal$lodState() { return puremetal$lod; }
    @Override public void puremetal$setLodState(byte state) { puremetal$lod = state; }
    @Override public boolean puremetal$lodRequested() { return false; }
    /**
     * The flag is discarded, so puremetal$lodRequested always reports false here.
     */
    @Override public void puremetal$setLodRequested(boolean requested) { }
}
