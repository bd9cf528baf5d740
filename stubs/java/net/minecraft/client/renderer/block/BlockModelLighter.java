// Stand-in for Minecraft's block quad lighter (net.minecraft.client.renderer.block.BlockModelLighter), for building and running Pure Metal here.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.QuadInstance;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.ARGB;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3fc;

/** Fills a quad's per-vertex shade colour and light, flat or with ambient occlusion. */
public class BlockModelLighter {
    private final BlockPos.MutableBlockPos front = new BlockPos.MutableBlockPos();
    private final BlockPos.MutableBlockPos sample = new BlockPos.MutableBlockPos();

    public BlockModelLighter() {}

    /** Light at {@code pos} (usually the block in front of a face), raised to the block's own emission. */
    public int getLightCoords(BlockState state, BlockAndTintGetter level, BlockPos pos) {
        return LightCoordsUtil.lightCoordsWithEmission(LightCoordsUtil.getLightCoords(level, pos), state.getLightEmission());
    }

    public void prepareQuadFlat(BlockAndTintGetter level, BlockState state, BlockPos pos, int lightCoords, BakedQuad quad, QuadInstance out) {
        int color = ARGB.gray(level.cardinalLighting().byFace(quad.materialInfo().shadeDirection(quad.direction())));
        for (int v = 0; v < 4; v++) {
            out.setColor(v, color);
            out.setLightCoords(v, lightCoords);
        }
    }

    /**
     * Each vertex looks at the three blocks around its corner in the layer in front of the face: every opaque one
     * darkens it by a fifth, and its light is the brightest of the open ones and the block straight in front.
     */
    public void prepareQuadAmbientOcclusion(BlockAndTintGetter level, BlockState state, BlockPos pos, BakedQuad quad, QuadInstance out) {
        Direction d = quad.direction();
        float shade = level.cardinalLighting().byFace(quad.materialInfo().shadeDirection(d));
        int axis = d.getAxis().ordinal();
        int t1 = axis == 0 ? 1 : 0, t2 = axis == 2 ? 1 : 2;
        front.setWithOffset(pos, d);
        int centerLight = getLightCoords(state, level, front);
        for (int v = 0; v < 4; v++) {
            Vector3fc p = quad.position(v);
            int s1 = p.get(t1) > 0.5F ? 1 : -1, s2 = p.get(t2) > 0.5F ? 1 : -1;
            int side1 = openLight(level, state, t1, s1, 0, 0), side2 = openLight(level, state, t2, s2, 0, 0);
            int corner = side1 >= 0 || side2 >= 0 ? openLight(level, state, t1, s1, t2, s2) : -1;
            int light = LightCoordsUtil.max(centerLight, LightCoordsUtil.max(Math.max(side1, 0), LightCoordsUtil.max(Math.max(side2, 0), Math.max(corner, 0))));
            int occluded = (side1 < 0 ? 1 : 0) + (side2 < 0 ? 1 : 0) + (corner < 0 ? 1 : 0);
            out.setColor(v, ARGB.gray(shade * (1.0F - 0.2F * occluded)));
            out.setLightCoords(v, light);
        }
    }

    /** Light at front + steps along two axes, or -1 when that block is an opaque cube. */
    private int openLight(BlockAndTintGetter level, BlockState state, int axisA, int stepA, int axisB, int stepB) {
        sample.set(front.getX() + step(0, axisA, stepA, axisB, stepB), front.getY() + step(1, axisA, stepA, axisB, stepB),
                front.getZ() + step(2, axisA, stepA, axisB, stepB));
        return level.getBlockState(sample).isSolidRender() ? -1 : getLightCoords(state, level, sample);
    }

    private static int step(int axis, int axisA, int stepA, int axisB, int stepB) {
        return (axis == axisA ? stepA : 0) + (axis == axisB ? stepB : 0);
    }
}
