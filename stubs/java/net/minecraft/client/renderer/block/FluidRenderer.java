// Stand-in for Minecraft's fluid tesselator (net.minecraft.client.renderer.block.FluidRenderer), for building and running Pure Metal here.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.ARGB;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/** Draws a fluid block as a box of its own height; faces against the same fluid or an opaque cube are skipped. */
public class FluidRenderer {
    private final FluidStateModelSet models;

    public FluidRenderer(FluidStateModelSet models) { this.models = models; }

    public interface Output {
        VertexConsumer getBuilder(ChunkSectionLayer layer);
    }

    /** Vertices go out in section-local coordinates (the block position masked to 0..15). */
    public void tesselate(BlockAndTintGetter level, BlockPos pos, Output output, BlockState blockState, FluidState fluidState) {
        FluidModel model = models.get(fluidState);
        if (model == null) return;
        boolean up = isFaceVisible(level, pos, Direction.UP, fluidState);
        boolean covered = level.getFluidState(pos.above()).getType().isSame(fluidState.getType());
        float height = covered ? 1.0F : fluidState.getOwnHeight();
        int tint = model.tintSource() != null ? model.tintSource().colorInWorld(blockState, level, pos) : -1;
        int light = LightCoordsUtil.max(LightCoordsUtil.getLightCoords(level, pos), LightCoordsUtil.getLightCoords(level, pos.above()));
        VertexConsumer builder = output.getBuilder(model.layer());
        int x = pos.getX() & 15, y = pos.getY() & 15, z = pos.getZ() & 15;
        for (Direction d : Direction.values()) {
            if (d == Direction.UP ? !up : !isFaceVisible(level, pos, d, fluidState)) continue;
            TextureAtlasSprite sprite = d.getAxis() == Direction.Axis.Y ? model.stillMaterial().sprite() : model.flowingMaterial().sprite();
            int color = ARGB.scaleRGB(tint, level.cardinalLighting().byFace(d));
            face(builder, d, x, y, z, height, sprite, color, light, false);
            // The surface is seen from below too (from under water).
            if (d == Direction.UP) face(builder, d, x, y, z, height, sprite, color, light, true);
        }
    }

    /** A face shows unless the neighbour on that side holds the same fluid or is an opaque cube. */
    private static boolean isFaceVisible(BlockAndTintGetter level, BlockPos pos, Direction d, FluidState fluid) {
        BlockPos neighbor = pos.relative(d);
        return !level.getFluidState(neighbor).getType().isSame(fluid.getType()) && !level.getBlockState(neighbor).isSolidRender();
    }

    private static void face(VertexConsumer builder, Direction d, int x, int y, int z, float height, TextureAtlasSprite sprite,
                             int color, int light, boolean back) {
        float side = d.getAxis() == Direction.Axis.Y ? 0F : 1F - height;
        for (int i = 0; i < 4; i++) {
            int v = back ? 3 - i : i;
            float px = BlockFaces.corner(d, v, 0), py = BlockFaces.corner(d, v, 1) * height, pz = BlockFaces.corner(d, v, 2);
            float tv = BlockFaces.v(v) == 0F ? side : 1F;
            builder.addVertex(x + px, y + py, z + pz, color, sprite.getU(BlockFaces.u(v)), sprite.getV(tv),
                    OverlayTexture.NO_OVERLAY, light, d.getStepX(), back ? -d.getStepY() : d.getStepY(), d.getStepZ());
        }
    }
}
