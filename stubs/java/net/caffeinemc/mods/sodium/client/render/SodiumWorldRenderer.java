// Stand-in for Sodium's world renderer (net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.client.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.buffers.TransientMemory;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout.UniformDescription;
import com.mojang.renderpearl.api.pipeline.BlendFactor;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.BlendOp;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.pipeline.PolygonMode;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.ShaderDefines;
import com.mojang.renderpearl.api.pipeline.UniformType;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;

import net.caffeinemc.mods.sodium.client.gpu.arena.ArenaAggregator;
import net.caffeinemc.mods.sodium.client.gpu.device.context.DrawContext;
import net.caffeinemc.mods.sodium.client.render.chunk.CameraTransform;
import net.caffeinemc.mods.sodium.client.render.chunk.DefaultChunkRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildContext;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.executor.ChunkBuilder;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.BlockRenderCache;
import net.caffeinemc.mods.sodium.client.render.chunk.lists.ChunkRenderList;
import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.DefaultTerrainRenderPasses;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.impl.CompactChunkVertex;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.debug.DebugScreenEntries;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4fc;
import org.joml.Vector3d;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Sodium's level renderer, to which the game's level renderer hands terrain: sections are meshed on
 * a build worker, kept per region in pooled GPU buffers and drawn pass by pass, one multi-draw per
 * region, with Sodium's own terrain shader.
 */
public class SodiumWorldRenderer implements AutoCloseable {
    private static final BindGroupLayout LAYOUT = new BindGroupLayout(List.of(
            new UniformDescription("Projection", UniformType.UNIFORM_BUFFER),
            new UniformDescription("RegionOffset", UniformType.UNIFORM_BUFFER),
            new UniformDescription("Sampler0", UniformType.COMBINED_IMAGE_SAMPLER)));
    /** Solid and cut-out passes (each vertex's material bits carry its alpha cutoff). */
    public static final RenderPipeline OPAQUE = pipeline("opaque", true, Optional.empty());
    /** Blended, drawn far to near without writing depth. */
    public static final RenderPipeline TRANSLUCENT = pipeline("translucent", false, Optional.of(new BlendFunction(
            new BlendFunction.Equation(BlendFactor.SRC_ALPHA, BlendFactor.ONE_MINUS_SRC_ALPHA, BlendOp.ADD),
            new BlendFunction.Equation(BlendFactor.ONE, BlendFactor.ONE_MINUS_SRC_ALPHA, BlendOp.ADD))));

    private static SodiumWorldRenderer current;

    static {
        DebugScreenEntries.register(Identifier.fromNamespaceAndPath("sodium", "arena_pool"), (lines, level, client, server) -> {
            if (current != null) lines.addLine("Sodium arena pool: " + current.arenas.describe());
        });
    }

    private final TextureAtlas atlas;
    private final ChunkBuilder builder;
    private final RenderSectionManager sections;
    /**
     * Block face culling is fixed on here. Sodium takes it from its performance settings.
     */
    private final DefaultChunkRenderer chunkRenderer = new DefaultChunkRenderer(true);
    private final ArenaAggregator arenas = new ArenaAggregator(64);
    private GpuBuffer quadIndices;
    private int renderDistance, lastDrawCount, lastVertexCount;

    public SodiumWorldRenderer(ClientLevel level, TextureAtlas atlas) {
        this.atlas = atlas;
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.getShaderManager().compilePipelines(RenderSystem.getDevice(), List.of(OPAQUE, TRANSLUCENT));
        var models = minecraft.getModelManager();
        var colors = minecraft.getBlockColors();
        boolean ambientOcclusion = minecraft.options.ambientOcclusion().get();
        // The builder thread count here is always one less than the processor count, with a
        // minimum of one. Sodium takes it from its chunk update threads setting.
        int threads = Math.max(1, Runtime.getRuntime().availableProcessors() - 1);
        this.builder = new ChunkBuilder(threads, () -> new ChunkBuildContext(CompactChunkVertex.INSTANCE,
                new BlockRenderCache(models.getBlockStateModelSet(), models.getFluidStateModelSet(), colors, ambientOcclusion)));
        this.sections = new RenderSectionManager(level, builder);
        current = this;
    }

