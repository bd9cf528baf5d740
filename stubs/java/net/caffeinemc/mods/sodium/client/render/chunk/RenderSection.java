// Stand-in for Sodium's render section (net.caffeinemc.mods.sodium.client.render.chunk.RenderSection), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.client.render.chunk;

import net.caffeinemc.mods.sodium.client.render.chunk.compile.tasks.ChunkBuilderTask;
import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion;

/** One 16×16×16 section as the renderer tracks it. */
public class RenderSection {
    private final RenderRegion region;
    private final int sectionIndex;
    private final int chunkX, chunkY, chunkZ;
    private boolean disposed;
    private int lastBuiltFrame = -1;
    private ChunkBuilderTask<?> runningTask;

    public RenderSection(RenderRegion region, int chunkX, int chunkY, int chunkZ) {
        this.region = region;
        this.chunkX = chunkX;
        this.chunkY = chunkY;
        this.chunkZ = chunkZ;
        this.sectionIndex = RenderRegion.sectionIndex(chunkX, chunkY, chunkZ);
    }

    public int getChunkX() { return chunkX; }
    public int getChunkY() { return chunkY; }
    public int getChunkZ() { return chunkZ; }
    public RenderRegion getRegion() { return region; }
    public int getSectionIndex() { return sectionIndex; }
    public boolean isDisposed() { return disposed; }
    public int getLastBuiltFrame() { return lastBuiltFrame; }
    public void setLastBuiltFrame(int frame) { lastBuiltFrame = frame; }

    /** Cancels the task still building an older state of this section, if any. */
    public void setRunningTask(ChunkBuilderTask<?> task) {
        if (runningTask != null) runningTask.cancel();
        runningTask = task;
    }

    public void delete() {
        setRunningTask(null);
        region.removeSection(sectionIndex);
        disposed = true;
    }
}
