// Stand-in for Sodium's default fluid renderer (net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.DefaultFluidRenderer), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline;

import net.caffeinemc.mods.sodium.api.util.ColorARGB;
import net.caffeinemc.mods.sodium.client.model.quad.properties.ModelQuadFacing;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.buffers.ChunkModelBuilder;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.material.Material;
import net.caffeinemc.mods.sodium.client.render.chunk.translucent_sorting.TranslucentGeometryCollector;
import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexEncoder;
import net.caffeinemc.mods.sodium.client.world.LevelSlice;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.ARGB;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/**
 * Draws a fluid block as a box of its own height (full height under the same fluid). A face shows
 * unless the neighbour holds the same fluid or is an opaque cube; the surface is also drawn
 * facing down, for views from under it.
 */
public class DefaultFluidRenderer {
    private static final Direction[] SIDES = {Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};

    private final ChunkVertexEncoder.Vertex[] vertices = ChunkVertexEncoder.Vertex.uninitializedQuad();
    private final BlockPos.MutableBlockPos scratch = new BlockPos.MutableBlockPos();

    public void render(LevelSlice level, BlockState blockState, FluidState fluidState, BlockPos blockPos, BlockPos offset,
            TranslucentGeometryCollector collector, ChunkModelBuilder meshBuilder, Material material, FluidModel model) {
        boolean upVisible = this.isFullBlockFluidVisible(level, blockPos, Direction.UP, blockState, fluidState);
        boolean downVisible = this.isFullBlockFluidVisible(level, blockPos, Direction.DOWN, blockState, fluidState);
        boolean covered = level.getFluidState(scratch.setWithOffset(blockPos, Direction.UP)).getType().isSame(fluidState.getType());
        // The whole top here sits at a single height, unlike Sodium, which gives each top corner
        // its own height from the neighbouring fluid so that surfaces slope and flow.
        float height = covered ? 1.0f : fluidState.getOwnHeight();
        int tint = model.tintSource() != null ? model.tintSource().colorInWorld(blockState, level, blockPos) : -1;
        // Every vertex gets one light value, the brighter of this block and the one above, unlike
        // Sodium, which lights fluid corners through its smooth or flat light pipeline.
        int light = LightCoordsUtil.max(LightCoordsUtil.getLightCoords(level, blockPos), LightCoordsUtil.getLightCoords(level, scratch));
        TextureAtlasSprite still = model.stillMaterial().sprite();
        TextureAtlasSprite flowing = model.flowingMaterial().sprite();
        float x = offset.getX(), y = offset.getY(), z = offset.getZ();
        if (upVisible) {
            face(level, Direction.UP, x, y, z, height, still, tint, light, false, collector, meshBuilder, material);
            // The downward copy of the surface is always drawn here, while Sodium, like the game,
            // adds it only when the fluid state reports that its backward up face should render.
            face(level, Direction.UP, x, y, z, height, still, tint, light, true, collector, meshBuilder, material);
        }
        if (downVisible)
            face(level, Direction.DOWN, x, y, z, height, still, tint, light, false, collector, meshBuilder, material);
        for (Direction side : SIDES)
            if (this.isFullBlockFluidVisible(level, blockPos, side, blockState, fluidState))
                face(level, side, x, y, z, height, flowing, tint, light, false, collector, meshBuilder, material);
        meshBuilder.addSprite(still);
        meshBuilder.addSprite(flowing);
    }

    private boolean isFullBlockFluidVisible(BlockAndTintGetter level, BlockPos pos, Direction direction, BlockState blockState, FluidState fluid) {
        BlockState neighbor = level.getBlockState(scratch.setWithOffset(pos, direction));
        return !neighbor.getFluidState().getType().isSame(fluid.getType()) && !neighbor.isSolidRender();
    }

    /** One face of the box [x, x+1] × [y, y+height] × [z, z+1], corners counter-clockwise seen from outside (reversed when back). */
    private void face(LevelSlice level, Direction d, float x, float y, float z, float height, TextureAtlasSprite sprite, int tint,
            int light, boolean back, TranslucentGeometryCollector collector, ChunkModelBuilder meshBuilder, Material material) {
        int color = ColorARGB.toABGR(ARGB.scaleRGB(tint, level.cardinalLighting().byFace(d)));
        // Corner i of the face: a = position along the face's first axis, b along its second.
        float[][] corners = {{0, 1}, {0, 0}, {1, 0}, {1, 1}};
        for (int i = 0; i < 4; i++) {
            float[] c = corners[back ? 3 - i : i];
            ChunkVertexEncoder.Vertex v = vertices[i];
            switch (d.getAxis()) {
                case Y -> { v.x = x + (d == Direction.UP ? c[0] : 1 - c[0]); v.y = y + (d == Direction.UP ? height : 0); v.z = z + c[1]; }
                case Z -> { v.x = x + (d == Direction.NORTH ? 1 - c[0] : c[0]); v.y = y + c[1] * height; v.z = z + (d == Direction.SOUTH ? 1 : 0); }
                case X -> { v.x = x + (d == Direction.EAST ? 1 : 0); v.y = y + c[1] * height; v.z = z + (d == Direction.WEST ? c[0] : 1 - c[0]); }
            }
            v.color = color;
            v.ao = 1.0f;
            v.u = sprite.getU0() + (sprite.getU1() - sprite.getU0()) * c[0];
            v.v = sprite.getV0() + (sprite.getV1() - sprite.getV0()) * (1 - c[1]);
            v.light = light;
        }
        ModelQuadFacing facing = ModelQuadFacing.fromDirection(back ? Direction.DOWN : d);
        if (material.isTranslucent() && collector.appendQuad(vertices, facing, facing.getPackedAlignedNormal())) return;
        meshBuilder.getVertexBuffer(facing).push(vertices, material);
    }
}