    private static RenderPipeline pipeline(String name, boolean writeDepth, Optional<BlendFunction> blend) {
        Identifier shader = Identifier.fromNamespaceAndPath("sodium", "blocks/block_layer_opaque");
        return new RenderPipeline(Identifier.fromNamespaceAndPath("sodium", "pipeline/terrain_" + name), shader, shader, ShaderDefines.EMPTY,
                LAYOUT, new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, writeDepth), PrimitiveTopology.TRIANGLES,
                PolygonMode.FILL, true, CompactChunkVertex.VERTEX_FORMAT,
                List.of(new ColorTargetState(GpuFormat.RGBA8_UNORM, ColorTargetState.WRITE_ALL, blend)));
    }

    /** The chunk's sections that hold blocks become render sections, queued for building. */
    public void onChunkLoaded(LevelChunk chunk) {
        for (int i = 0; i < chunk.getSections().length; i++)
            if (!chunk.getSections()[i].hasOnlyAir()) sections.onSectionAdded(chunk.getPos().x(), chunk.getMinSectionY() + i, chunk.getPos().z());
    }

    public void scheduleRebuild(int x, int y, int z, boolean important) {
        sections.scheduleRebuild(x, y, z, important);
    }

    public void allChanged() {
        sections.markAllDirty();
    }

    /** Start of a frame: the camera and distance this frame draws with. */
    public void setupTerrain(Vec3 camera, int renderDistance) {
        this.renderDistance = renderDistance;
        sections.prepareFrame(new Vector3d(camera.x, camera.y, camera.z));
    }

    /** Starts queued builds and takes in finished ones; returns how many sections got new meshes. */
    public int updateChunks() {
        return sections.updateChunks().size();
    }

    /** The terrain pass into target (loaded, not cleared): changed regions uploaded, then each pass drawn region by region. */
    public void renderLevel(CommandEncoder encoder, RenderTarget target, Matrix4fc projection, Matrix4fc modelView, Vec3 camera) {
        GpuDevice device = RenderSystem.getDevice();
        int maxVertices = 4;
        for (RenderRegion region : sections.getRegions().values()) {
            region.upload(encoder, arenas);
            maxVertices = Math.max(maxVertices, region.getMaxFacingVertices());
        }
        ensureQuadIndices(device, maxVertices / 4);
        List<ChunkRenderList> lists = sections.createRenderLists(renderDistance);
        TransientMemory memory = encoder.transientMemory();
        int alignment = device.getDeviceInfo().limits().uniformOffsetAlignment();
        GpuBufferSlice matrices;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            ByteBuffer bytes = stack.malloc(128);
            projection.get(0, bytes);
            modelView.get(64, bytes);
            matrices = memory.uploadGpu(List.of(bytes), alignment, GpuBuffer.USAGE_UNIFORM, 128, 128);
        }
        CameraTransform cameraTransform = new CameraTransform(camera.x, camera.y, camera.z);
        try (RenderPass pass = encoder.createRenderPass(() -> "Sodium terrain", target.getColorTextureView(), Optional.empty(),
                target.getDepthTextureView(), OptionalDouble.empty())) {
            DrawContext context = new DrawContext(pass, memory, alignment);
            chunkRenderer.drawCount = chunkRenderer.vertexCount = 0;
            for (TerrainRenderPass terrainPass : DefaultTerrainRenderPasses.ALL) {
                pass.setPipeline(terrainPass.isTranslucent() ? TRANSLUCENT : OPAQUE);
                pass.setUniform("Projection", matrices);
                pass.bindTexture("Sampler0", atlas.view(), atlas.sampler());
                pass.setIndexBuffer(quadIndices, IndexType.INT);
                chunkRenderer.render(context, lists, terrainPass, cameraTransform);
            }
        }
        lastDrawCount = chunkRenderer.drawCount;
        lastVertexCount = chunkRenderer.vertexCount;
        arenas.update();
    }

    /** Draw commands and vertices of the last frame's terrain. */
    public int getLastDrawCount() { return lastDrawCount; }

    public int getLastVertexCount() { return lastVertexCount; }

    /** Grows the shared quad index buffer (two triangles per four vertices) to cover this many quads. */
    private void ensureQuadIndices(GpuDevice device, int quads) {
        if (quadIndices != null && quadIndices.size() >= quads * 24L) return;
        quads = Math.max(quads, quadIndices == null ? 4096 : (int) (quadIndices.size() / 24 * 2));
        ByteBuffer indices = MemoryUtil.memAlloc(quads * 24);
        for (int q = 0; q < quads; q++) {
            int v = q * 4;
            indices.putInt(v).putInt(v + 1).putInt(v + 2).putInt(v + 2).putInt(v + 3).putInt(v);
        }
        if (quadIndices != null) quadIndices.close();
        quadIndices = device.createBuffer(() -> "Sodium quad indices", GpuBuffer.USAGE_INDEX, indices.flip());
        MemoryUtil.memFree(indices);
    }

    @Override
    public void close() {
        builder.shutdown();
        sections.destroy();
        sections.getRegions().values().forEach(region -> region.delete(arenas));
        arenas.delete();
        chunkRenderer.delete();
        if (quadIndices != null) quadIndices.close();
        quadIndices = null;
        if (current == this) current = null;
    }
}
