/*
 * Tracks the Sodium render sections whose latest mesh was built with a non-zero LOD state, and
 * each frame schedules rebuilds for those that TerrainLod says need a different level. Each build
 * result copies its LOD state onto the section and clears the section's pending-request flag.
 * After prepareFrame, the camera position updates TerrainLod, and LodScanSchedule decides whether
 * the tracked set is walked. A section stays flagged as requested until a new build arrives, so
 * each request schedules at most one rebuild.
 */
package io.github.velridex.puremetal.mixin.lod.sodium;

import io.github.velridex.puremetal.lod.LodScanSchedule;
import io.github.velridex.puremetal.lod.LodState;
import io.github.velridex.puremetal.lod.TerrainLod;

import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ReferenceOpenHashSet;

import java.util.List;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildOutput;
import net.caffeinemc.mods.sodium.client.render.viewport.Viewport;

import org.joml.Vector3dc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = RenderSectionManager.class, remap = false)
public abstract class RenderSectionManagerMixin {
    /**
     * This is an identity-hashed set. Disposed sections are removed only when a scan reaches them.
     */
    @Unique
    private final ReferenceOpenHashSet<RenderSection> puremetal$lodSections = new ReferenceOpenHashSet<>();
    @Unique
    private final LodScanSchedule puremetal$lodSchedule = new LodScanSchedule();

    @Shadow
    public abstract void scheduleRebuild(int x, int y, int z, boolean playerChanged);

    @Inject(method = "updateWithResult", at = @At("HEAD"), require = 1)
    private void puremetal$trackLod(
            Viewport viewport,
            RenderSection render,
            ChunkBuildOutput result,
            List<RenderSection> submitList,
            CallbackInfoReturnable<Integer> callback
    ) {
        // The build output carries the LOD state it was meshed with. Copying it to the section
        // records what is now displayed, and clearing the request flag lets a later scan request
        // again.
        byte builtTransitionState = ((LodState) result).puremetal$lodState();
        ((LodState) render).puremetal$setLodState(builtTransitionState);
        ((LodState) render).puremetal$setLodRequested(false);

        // Only sections built with a non-zero LOD state are tracked for later transitions.
        if (builtTransitionState != 0) {
            puremetal$lodSections.add(render);
            puremetal$lodSchedule.meshArrived();
        } else {
            puremetal$lodSections.remove(render);
        }
    }

    @Inject(method = "prepareFrame", at = @At("TAIL"), require = 1)
    private void puremetal$lodTransitions(Vector3dc cameraPos, CallbackInfo callback) {
        boolean moved = TerrainLod.update(cameraPos.x(), cameraPos.z());

        if (!puremetal$lodSchedule.shouldScan(moved, !puremetal$lodSections.isEmpty()))
            return;

        int rebuilds = 0;

        for (ObjectIterator<RenderSection> iterator = puremetal$lodSections.iterator(); iterator.hasNext();) {
            RenderSection render = iterator.next();

            if (render.isDisposed()) {
                iterator.remove();
                continue;
            }

            LodState lodState = (LodState) render;

            if (lodState.puremetal$lodRequested()
                    || !TerrainLod.needsRebuild(
                            lodState.puremetal$lodState(),
                            render.getChunkX(),
                            render.getChunkZ()
                    )
            ) {
                continue;
            }

            // The flag is set before scheduling so that later scans skip this section until its
            // rebuilt mesh comes back through updateWithResult.
            lodState.puremetal$setLodRequested(true);
            scheduleRebuild(render.getChunkX(), render.getChunkY(), render.getChunkZ(), false);

            // At most 32 rebuilds are requested per frame. For example, with 50 sections due, 32
            // are scheduled now and the schedule is told to scan again next frame for the rest.
            if (++rebuilds >= TerrainLod.MAX_REBUILDS_PER_FRAME) {
                puremetal$lodSchedule.continueNextFrame();
                break;
            }
        }
    }
}
