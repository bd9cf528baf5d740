// Stand-in for Minecraft's level renderer (net.minecraft.client.renderer.LevelRenderer), for building and running Pure Metal here.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.IndexType;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.client.renderer.chunk.CompiledSectionMesh;
import net.minecraft.client.renderer.chunk.SectionMesh;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.SectionPos;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Chooses the sections to draw, rebuilds dirty ones, and turns the compiled meshes into a frame's terrain draws
 * (direct per-section draws or indirect multi-draws).
 */
public class LevelRenderer {
    /** Indirect commands issued per drawIndexedIndirect call at most. */
    public static final int MAX_INDIRECT_DRAWS_PER_CALL = 1024;

    private @Nullable SectionRenderDispatcher sectionRenderDispatcher;
    private final ObjectArrayList<SectionRenderDispatcher.RenderSection> visibleSections = new ObjectArrayList<>();
    private int width = 1, height = 1;
    private int lastDrawCount;

    public void setSectionRenderDispatcher(@Nullable SectionRenderDispatcher dispatcher) {
        this.sectionRenderDispatcher = dispatcher;
        visibleSections.clear();
    }

    public @Nullable SectionRenderDispatcher getSectionRenderDispatcher() { return sectionRenderDispatcher; }

    public Iterable<SectionRenderDispatcher.RenderSection> visibleSections() { return visibleSections; }

    /** The size of the level's own render targets. */
    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int width() { return width; }

    public int height() { return height; }

    /** Every section is rebuilt. */
    public void allChanged() {
        if (sectionRenderDispatcher != null) sectionRenderDispatcher.setAllDirty();
    }

    public void setSectionDirty(int x, int y, int z, boolean playerChanged) {
        if (sectionRenderDispatcher != null) sectionRenderDispatcher.setDirty(x, y, z, playerChanged);
    }

    /** Sections within {@code renderDistance} sections of the camera horizontally, nearest first. */
    public void setupRender(Vec3 camera, int renderDistance) {
        visibleSections.clear();
        if (sectionRenderDispatcher == null) return;
        int cx = SectionPos.blockToSectionCoord((int) Math.floor(camera.x)), cz = SectionPos.blockToSectionCoord((int) Math.floor(camera.z));
        for (SectionRenderDispatcher.RenderSection section : sectionRenderDispatcher.sections()) {
            long node = section.getSectionNode();
            if (Math.max(Math.abs(SectionPos.x(node) - cx), Math.abs(SectionPos.z(node) - cz)) <= renderDistance) visibleSections.add(section);
        }
        visibleSections.sort(Comparator.comparingDouble(s -> camera.distanceToSqr(center(s.getSectionNode()))));
    }

    private static Vec3 center(long node) {
        return new Vec3((SectionPos.x(node) << 4) + 8, (SectionPos.y(node) << 4) + 8, (SectionPos.z(node) << 4) + 8);
    }

    /** Rebuilds up to {@code limit} dirty visible sections; returns how many. */
    public int compileSections(Vec3 camera, int limit) {
        return sectionRenderDispatcher == null ? 0 : sectionRenderDispatcher.compileDirty(visibleSections, camera, limit);
    }

    /** Draws issued by the last {@link #extractSectionDrawGroups}. */
    public int getLastDrawCount() { return lastDrawCount; }

    /**
     * Collects the visible uploaded meshes into {@code data}: a section entry each, and per layer one draw per
     * section (translucent ones back to front).
     */
    public EnumMap<ChunkSectionLayer, List<DynamicGpuData.IndexedDraw>> extractSectionDrawGroups(DynamicGpuData data) {
        data.clear();
        EnumMap<ChunkSectionLayer, List<DynamicGpuData.IndexedDraw>> groups = data.drawGroups();
        ChunkSectionLayer[] layers = ChunkSectionLayer.values();
        for (ChunkSectionLayer layer : layers) groups.put(layer, new ArrayList<>());
        int sectionCount = visibleSections.size();
        int drawCount = 0;
        for (int i = 0; i < sectionCount; i++) {
            SectionRenderDispatcher.RenderSection section = visibleSections.get(i);
            long node = section.getSectionNode();
            int x = SectionPos.sectionToBlockCoord(SectionPos.x(node));
            int y = SectionPos.sectionToBlockCoord(SectionPos.y(node));
            int z = SectionPos.sectionToBlockCoord(SectionPos.z(node));
            SectionMesh mesh = section.getSectionMesh();
            if (!(mesh instanceof CompiledSectionMesh compiled)) continue;
            int sectionIndex = -1;
            for (ChunkSectionLayer layer : layers) {
                if (!compiled.isVertexBufferUploaded(layer)) continue;
                if (sectionIndex < 0) sectionIndex = data.addSection(new DynamicGpuData.ChunkSectionInfo(x, y, z), compiled);
                groups.get(layer).add(new DynamicGpuData.IndexedDraw(compiled.getIndexCount(layer), 1, 0, compiled.getBaseVertex(layer), sectionIndex));
                drawCount++;
            }
        }
        Collections.reverse(groups.get(ChunkSectionLayer.TRANSLUCENT));
        lastDrawCount = drawCount;
        return groups;
    }

