// Stand-in for Minecraft's block state (net.minecraft.world.level.block.state.BlockState), for building and running Pure Metal here.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** One state per block here; everything is read from the block's properties. */
public final class BlockState {
    private final Block block;

    public BlockState(Block block) { this.block = block; }

    public Block getBlock() { return block; }

    public boolean is(Block other) { return block == other; }

    public boolean is(TagKey<Block> tag) { return block.properties().tagSet().contains(tag); }

    public boolean isAir() { return block.properties().isAir(); }

    /** An opaque full cube that hides its neighbours' faces. */
    public boolean isSolidRender() { return block.properties().isSolidRender(); }

    public boolean isSolid() { return block.properties().isSolid(); }

    public RenderShape getRenderShape() { return block.properties().renderShape(); }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return block.properties().hasCollision() ? VoxelShape.BLOCK : VoxelShape.EMPTY;
    }

    public boolean hasBlockEntity() { return false; }

    public FluidState getFluidState() { return block.properties().fluidState(); }

    public boolean hasOffsetFunction() { return block.properties().hasOffset(); }

    /** Horizontal jitter of a plant, from the position seed: up to a quarter block each way. */
    public Vec3 getOffset(BlockPos pos) {
        if (!hasOffsetFunction()) return Vec3.ZERO;
        long seed = Mth.getSeed(pos.getX(), 0, pos.getZ());
        return new Vec3(((seed & 15L) / 15.0 - 0.5) * 0.5, 0.0, ((seed >> 8 & 15L) / 15.0 - 0.5) * 0.5);
    }

    public long getSeed(BlockPos pos) { return Mth.getSeed(pos.getX(), pos.getY(), pos.getZ()); }

    public int getLightEmission() { return 0; }

    @Override public String toString() { return "Block{" + block.getName() + "}"; }
}
