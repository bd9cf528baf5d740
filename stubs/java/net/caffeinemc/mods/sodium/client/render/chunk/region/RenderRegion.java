// Stand-in for Sodium's render region (net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.client.render.chunk.region;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.CommandEncoder;

import it.unimi.dsi.fastutil.objects.Reference2ReferenceOpenHashMap;

import java.nio.ByteBuffer;
import java.util.BitSet;
import java.util.Map;

import net.caffeinemc.mods.sodium.client.gpu.arena.ArenaAggregator;
import net.caffeinemc.mods.sodium.client.render.chunk.data.BuiltSectionMeshParts;
import net.caffeinemc.mods.sodium.client.render.chunk.data.SectionRenderDataStorage;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.DefaultTerrainRenderPasses;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.impl.CompactChunkVertex;

/**
 * 8×4×8 sections drawn together. Each pass keeps its sections' vertices in one GPU buffer, a slot
 * per section: a changed section is written into its slot when it still fits, else at the end;
 * when the buffer is full, every section is packed into a bigger one (taken from the arena pool when
 * a free one fits). Every section's first vertex and facing counts go into the pass's storage.
 */
public class RenderRegion {
    public static final int WIDTH = 8, HEIGHT = 4, LENGTH = 8;

    private final int x, y, z;
    private final Map<TerrainRenderPass, SectionRenderDataStorage> storages = new Reference2ReferenceOpenHashMap<>();
    private final Map<TerrainRenderPass, BuiltSectionMeshParts[]> meshes = new Reference2ReferenceOpenHashMap<>();
    private final Map<TerrainRenderPass, Arena> arenas = new Reference2ReferenceOpenHashMap<>();
    private int maxFacingVertices;

    /** A pass's vertex buffer: bytes used, each section's slot, and the sections changed since the last upload. */
    private static final class Arena {
        GpuBuffer buffer;
        long used;
        final long[] start = new long[256], capacity = new long[256];
        final BitSet changed = new BitSet(256);
    }

