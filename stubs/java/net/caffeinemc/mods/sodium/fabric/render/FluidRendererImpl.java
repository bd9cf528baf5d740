// Stand-in for Sodium's Fabric fluid renderer (net.caffeinemc.mods.sodium.fabric.render.FluidRendererImpl), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.fabric.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.caffeinemc.mods.sodium.api.util.ColorARGB;
import net.caffeinemc.mods.sodium.client.model.quad.properties.ModelQuadFacing;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildBuffers;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.buffers.ChunkModelBuilder;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.DefaultFluidRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.FluidRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.material.DefaultMaterials;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.material.Material;
import net.caffeinemc.mods.sodium.client.render.chunk.translucent_sorting.TranslucentGeometryCollector;
import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexEncoder;
import net.caffeinemc.mods.sodium.client.world.LevelSlice;
import net.fabricmc.fabric.api.client.render.fluid.v1.FluidRenderHandler;
import net.fabricmc.fabric.api.client.render.fluid.v1.FluidRenderHandlerRegistry;
import net.fabricmc.fabric.api.client.render.fluid.v1.FluidRendering;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.client.renderer.block.FluidStateModelSet;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/**
 * Fluids through Fabric's handlers: a fluid with a registered handler is drawn by it, and its
 * "default look" is Sodium's own fluid renderer; vertices a handler writes itself go into the
 * section's buffers too. Without Fabric's fluid rendering module installed, Sodium's own look is
 * drawn directly.
 */
public class FluidRendererImpl extends FluidRenderer {
    private static final boolean FABRIC_FLUIDS = FabricLoader.getInstance().isModLoaded("fabric-rendering-fluids-v1");

    private final FluidStateModelSet models;
    private final net.minecraft.client.renderer.block.FluidRenderer vanilla;
    private final DefaultFluidRenderer defaultRenderer = new DefaultFluidRenderer();
    private final DefaultRenderContext defaultContext = new DefaultRenderContext();
    private final BufferOutput output = new BufferOutput();

    public FluidRendererImpl(FluidStateModelSet models) {
        this.models = models;
        this.vanilla = new net.minecraft.client.renderer.block.FluidRenderer(models);
    }

    @Override
    public void render(LevelSlice level, BlockState blockState, FluidState fluidState, BlockPos blockPos, BlockPos offset,
            TranslucentGeometryCollector collector, ChunkBuildBuffers buffers) {
        FluidModel model = models.get(fluidState);
        if (model == null) return;
        defaultContext.setUp(level, offset, collector, buffers, model);
        output.setUp(buffers);
        FluidRenderHandler handler = FABRIC_FLUIDS ? FluidRenderHandlerRegistry.INSTANCE.get(fluidState.getType()) : null;
        if (handler == null)
            defaultContext.render(vanilla, null, level, blockPos, output, blockState, fluidState);
        else
            FluidRendering.render(vanilla, handler, level, blockPos, output, blockState, fluidState, defaultContext);
    }

    /** Sodium's own look for a fluid, in the section being built. */
    private final class DefaultRenderContext implements FluidRendering.DefaultRenderer {
        private LevelSlice slice;
        private BlockPos offset;
        private TranslucentGeometryCollector collector;
        private ChunkBuildBuffers buffers;
        private FluidModel model;

        void setUp(LevelSlice slice, BlockPos offset, TranslucentGeometryCollector collector, ChunkBuildBuffers buffers, FluidModel model) {
            this.slice = slice;
            this.offset = offset;
            this.collector = collector;
            this.buffers = buffers;
            this.model = model;
        }

        @Override
        public void render(net.minecraft.client.renderer.block.FluidRenderer fluidRenderer, FluidRenderHandler handler,
                BlockAndTintGetter level, BlockPos pos, net.minecraft.client.renderer.block.FluidRenderer.Output output,
                BlockState blockState, FluidState fluidState) {
            Material material = DefaultMaterials.forChunkLayer(model.layer());
            defaultRenderer.render(slice, blockState, fluidState, pos, offset, collector, buffers.get(material), material, model);
        }
    }

    /** Vertices written through the game's vertex interface (section-local positions), four to a quad. */
    private static final class BufferOutput implements net.minecraft.client.renderer.block.FluidRenderer.Output {
        private final QuadWriter writer = new QuadWriter();
        private ChunkBuildBuffers buffers;

        void setUp(ChunkBuildBuffers buffers) { this.buffers = buffers; }

        @Override
        public VertexConsumer getBuilder(ChunkSectionLayer layer) {
            writer.material = DefaultMaterials.forChunkLayer(layer);
            writer.builder = buffers.get(writer.material);
            return writer;
        }
    }

    private static final class QuadWriter implements VertexConsumer {
        private final ChunkVertexEncoder.Vertex[] quad = ChunkVertexEncoder.Vertex.uninitializedQuad();
        private Material material;
        private ChunkModelBuilder builder;
        private int next;

        @Override
        public VertexConsumer addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light,
                float nx, float ny, float nz) {
            ChunkVertexEncoder.Vertex out = quad[next++];
            out.x = x;
            out.y = y;
            out.z = z;
            out.color = ColorARGB.toABGR(color);
            out.ao = 1.0f;
            out.u = u;
            out.v = v;
            out.light = light;
            if (next == 4) {
                next = 0;
                builder.getVertexBuffer(facing(nx, ny, nz)).push(quad, material);
            }
            return this;
        }

        private static ModelQuadFacing facing(float nx, float ny, float nz) {
            float ax = Math.abs(nx), ay = Math.abs(ny), az = Math.abs(nz);
            if (ax < 0.5f && ay < 0.5f && az < 0.5f) return ModelQuadFacing.UNASSIGNED;
            if (ax >= ay && ax >= az) return nx > 0 ? ModelQuadFacing.POS_X : ModelQuadFacing.NEG_X;
            if (ay >= az) return ny > 0 ? ModelQuadFacing.POS_Y : ModelQuadFacing.NEG_Y;
            return nz > 0 ? ModelQuadFacing.POS_Z : ModelQuadFacing.NEG_Z;
        }
    }
}
