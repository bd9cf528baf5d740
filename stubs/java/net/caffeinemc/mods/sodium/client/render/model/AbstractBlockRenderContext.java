// Stand-in for Sodium's block render context (net.caffeinemc.mods.sodium.client.render.model.AbstractBlockRenderContext), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.client.render.model;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.caffeinemc.mods.sodium.client.world.LevelSlice;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** The block being drawn and the culling and part buffering shared by block renderers. */
public abstract class AbstractBlockRenderContext {
    private static final Direction[] FACES = Direction.values();

    protected LevelSlice slice;
    protected BlockState state;
    protected BlockPos pos;
    /** Whether the part being buffered asked for ambient occlusion. */
    protected boolean partAmbientOcclusion;
    private final BlockPos.MutableBlockPos neighbor = new BlockPos.MutableBlockPos();

    /** True when the neighbour on this side hides the block's face there. */
    public boolean isFaceCulled(Direction face) {
        return face != null && !Block.shouldRenderFace(state, slice.getBlockState(neighbor.setWithOffset(pos, face)), face);
    }

    public void bufferDefaultModel(BlockStateModelPart part, Predicate<Direction> isFaceCulled, Consumer<BakedQuad> output) {
        partAmbientOcclusion = part.useAmbientOcclusion();
        for (BakedQuad quad : part.getQuads(null)) output.accept(quad);
        for (Direction face : FACES) {
            if (isFaceCulled.test(face)) continue;
            for (BakedQuad quad : part.getQuads(face)) output.accept(quad);
        }
    }
}