    /**
     * One drawIndexed per section and layer, from each section's own vertex buffer; each draw puts its section's
     * uniform slice in element 0 of the pass's uniform array. Draws needing more indices than {@code indexBuffer}
     * holds are dropped.
     */
    public ChunkSectionsToRender prepareChunkRenders(GpuBuffer indexBuffer, IndexType indexType, DynamicGpuData data) {
        List<DynamicGpuData.ChunkSectionInfo> sections = data.sections();
        GpuBufferSlice[] uniforms = data.sectionUniforms();
        EnumMap<ChunkSectionLayer, List<RenderPass.Draw<GpuBufferSlice[]>>> draws = new EnumMap<>(ChunkSectionLayer.class);
        long indexSize = indexType == IndexType.SHORT ? 2L : 4L;
        long indexCapacity = indexBuffer.size() / indexSize;
        int dropped = 0;
        for (ChunkSectionLayer layer : ChunkSectionLayer.values()) {
            List<DynamicGpuData.IndexedDraw> layerDraws = data.drawGroups().get(layer);
            if (layerDraws == null) continue;
            List<RenderPass.Draw<GpuBufferSlice[]>> out = new ArrayList<>(layerDraws.size());
            for (int i = 0, count = layerDraws.size(); i < count; i++) {
                DynamicGpuData.IndexedDraw draw = layerDraws.get(i);
                int baseInstance = draw.baseInstance();
                GpuBufferSlice vertices = data.mesh(baseInstance).getVertexBuffer(layer);
                if (vertices == null || baseInstance >= sections.size() || draw.firstIndex() + (long) draw.indexCount() > indexCapacity) {
                    dropped++;
                    continue;
                }
                GpuBufferSlice uniform = uniforms != null && baseInstance < uniforms.length ? uniforms[baseInstance] : null;
                BiConsumer<String, GpuBufferSlice[]> upload = (name, slot) -> slot[0] = uniform;
                out.add(new RenderPass.Draw<>(0, vertices.buffer(), indexBuffer, indexType, draw.firstIndex(), draw.indexCount(), draw.baseVertex(), upload));
            }
            draws.put(layer, out);
        }
        lastDrawCount -= dropped;
        return new ChunkSectionsToRender(new ChunkSectionsToRender.DrawSeparate(draws, indexBuffer, indexType, List.of("ChunkSection")));
    }

    /**
     * Per layer, consecutive draws sharing a vertex buffer become one group of indirect commands, uploaded through
     * {@code data}'s transient memory.
     */
    public ChunkSectionsToRender prepareChunkRendersIndirect(GpuBufferSlice indexBuffer, IndexType indexType, DynamicGpuData data) {
        List<DynamicGpuData.ChunkSectionInfo> sections = data.sections();
        EnumMap<ChunkSectionLayer, List<ChunkSectionsToRender.GpuMultiDrawIndexedIndirect>> groups = new EnumMap<>(ChunkSectionLayer.class);
        for (Map.Entry<ChunkSectionLayer, List<DynamicGpuData.IndexedDraw>> entry : data.drawGroups().entrySet()) {
            ChunkSectionLayer layer = entry.getKey();
            List<DynamicGpuData.IndexedDraw> layerDraws = entry.getValue();
            List<List<DynamicGpuData.IndexedDraw>> commandLists = new ArrayList<>();
            List<GpuBufferSlice> vertexBuffers = new ArrayList<>();
            for (DynamicGpuData.IndexedDraw draw : layerDraws) {
                GpuBufferSlice vertices = draw.baseInstance() < sections.size() ? data.mesh(draw.baseInstance()).getVertexBuffer(layer) : null;
                if (vertices == null) continue;
                if (vertexBuffers.isEmpty() || vertexBuffers.getLast().buffer() != vertices.buffer()) {
                    vertexBuffers.add(vertices.buffer().slice());
                    commandLists.add(new ArrayList<>());
                }
                commandLists.getLast().add(draw);
            }
            int nextCommandList = 0;
            List<ChunkSectionsToRender.GpuMultiDrawIndexedIndirect> layerGroups = new ArrayList<>(commandLists.size());
            while (nextCommandList < commandLists.size()) {
                List<DynamicGpuData.IndexedDraw> commandList = commandLists.get(nextCommandList);
                GpuBufferSlice vertices = vertexBuffers.get(nextCommandList);
                nextCommandList++;
                GpuBufferSlice commands = data.uploadCommands(commandList);
                layerGroups.add(new ChunkSectionsToRender.GpuMultiDrawIndexedIndirect(vertices, indexBuffer, indexType, commands, commandList.size()));
            }
            groups.put(layer, layerGroups);
        }
        return new ChunkSectionsToRender(new ChunkSectionsToRender.DrawIndirect(groups, MAX_INDIRECT_DRAWS_PER_CALL));
    }
}
