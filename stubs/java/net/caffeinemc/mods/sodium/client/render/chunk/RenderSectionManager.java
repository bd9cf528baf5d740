// Stand-in for Sodium's render section manager (net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.client.render.chunk;

import it.unimi.dsi.fastutil.longs.Long2ReferenceOpenHashMap;
import it.unimi.dsi.fastutil.objects.ReferenceLinkedOpenHashSet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildOutput;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.executor.ChunkBuilder;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.tasks.ChunkBuilderMeshingTask;
import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion;
import net.caffeinemc.mods.sodium.client.render.viewport.Viewport;
import net.caffeinemc.mods.sodium.client.world.cloned.ChunkRenderContext;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.SectionPos;

import org.joml.Vector3dc;

/** Tracks the loaded sections, queues their rebuilds, runs them on the chunk builder and takes the results in. */
public class RenderSectionManager {
    private final Long2ReferenceOpenHashMap<RenderSection> sections = new Long2ReferenceOpenHashMap<>();
    private final Long2ReferenceOpenHashMap<RenderRegion> regions = new Long2ReferenceOpenHashMap<>();
    private final ReferenceLinkedOpenHashSet<RenderSection> rebuildQueue = new ReferenceLinkedOpenHashSet<>();
    private final List<CompletableFuture<ChunkBuildOutput>> running = new ArrayList<>();
    private final BlockAndTintGetter level;
    private final ChunkBuilder builder;
    private Viewport viewport;
    private int frame;

    public RenderSectionManager(BlockAndTintGetter level, ChunkBuilder builder) {
        this.level = level;
        this.builder = builder;
    }

    public void onSectionAdded(int x, int y, int z) {
        long key = SectionPos.asLong(x, y, z);
        if (sections.containsKey(key)) return;
        RenderRegion region = regions.computeIfAbsent(RenderRegion.key(x, y, z), k -> new RenderRegion(x >> 3, y >> 2, z >> 3));
        RenderSection section = new RenderSection(region, x, y, z);
        sections.put(key, section);
        rebuildQueue.add(section);
    }

    public void onSectionRemoved(int x, int y, int z) {
        RenderSection section = sections.remove(SectionPos.asLong(x, y, z));
        if (section == null) return;
        rebuildQueue.remove(section);
        section.delete();
    }

    public void scheduleRebuild(int x, int y, int z, boolean important) {
        RenderSection section = sections.get(SectionPos.asLong(x, y, z));
        if (section != null && !section.isDisposed()) rebuildQueue.add(section);
    }

    public void prepareFrame(Vector3dc cameraPosition) {
        viewport = new Viewport(cameraPosition);
        frame++;
    }

    /** Starts the queued rebuilds, nearest first, and takes in every finished one; returns the sections updated. */
    public List<RenderSection> updateChunks() {
        List<RenderSection> queued = new ArrayList<>(rebuildQueue);
        rebuildQueue.clear();
        if (viewport != null) queued.sort((a, b) -> Double.compare(distance(a), distance(b)));
        for (RenderSection section : queued) {
            ChunkBuilderMeshingTask task = new ChunkBuilderMeshingTask(section, frame,
                    new ChunkRenderContext(SectionPos.of(section.getChunkX(), section.getChunkY(), section.getChunkZ()), level));
            section.setRunningTask(task);
            running.add(builder.schedule(task));
        }
        List<RenderSection> submitted = new ArrayList<>();
        for (Iterator<CompletableFuture<ChunkBuildOutput>> it = running.iterator(); it.hasNext(); ) {
            CompletableFuture<ChunkBuildOutput> future = it.next();
            if (!future.isDone()) continue;
            it.remove();
            ChunkBuildOutput output = future.join();
            if (output != null) updateWithResult(viewport, output.render, output, submitted);
        }
        return submitted;
    }

    private double distance(RenderSection section) {
        return viewport.sectionDistanceSquared(section.getChunkX(), section.getChunkY(), section.getChunkZ());
    }

    /** Applies a finished build unless the section is gone or a newer build already landed; returns the passes with geometry. */
    private int updateWithResult(Viewport viewport, RenderSection render, ChunkBuildOutput result, List<RenderSection> submitList) {
        if (render.isDisposed() || result.buildTime < render.getLastBuiltFrame()) return 0;
        render.setLastBuiltFrame(result.buildTime);
        render.getRegion().uploadMeshes(render.getSectionIndex(), result.meshes);
        submitList.add(render);
        return result.meshes.size();
    }

    public Map<Long, RenderRegion> getRegions() { return regions; }
}
