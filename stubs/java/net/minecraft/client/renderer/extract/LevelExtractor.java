// Stand-in for Minecraft's per-frame level extraction (net.minecraft.client.renderer.extract.LevelExtractor), for building and running Pure Metal here.
package net.minecraft.client.renderer.extract;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.SectionUpdateTracker;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.util.profiling.Profiler;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Each frame: picks the visible sections around the camera, then applies the section updates and rebuilds. */
public class LevelExtractor {
    /** Sections rebuilt per frame at most. */
    public static final int SECTION_REBUILDS_PER_FRAME = 8;

    private final LevelRenderer levelRenderer;
    private @Nullable SectionUpdateTracker sectionUpdateTracker;
    private int renderDistance = 2;

    public LevelExtractor(LevelRenderer levelRenderer) { this.levelRenderer = levelRenderer; }

    public void setSectionUpdateTracker(@Nullable SectionUpdateTracker tracker) { this.sectionUpdateTracker = tracker; }

    public void setRenderDistance(int renderDistance) { this.renderDistance = renderDistance; }

    public void extract(DeltaTracker deltaTracker, Camera camera, float partialTick) {
        ProfilerFiller profiler = Profiler.get();
        profiler.push("visibleSections");
        Vec3 position = camera.position();
        levelRenderer.setupRender(position, renderDistance);
        profiler.popPush("sectionUpdates");
        SectionUpdateTracker tracker = sectionUpdateTracker;
        if (tracker != null) {
            for (SectionUpdateTracker.Dirty dirty : tracker.takeDirty()) {
                levelRenderer.setSectionDirty(dirty.sectionX(), dirty.sectionY(), dirty.sectionZ(), dirty.playerChanged());
            }
        }
        levelRenderer.compileSections(position, SECTION_REBUILDS_PER_FRAME);
        profiler.pop();
    }

    /** Every section is rebuilt (after a change that affects all meshes). */
    public void allChanged() { levelRenderer.allChanged(); }
}
