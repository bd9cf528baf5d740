// Stand-in for Sodium's render region (net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.client.render.chunk.region;

import it.unimi.dsi.fastutil.objects.Reference2ReferenceOpenHashMap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;

import net.caffeinemc.mods.sodium.client.render.chunk.data.BuiltSectionMeshParts;
import net.caffeinemc.mods.sodium.client.render.chunk.data.SectionRenderDataStorage;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.DefaultTerrainRenderPasses;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;

/**
 * 8×4×8 sections drawn together. Each pass keeps the sections' meshes and joins them into one
 * vertex block on demand, writing every section's first vertex into the pass's storage.
 */
public class RenderRegion {
    public static final int WIDTH = 8, HEIGHT = 4, LENGTH = 8;

    private final int x, y, z;
    private final Map<TerrainRenderPass, SectionRenderDataStorage> storages = new Reference2ReferenceOpenHashMap<>();
    private final Map<TerrainRenderPass, BuiltSectionMeshParts[]> meshes = new Reference2ReferenceOpenHashMap<>();
    private final Map<TerrainRenderPass, ByteBuffer> vertexData = new Reference2ReferenceOpenHashMap<>();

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
            vertexData.remove(pass);
            if (mesh == null) getStorage(pass).removeData(sectionIndex);
        }
    }

    public void removeSection(int sectionIndex) {
        uploadMeshes(sectionIndex, Map.of());
    }

    /** The pass's vertices of all sections, joined in section order; null when none has any. */
    public ByteBuffer getVertexData(TerrainRenderPass pass) {
        BuiltSectionMeshParts[] sections = meshes.get(pass);
        if (sections == null) return null;
        ByteBuffer joined = vertexData.get(pass);
        if (joined != null) return joined;
        int bytes = 0, vertices = 0;
        for (BuiltSectionMeshParts mesh : sections) if (mesh != null) bytes += mesh.getVertexData().getLength();
        if (bytes == 0) return null;
        joined = ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
        SectionRenderDataStorage storage = getStorage(pass);
        for (int i = 0; i < sections.length; i++) {
            if (sections[i] == null) continue;
            int count = 0;
            for (int c : sections[i].getVertexCounts()) count += c;
            storage.setVertexData(i, vertices, sections[i].getVertexCounts());
            vertices += count;
            joined.put(sections[i].getVertexData().getDirectBuffer().duplicate().clear());
        }
        vertexData.put(pass, joined.flip());
        return joined;
    }
}
