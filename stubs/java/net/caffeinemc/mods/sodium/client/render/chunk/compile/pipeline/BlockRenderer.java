// Stand-in for Sodium's block renderer (net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.BlockRenderer), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline;

import com.mojang.blaze3d.vertex.QuadInstance;

import java.util.List;
import java.util.function.Consumer;

import net.caffeinemc.mods.sodium.api.util.ColorARGB;
import net.caffeinemc.mods.sodium.client.model.quad.properties.ModelQuadFacing;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildBuffers;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.buffers.ChunkModelBuilder;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.material.DefaultMaterials;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.material.Material;
import net.caffeinemc.mods.sodium.client.render.chunk.translucent_sorting.TranslucentGeometryCollector;
import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexEncoder;
import net.caffeinemc.mods.sodium.client.render.model.AbstractBlockRenderContext;
import net.caffeinemc.mods.sodium.client.services.PlatformModelEmitter;
import net.caffeinemc.mods.sodium.client.world.LevelSlice;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.block.BlockModelLighter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.util.ARGB;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3fc;

/** Turns block models into terrain vertices: lit, tinted, placed in the section and sorted into passes by layer. */
public class BlockRenderer extends AbstractBlockRenderContext {
    private final BlockColors colors;
    private final boolean ambientOcclusion;
    private final BlockModelLighter lighter = new BlockModelLighter();
    private final QuadInstance quadInstance = new QuadInstance();
    private final ChunkVertexEncoder.Vertex[] vertices = ChunkVertexEncoder.Vertex.uninitializedQuad();
    private final RandomSource random = RandomSource.create(42L);
    private final BlockPos.MutableBlockPos lightPos = new BlockPos.MutableBlockPos();
    private final Consumer<BakedQuad> quadOutput = this::bufferQuad;
    private ChunkBuildBuffers buffers;
    private TranslucentGeometryCollector collector;
    private BlockPos offset;

    public BlockRenderer(BlockColors colors, boolean ambientOcclusion) {
        this.colors = colors;
        this.ambientOcclusion = ambientOcclusion;
    }

    public void prepare(ChunkBuildBuffers buffers, LevelSlice slice, TranslucentGeometryCollector collector) {
        this.buffers = buffers;
        this.slice = slice;
        this.collector = collector;
    }

    public void release() {
        this.buffers = null;
        this.slice = null;
        this.collector = null;
    }

    /** Draws a block's model; offset is the block's position inside its section. */
    public void renderModel(BlockStateModel model, BlockState state, BlockPos pos, BlockPos offset) {
        this.state = state;
        this.pos = pos;
        this.offset = offset;
        random.setSeed(state.getSeed(pos));
        PlatformModelEmitter.emitModel(model, random, this::isFaceCulled, this::bufferDefaultModel, quadOutput);
    }

    private void bufferQuad(BakedQuad quad) {
        BakedQuad.MaterialInfo info = quad.materialInfo();
        // Lighting here comes from the game's own BlockModelLighter, unlike Sodium, which lights
        // each quad through its own smooth or flat light pipeline.
        if (ambientOcclusion && partAmbientOcclusion) {
            lighter.prepareQuadAmbientOcclusion(slice, state, pos, quad, quadInstance);
        } else {
            int light = lighter.getLightCoords(state, slice, lightPos.setWithOffset(pos, quad.direction()));
            lighter.prepareQuadFlat(slice, state, pos, light, quad, quadInstance);
        }
        int tint = -1;
        if (info.tintIndex() >= 0) {
            List<BlockTintSource> sources = colors.getTintSources(state);
            if (info.tintIndex() < sources.size()) tint = sources.get(info.tintIndex()).colorInWorld(state, slice, pos);
        }
        for (int i = 0; i < 4; i++) {
            Vector3fc p = quad.position(i);
            ChunkVertexEncoder.Vertex out = vertices[i];
            // Vertex positions here add only the block's place in its section, unlike Sodium,
            // which also adds the block state's random model offset, as used for flowers and
            // grass.
            out.x = offset.getX() + p.x();
            out.y = offset.getY() + p.y();
            out.z = offset.getZ() + p.z();
            out.color = ColorARGB.toABGR(ARGB.multiply(quadInstance.getColor(i), tint));
            out.ao = 1.0f;
            long uv = quad.packedUV(i);
            out.u = UVPair.unpackU(uv);
            out.v = UVPair.unpackV(uv);
            out.light = LightCoordsUtil.lightCoordsWithEmission(quadInstance.getLightCoords(i), info.lightEmission());
        }
        Material material = DefaultMaterials.forChunkLayer(info.layer());
        ModelQuadFacing facing = ModelQuadFacing.fromDirection(quad.direction());
        ChunkModelBuilder builder = buffers.get(material);
        builder.addSprite(info.sprite());
        if (material.isTranslucent() && collector.appendQuad(vertices, facing, facing.getPackedAlignedNormal())) return;
        builder.getVertexBuffer(facing).push(vertices, material);
    }
}
