/*
 * Each frame, just before section updates are processed, updates the terrain LOD with the camera's
 * horizontal position. It then marks visible sections dirty when their mesh's LOD state no longer
 * suits their position. Each mesh is flagged as requested before it is marked dirty, so it is not
 * queued twice. A per-frame cap limits how many rebuilds are requested.
 */
package io.github.velridex.puremetal.mixin.lod;

import io.github.velridex.puremetal.lod.LodState;
import io.github.velridex.puremetal.lod.TerrainLod;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.SectionUpdateTracker;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.chunk.SectionMesh;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.core.SectionPos;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelExtractor.class)
public abstract class LevelExtractorMixin {
    @Shadow @Final private LevelRenderer levelRenderer;

    @Shadow private @Nullable SectionUpdateTracker sectionUpdateTracker;

    /**
     * Stays true once any frame saw a radius of zero or more. The scan therefore keeps running
     * after the radius drops below zero.
     */
    @Unique private boolean puremetal$lodWasActive;

    /**
     * Hooks the profiler switch to the "sectionUpdates" section, so rebuild requests are made
     * before that section's work runs.
     */
    @Inject(
        method = "extract",
        at = @At(value = "INVOKE_STRING", target = "Lnet/minecraft/util/profiling/ProfilerFiller;popPush(Ljava/lang/String;)V", args = "ldc=sectionUpdates"))
    private void puremetal$lodTransitions(DeltaTracker deltaTracker, Camera camera, float partialTicks, CallbackInfo ci) {
        Vec3 pos = camera.position();
        TerrainLod.update(pos.x, pos.z);
        SectionUpdateTracker tracker = sectionUpdateTracker;
        puremetal$lodWasActive |= TerrainLod.radius() >= 0;
        // Returns with no scan when no tracker exists or LOD has never been active.
        if (tracker == null || !puremetal$lodWasActive) return;
        int requested = 0;
        for (SectionRenderDispatcher.RenderSection section : levelRenderer.visibleSections()) {
            SectionMesh mesh = section.getSectionMesh();
            // Sections without a LodState mesh, or whose mesh was already requested, are skipped.
            if (!(mesh instanceof LodState lod) || lod.puremetal$lodRequested()) continue;
            long node = section.getSectionNode();
            int x = SectionPos.x(node), z = SectionPos.z(node);
            if (!TerrainLod.needsRebuild(lod.puremetal$lodState(), x, z)) continue;
            // Flagging before marking dirty stops later frames from requesting the same mesh
            // again. The replacement mesh starts unrequested.
            lod.puremetal$setLodRequested(true);
            tracker.setDirty(x, SectionPos.y(node), z, false);
            // Caps the rebuilds requested per frame
            if (++requested >= TerrainLod.MAX_REBUILDS_PER_FRAME) return;
        }
    }
}
