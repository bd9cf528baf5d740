// Stand-in for Minecraft's block model tesselator (net.minecraft.client.renderer.block.ModelBlockRenderer), for building and running Pure Metal here.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.QuadInstance;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.ARGB;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Lights, tints and culls a block's model quads and hands them to a {@link BlockQuadOutput}. Not thread-safe. */
public class ModelBlockRenderer {
    private final boolean ambientOcclusion;
    private final BlockColors blockColors;
    private final BlockModelLighter lighter = new BlockModelLighter();
    private final QuadInstance instance = new QuadInstance();
    private final List<BlockStateModelPart> parts = new ArrayList<>();
    private final RandomSource random = RandomSource.create(0L);
    private final BlockPos.MutableBlockPos neighbor = new BlockPos.MutableBlockPos();

    public ModelBlockRenderer(boolean ambientOcclusion, BlockColors blockColors) {
        this.ambientOcclusion = ambientOcclusion;
        this.blockColors = blockColors;
    }

    public void tesselateBlock(BlockQuadOutput output, float x, float y, float z, BlockAndTintGetter level, BlockPos pos,
                               BlockState state, BlockStateModel model, long seed) {
        parts.clear();
        random.setSeed(seed);
        model.collectParts(random, parts);
        if (parts.isEmpty()) return;
        Vec3 offset = state.getOffset(pos);
        boolean ao = ambientOcclusion && state.getLightEmission() == 0 && parts.getFirst().useAmbientOcclusion();
        for (BlockStateModelPart part : parts) {
            for (Direction d : Direction.values()) {
                List<BakedQuad> quads = part.getQuads(d);
                if (quads.isEmpty()) continue;
                neighbor.setWithOffset(pos, d);
                if (!Block.shouldRenderFace(state, level.getBlockState(neighbor), d)) continue;
                for (BakedQuad quad : quads) putQuad(output, x + (float) offset.x, y, z + (float) offset.z, level, pos, state, quad, ao, neighbor);
            }
            for (BakedQuad quad : part.getQuads(null)) putQuad(output, x + (float) offset.x, y, z + (float) offset.z, level, pos, state, quad, ao, pos);
        }
        parts.clear();
    }

    private void putQuad(BlockQuadOutput output, float x, float y, float z, BlockAndTintGetter level, BlockPos pos,
                         BlockState state, BakedQuad quad, boolean ao, BlockPos lightPos) {
        if (ao) lighter.prepareQuadAmbientOcclusion(level, state, pos, quad, instance);
        else lighter.prepareQuadFlat(level, state, pos, lighter.getLightCoords(state, level, lightPos), quad, instance);
        int tintIndex = quad.materialInfo().tintIndex();
        if (tintIndex >= 0) {
            List<BlockTintSource> tints = blockColors.getTintSources(state);
            if (tintIndex < tints.size()) {
                int tint = tints.get(tintIndex).colorInWorld(state, level, pos);
                for (int v = 0; v < 4; v++) instance.setColor(v, ARGB.multiply(instance.getColor(v), tint));
            }
        }
        output.put(x, y, z, quad, instance);
    }
}
