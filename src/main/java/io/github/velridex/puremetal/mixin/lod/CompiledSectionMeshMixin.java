/*
 * Gives each compiled section mesh its own LOD state byte and a requested flag. The constructor
 * copies the LOD byte from the compile results it is built from. The requested flag starts false
 * on every new mesh. The level extractor sets it once it has asked for a rebuild of that mesh.
 */
package io.github.velridex.puremetal.mixin.lod;

import io.github.velridex.puremetal.lod.LodState;

import net.minecraft.client.renderer.chunk.CompiledSectionMesh;
import net.minecraft.client.renderer.chunk.SectionCompiler;
import net.minecraft.client.renderer.chunk.TranslucencyPointOfView;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Copies the LOD state from the compile results onto the compiled mesh. */
@Mixin(CompiledSectionMesh.class)
public abstract class CompiledSectionMeshMixin implements LodState {
    /**
     * Copied from the results at construction; it can be overwritten later through setLodState.
     */
    @Unique private byte puremetal$lod;
    /**
     * Volatile, so a write made on one thread is visible to readers on other threads.
     */
    @Unique private volatile boolean puremetal$requested;

    @Inject(method = "<init>(Lnet/minecraft/client/renderer/chunk/TranslucencyPointOfView;Lnet/minecraft/client/renderer/chunk/SectionCompiler$Results;J)V", at = @At("TAIL"))
    private void puremetal$copyLod(TranslucencyPointOfView pov, SectionCompiler.Results results, long start,
            CallbackInfo ci) {
        // The results implement LodState through SectionCompilerResultsMixin, which makes this
        // cast succeed.
        puremetal$lod = ((LodState) (Object) results).puremetal$lodState();
    }

    @Override public byte puremetal$lodState() { return puremetal$lod; }
    @Override public void puremetal$setLodState(byte state) { puremetal$lod = state; }
    @Override public boolean puremetal$lodRequested() { return puremetal$requested; }
    @Override public void puremetal$setLodRequested(boolean requested) { puremetal$requested = requested; }
}