    /** Region coordinates (section coordinates divided by the region size). */
    public RenderRegion(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static long key(int sectionX, int sectionY, int sectionZ) {
        return ((long) (sectionX >> 3) & 0x1FFFFF) << 42 | ((long) (sectionZ >> 3) & 0x1FFFFF) << 21 | (long) (sectionY >> 2) & 0x1FFFFF;
    }

    /** Index of a section within its region: x in bits 5-7, y in bits 3-4, z in bits 0-2. */
    public static int sectionIndex(int sectionX, int sectionY, int sectionZ) {
        return (sectionX & 7) << 5 | (sectionY & 3) << 3 | sectionZ & 7;
    }

    public int getChunkX() { return x * WIDTH; }
    public int getChunkY() { return y * HEIGHT; }
    public int getChunkZ() { return z * LENGTH; }
    public int getOriginX() { return getChunkX() << 4; }
    public int getOriginY() { return getChunkY() << 4; }
    public int getOriginZ() { return getChunkZ() << 4; }

    public SectionRenderDataStorage getStorage(TerrainRenderPass pass) {
        return storages.computeIfAbsent(pass, p -> new SectionRenderDataStorage());
    }

    /** Replaces a section's meshes; passes absent from the map lose their geometry. */
    public void uploadMeshes(int sectionIndex, Map<TerrainRenderPass, BuiltSectionMeshParts> built) {
        for (TerrainRenderPass pass : DefaultTerrainRenderPasses.ALL) {
            BuiltSectionMeshParts mesh = built.get(pass);
            BuiltSectionMeshParts[] sections = meshes.computeIfAbsent(pass, p -> new BuiltSectionMeshParts[256]);
            if (mesh == null && sections[sectionIndex] == null) continue;
            sections[sectionIndex] = mesh;
            arenas.computeIfAbsent(pass, p -> new Arena()).changed.set(sectionIndex);
            if (mesh == null) getStorage(pass).removeData(sectionIndex);
        }
    }

    public void removeSection(int sectionIndex) {
        uploadMeshes(sectionIndex, Map.of());
    }

    /** The pass's vertex buffer; null while no section has had geometry in it. */
    public GpuBuffer getVertexBuffer(TerrainRenderPass pass) {
        Arena arena = arenas.get(pass);
        return arena == null ? null : arena.buffer;
    }

    /** The most vertices one facing of one section holds (the shared index buffer must cover them). */
    public int getMaxFacingVertices() { return maxFacingVertices; }

    /** Writes the changed sections' vertices into their passes' buffers. */
    public void upload(CommandEncoder encoder, ArenaAggregator pool) {
        for (Map.Entry<TerrainRenderPass, Arena> entry : arenas.entrySet()) {
            Arena arena = entry.getValue();
            BuiltSectionMeshParts[] sections = meshes.get(entry.getKey());
            for (int i = arena.changed.nextSetBit(0); i >= 0; i = arena.changed.nextSetBit(i + 1)) {
                long bytes = sections[i] == null ? 0 : sections[i].getVertexData().getLength();
                if (bytes > arena.capacity[i]) {
                    if (arena.buffer == null || arena.used + bytes > arena.buffer.size()) {
                        repack(encoder, pool, entry.getKey(), arena, sections);
                        break;
                    }
                    arena.start[i] = arena.used;
                    arena.capacity[i] = bytes;
                    arena.used += bytes;
                }
                if (bytes > 0) write(encoder, entry.getKey(), arena, sections[i], i);
            }
            arena.changed.clear();
        }
    }

    /** All sections with vertices packed into a buffer twice their size (the old one goes back to the pool). */
    private void repack(CommandEncoder encoder, ArenaAggregator pool, TerrainRenderPass pass, Arena arena, BuiltSectionMeshParts[] sections) {
        long live = 0;
        for (BuiltSectionMeshParts mesh : sections) if (mesh != null) live += mesh.getVertexData().getLength();
        long size = (live * 2 + 0xFFFFL) & ~0xFFFFL;
        if (arena.buffer != null) pool.releaseBufferForReuse(arena.buffer);
        arena.buffer = pool.takeBuffer(size);
        if (arena.buffer == null) arena.buffer = RenderSystem.getDevice().createBuffer(() -> "Sodium region " + x + "," + y + "," + z + " " + pass,
                GpuBuffer.USAGE_VERTEX | GpuBuffer.USAGE_COPY_DST, size);
        arena.used = 0;
        for (int i = 0; i < sections.length; i++) {
            arena.start[i] = arena.used;
            arena.capacity[i] = sections[i] == null ? 0 : sections[i].getVertexData().getLength();
            arena.used += arena.capacity[i];
            if (sections[i] != null) write(encoder, pass, arena, sections[i], i);
        }
    }

    /** One section's vertices into its slot, each vertex's last byte set to the section's index (the shader places it with that). */
    private void write(CommandEncoder encoder, TerrainRenderPass pass, Arena arena, BuiltSectionMeshParts mesh, int sectionIndex) {
        ByteBuffer data = mesh.getVertexData().getDirectBuffer().duplicate().clear();
        for (int at = CompactChunkVertex.STRIDE - 1; at < data.limit(); at += CompactChunkVertex.STRIDE) data.put(at, (byte) sectionIndex);
        encoder.writeToBuffer(arena.buffer.slice(arena.start[sectionIndex], data.limit()), data);
        for (int count : mesh.getVertexCounts()) maxFacingVertices = Math.max(maxFacingVertices, count);
        getStorage(pass).setVertexData(sectionIndex, arena.start[sectionIndex] / CompactChunkVertex.STRIDE, mesh.getVertexCounts());
    }

    /** Gives the region's vertex buffers back to the pool. */
    public void delete(ArenaAggregator pool) {
        arenas.values().forEach(arena -> {
            if (arena.buffer != null) pool.releaseBufferForReuse(arena.buffer);
        });
        arenas.clear();
        storages.values().forEach(SectionRenderDataStorage::delete);
    }
}
