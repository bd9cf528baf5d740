// Stand-in for Minecraft's level renderer (net.minecraft.client.renderer.LevelRenderer), for building and running Pure Metal here.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.buffers.TransientMemory;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.DeviceInfo;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.BiConsumer;

import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.client.renderer.chunk.CompiledSectionMesh;
import net.minecraft.client.renderer.chunk.SectionCompiler;
import net.minecraft.client.renderer.chunk.SectionMesh;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.SectionPos;
import net.minecraft.util.profiling.Profiler;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4fc;
import org.jspecify.annotations.Nullable;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Chooses the sections to draw, rebuilds dirty ones, and turns the compiled meshes into a frame's terrain draws
 * (direct per-section draws or indirect multi-draws), drawn in one render pass. Each section layer is uploaded to a
 * vertex buffer of its own; quads are drawn with one shared index buffer. A draw's section offset (its origin relative
 * to the camera) is the texel of the ChunkSections buffer at its instance: the direct path binds each section's own
 * texel per draw, the indirect path binds them all and draws each with its section's index as base instance.
 */
public class LevelRenderer {
    /** Indirect commands issued per drawIndexedIndirect call at most. */
    public static final int MAX_INDIRECT_DRAWS_PER_CALL = 1024;

    private @Nullable SectionRenderDispatcher sectionRenderDispatcher;
    private final ObjectArrayList<SectionRenderDispatcher.RenderSection> visibleSections = new ObjectArrayList<>();
    private int width = 1, height = 1;
    private int lastDrawCount, lastVertexCount;
    private @Nullable ClientLevel level;
    private @Nullable TextureAtlas atlas;
    private @Nullable GpuBuffer quadIndices;
    /** With Sodium installed, Sodium's renderer takes the terrain (Sodium hooks itself in here), and the vanilla path is idle. */
    private @Nullable SodiumWorldRenderer sodium;

    public void setSectionRenderDispatcher(@Nullable SectionRenderDispatcher dispatcher) {
        this.sectionRenderDispatcher = dispatcher;
        visibleSections.clear();
    }

    public @Nullable SectionRenderDispatcher getSectionRenderDispatcher() { return sectionRenderDispatcher; }

    /** Starts drawing {@code level} (null: none), its sections compiled by {@code compiler} and textured from {@code atlas}. */
    public void setLevel(@Nullable ClientLevel level, @Nullable SectionCompiler compiler, @Nullable TextureAtlas atlas) {
        closeMeshes();
        this.level = level;
        this.atlas = atlas;
        if (sodium != null) sodium.close();
        sodium = level != null && atlas != null && FabricLoader.getInstance().isModLoaded("sodium") ? new SodiumWorldRenderer(level, atlas) : null;
        setSectionRenderDispatcher(level == null || compiler == null || sodium != null ? null : new SectionRenderDispatcher(level, compiler));
    }

