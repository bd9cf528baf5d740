// Stand-in for Sodium's render section manager (net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.client.render.chunk;

import it.unimi.dsi.fastutil.longs.Long2ReferenceOpenHashMap;
import it.unimi.dsi.fastutil.objects.ReferenceLinkedOpenHashSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildOutput;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.executor.ChunkBuilder;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.tasks.ChunkBuilderMeshingTask;
import net.caffeinemc.mods.sodium.client.render.chunk.lists.ChunkRenderList;
import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion;
import net.caffeinemc.mods.sodium.client.render.viewport.Viewport;
import net.caffeinemc.mods.sodium.client.world.cloned.ChunkRenderContext;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.SectionPos;

import org.joml.Vector3dc;

/**
 * Tracks the loaded sections, queues their rebuilds, runs them on the chunk builder and takes the
 * results in. A section is built once the chunks on its four sides are loaded, so that its mesh
 * sees its neighbours' blocks.
 */
public class RenderSectionManager {
    /** Builds waiting for or running on the builder at most (their block copies are taken on the calling thread). */
    private static final int MAX_BUILDS_IN_FLIGHT = 8;

    private final Long2ReferenceOpenHashMap<RenderSection> sections = new Long2ReferenceOpenHashMap<>();
    private final Long2ReferenceOpenHashMap<RenderRegion> regions = new Long2ReferenceOpenHashMap<>();
    private final ReferenceLinkedOpenHashSet<RenderSection> rebuildQueue = new ReferenceLinkedOpenHashSet<>();
    private final List<CompletableFuture<ChunkBuildOutput>> running = new ArrayList<>();
    private final ClientLevel level;
    private final ChunkBuilder builder;
    private Viewport viewport;
    private int frame;
    private List<ChunkRenderList> renderLists = List.of();
    private long renderListsKey = Long.MIN_VALUE;

    public RenderSectionManager(ClientLevel level, ChunkBuilder builder) {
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
        renderListsKey = Long.MIN_VALUE;
    }

    public void scheduleRebuild(int x, int y, int z, boolean important) {
        RenderSection section = sections.get(SectionPos.asLong(x, y, z));
        if (section != null && !section.isDisposed()) rebuildQueue.add(section);
    }

    public void markAllDirty() {
        rebuildQueue.addAll(sections.values());
    }

    public void prepareFrame(Vector3dc cameraPosition) {
        viewport = new Viewport(cameraPosition);
        frame++;
    }

    /** Starts the nearest queued rebuilds whose neighbours are loaded, and takes in every finished one; returns the sections updated. */
    public List<RenderSection> updateChunks() {
        List<RenderSection> queued = new ArrayList<>(rebuildQueue);
        if (viewport != null) queued.sort(Comparator.comparingDouble(this::distance));
        for (RenderSection section : queued) {
            if (running.size() >= MAX_BUILDS_IN_FLIGHT) break;
            int x = section.getChunkX(), z = section.getChunkZ();
            if (!level.hasChunk(x + 1, z) || !level.hasChunk(x - 1, z) || !level.hasChunk(x, z + 1) || !level.hasChunk(x, z - 1)) continue;
            rebuildQueue.remove(section);
            ChunkBuilderMeshingTask task = new ChunkBuilderMeshingTask(section, frame,
                    new ChunkRenderContext(SectionPos.of(x, section.getChunkY(), z), level));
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
        renderListsKey = Long.MIN_VALUE;
        submitList.add(render);
        return result.meshes.size();
    }

    /**
     * The built sections within renderDistance sections of the camera horizontally, one list per
     * region: regions and the sections in each nearest first. Made again only when a build landed or
     * the camera entered another section.
     */
    public List<ChunkRenderList> createRenderLists(int renderDistance) {
        int cx = (int) Math.floor(viewport.getPosition().x()) >> 4, cz = (int) Math.floor(viewport.getPosition().z()) >> 4;
        long key = SectionPos.asLong(cx, (int) Math.floor(viewport.getPosition().y()) >> 4, cz) * 31 + renderDistance;
        if (key == renderListsKey) return renderLists;
        Map<RenderRegion, List<RenderSection>> visible = new IdentityHashMap<>();
        for (RenderSection section : sections.values()) {
            if (section.getLastBuiltFrame() < 0 || Math.max(Math.abs(section.getChunkX() - cx), Math.abs(section.getChunkZ() - cz)) > renderDistance)
                continue;
            visible.computeIfAbsent(section.getRegion(), r -> new ArrayList<>()).add(section);
        }
        List<ChunkRenderList> lists = new ArrayList<>(visible.size());
        visible.forEach((region, list) -> {
            list.sort(Comparator.comparingDouble(this::distance));
            lists.add(new ChunkRenderList(region, list.stream().mapToInt(RenderSection::getSectionIndex).toArray()));
        });
        lists.sort(Comparator.comparingDouble(list -> viewport.sectionDistanceSquared(list.region().getChunkX() + 4,
                list.region().getChunkY() + 2, list.region().getChunkZ() + 4)));
        renderListsKey = key;
        return renderLists = lists;
    }

    public Map<Long, RenderRegion> getRegions() { return regions; }

    public void destroy() {
        running.forEach(future -> future.cancel(false));
        sections.values().forEach(RenderSection::delete);
        sections.clear();
    }
}
