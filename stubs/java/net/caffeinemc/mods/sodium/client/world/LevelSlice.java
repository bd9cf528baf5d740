// Stand-in for Sodium's level slice (net.caffeinemc.mods.sodium.client.world.LevelSlice), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.client.world;

import net.caffeinemc.mods.sodium.client.world.cloned.ChunkRenderContext;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.CardinalLighting;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** A build worker's view of the level: block states (and the light computed from them) from the section's copy, blocks beyond it from the level. */
public final class LevelSlice implements BlockAndTintGetter {
    private ChunkRenderContext context;
    private BlockState[] states;
    private int minX, minY, minZ;

    public void copyData(ChunkRenderContext context) {
        this.context = context;
        this.states = context.getStates();
        this.minX = context.getOrigin().minBlockX() - 1;
        this.minY = context.getOrigin().minBlockY() - 1;
        this.minZ = context.getOrigin().minBlockZ() - 1;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        int x = pos.getX() - minX, y = pos.getY() - minY, z = pos.getZ() - minZ;
        int size = ChunkRenderContext.SIZE;
        if (x >= 0 && y >= 0 && z >= 0 && x < size && y < size && z < size)
            return states[ChunkRenderContext.index(x, y, z)];
        return context.getLevel().getBlockState(pos);
    }

    public CardinalLighting cardinalLighting() { return context.getLevel().cardinalLighting(); }
}