    /** A new chunk's sections that hold blocks get render sections, compiled once they are visible. */
    public void onChunkLoaded(LevelChunk chunk) {
        if (sodium != null) sodium.onChunkLoaded(chunk);
        if (sectionRenderDispatcher == null) return;
        for (int i = 0; i < chunk.getSections().length; i++) {
            if (!chunk.getSections()[i].hasOnlyAir()) sectionRenderDispatcher.getOrCreate(chunk.getPos().x(), chunk.getMinSectionY() + i, chunk.getPos().z());
        }
    }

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
        if (sodium != null) sodium.allChanged();
        if (sectionRenderDispatcher != null) sectionRenderDispatcher.setAllDirty();
    }

    public void setSectionDirty(int x, int y, int z, boolean playerChanged) {
        if (sodium != null) sodium.scheduleRebuild(x, y, z, playerChanged);
        if (sectionRenderDispatcher != null) sectionRenderDispatcher.setDirty(x, y, z, playerChanged);
    }

    /**
     * Sections within {@code renderDistance} sections of the camera horizontally, nearest first; a section waits until
     * the chunks on its four sides are loaded, so that it is compiled once, seeing its neighbours' blocks.
     */
    public void setupRender(Vec3 camera, int renderDistance) {
        visibleSections.clear();
        if (sodium != null) sodium.setupTerrain(camera, renderDistance);
        if (sectionRenderDispatcher == null) return;
        int cx = SectionPos.blockToSectionCoord((int) Math.floor(camera.x)), cz = SectionPos.blockToSectionCoord((int) Math.floor(camera.z));
        for (SectionRenderDispatcher.RenderSection section : sectionRenderDispatcher.sections()) {
            long node = section.getSectionNode();
            int x = SectionPos.x(node), z = SectionPos.z(node);
            if (Math.max(Math.abs(x - cx), Math.abs(z - cz)) <= renderDistance && (level == null || level.hasChunk(x + 1, z)
                    && level.hasChunk(x - 1, z) && level.hasChunk(x, z + 1) && level.hasChunk(x, z - 1))) visibleSections.add(section);
        }
        visibleSections.sort(Comparator.comparingDouble(s -> camera.distanceToSqr(center(s.getSectionNode()))));
    }

    private static Vec3 center(long node) {
        return new Vec3((SectionPos.x(node) << 4) + 8, (SectionPos.y(node) << 4) + 8, (SectionPos.z(node) << 4) + 8);
    }

    /** Rebuilds up to {@code limit} dirty visible sections; returns how many. */
    public int compileSections(Vec3 camera, int limit) {
        if (sodium != null) return sodium.updateChunks();
        return sectionRenderDispatcher == null ? 0 : sectionRenderDispatcher.compileDirty(visibleSections, camera, limit);
    }

    /**
     * The terrain pass into {@code target} (loaded, not cleared): uploads the visible sections' new meshes, prepares
     * the draws and draws the layers in order, translucent last with its own pipeline.
     */
    public void renderLevel(CommandEncoder encoder, RenderTarget target, Matrix4fc projection, Matrix4fc modelView, Vec3 camera) {
        if (sodium != null) {
            sodium.renderLevel(encoder, target, projection, modelView, camera);
            return;
        }
        if (sectionRenderDispatcher == null || atlas == null) return;
        ProfilerFiller profiler = Profiler.get();
        profiler.push("uploads");
        GpuDevice device = RenderSystem.getDevice();
        uploadMeshes(device);
        profiler.popPush("prepare");
        TransientMemory memory = encoder.transientMemory();
        DynamicGpuData data = new DynamicGpuData(memory);
        extractSectionDrawGroups(data);
        List<DynamicGpuData.ChunkSectionInfo> sections = data.sections();
        DeviceInfo info = device.getDeviceInfo();
        boolean indirect = info.features().indirectDraw() && info.features().firstInstance() && !info.hints().slowIndirectDraws();
        int texelAlignment = info.limits().texelBufferOffsetAlignment();
        List<ByteBuffer> offsets = new ArrayList<>(sections.size());
        ByteBuffer packed = MemoryUtil.memAlloc(Math.max(1, sections.size()) * 16);
        for (int i = 0; i < sections.size(); i++) {
            DynamicGpuData.ChunkSectionInfo section = sections.get(i);
            packed.putFloat(i * 16, (float) (section.x() - camera.x)).putFloat(i * 16 + 4, (float) (section.y() - camera.y))
                    .putFloat(i * 16 + 8, (float) (section.z() - camera.z)).putFloat(i * 16 + 12, 0F);
            offsets.add(packed.slice(i * 16, 16));
        }
        GpuBufferSlice allSections = null;
        ChunkSectionsToRender chunks;
        try {
            if (indirect) {
                allSections = memory.uploadGpu(List.of(packed), texelAlignment, GpuBuffer.USAGE_UNIFORM_TEXEL_BUFFER, packed.capacity(), 16);
                chunks = prepareChunkRendersIndirect(quadIndices.slice(), IndexType.INT, data);
            } else {
                data.setSectionUniforms(memory.multiUploadGpu(offsets, texelAlignment, GpuBuffer.USAGE_UNIFORM_TEXEL_BUFFER).toArray(GpuBufferSlice[]::new));
                chunks = prepareChunkRenders(quadIndices, IndexType.INT, data);
            }
        } finally {
            MemoryUtil.memFree(packed);
        }
        GpuBufferSlice matrices;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            ByteBuffer bytes = stack.malloc(128);
            projection.get(0, bytes);
            modelView.get(64, bytes);
            matrices = memory.uploadGpu(List.of(bytes), info.limits().uniformOffsetAlignment(), GpuBuffer.USAGE_UNIFORM, 128, 128);
        }
        profiler.popPush("terrain");
        try (RenderPass pass = encoder.createRenderPass(() -> "Terrain", target.getColorTextureView(), Optional.empty(),
                target.getDepthTextureView(), OptionalDouble.empty())) {
            RenderPipeline bound = null;
            for (ChunkSectionLayer layer : ChunkSectionLayer.values()) {
                RenderPipeline pipeline = layer.translucent() ? RenderPipelines.TRANSLUCENT_TERRAIN : RenderPipelines.SOLID_TERRAIN;
                if (pipeline != bound) {
                    bound = pipeline;
                    pass.setPipeline(pipeline);
                    pass.setUniform("Projection", matrices);
                    pass.bindTexture("Sampler0", atlas.view(), atlas.sampler());
                    if (allSections != null) pass.setUniform("ChunkSections", allSections);
                }
                chunks.renderGroup(layer, pass);
            }
        }
        profiler.pop();
    }

    /** Uploads the visible sections' compiled layers, and grows the quad index buffer to cover the largest. */
    private void uploadMeshes(GpuDevice device) {
        int maxIndices = 6;
        for (SectionRenderDispatcher.RenderSection section : visibleSections) {
            if (!(section.getSectionMesh() instanceof CompiledSectionMesh compiled)) continue;
            for (Map.Entry<ChunkSectionLayer, MeshData> mesh : List.copyOf(compiled.pendingUploads().entrySet())) {
                GpuBuffer vertices = device.createBuffer(() -> "Section " + section.getOrigin() + " " + mesh.getKey(), GpuBuffer.USAGE_VERTEX,
                        mesh.getValue().vertexBuffer());
                compiled.uploaded(mesh.getKey(), vertices.slice(), 0);
            }
            for (ChunkSectionLayer layer : ChunkSectionLayer.values()) maxIndices = Math.max(maxIndices, compiled.getIndexCount(layer));
        }
        if (quadIndices != null && quadIndices.size() >= maxIndices * 4L) return;
        int quads = Math.max(maxIndices / 6, quadIndices == null ? 1024 : (int) (quadIndices.size() / 24 * 2));
        ByteBuffer indices = MemoryUtil.memAlloc(quads * 24);
        for (int q = 0; q < quads; q++) {
            int v = q * 4;
            indices.putInt(v).putInt(v + 1).putInt(v + 2).putInt(v + 2).putInt(v + 3).putInt(v);
        }
        if (quadIndices != null) quadIndices.close();
        quadIndices = device.createBuffer(() -> "Quad indices", GpuBuffer.USAGE_INDEX, indices.flip());
        MemoryUtil.memFree(indices);
    }

    private void closeMeshes() {
        if (sectionRenderDispatcher == null) return;
        for (SectionRenderDispatcher.RenderSection section : sectionRenderDispatcher.sections()) {
            if (section.getSectionMesh() instanceof CompiledSectionMesh compiled) compiled.close();
        }
    }

    /** Frees the meshes' and the index buffer's GPU memory. */
    public void close() {
        if (sodium != null) sodium.close();
        sodium = null;
        closeMeshes();
        setSectionRenderDispatcher(null);
        if (quadIndices != null) quadIndices.close();
        quadIndices = null;
    }

    /** Draws issued by the last {@link #extractSectionDrawGroups}. */
    public int getLastDrawCount() { return sodium != null ? sodium.getLastDrawCount() : lastDrawCount; }

    /** Terrain vertices in the draws of the last {@link #extractSectionDrawGroups}. */
    public int getLastVertexCount() { return sodium != null ? sodium.getLastVertexCount() : lastVertexCount; }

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
        int drawCount = 0; // Pure Metal's TerrainPrepareMixin reads mesh from local slot 13 and layer from 19: add no locals before them
        lastVertexCount = 0;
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
                lastVertexCount += compiled.getIndexCount(layer) / 6 * 4;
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
        return new ChunkSectionsToRender(new ChunkSectionsToRender.DrawSeparate(draws, indexBuffer, indexType, List.of("ChunkSections")));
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
