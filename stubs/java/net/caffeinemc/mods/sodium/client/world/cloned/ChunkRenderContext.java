// Stand-in for Sodium's cloned section context (net.caffeinemc.mods.sodium.client.world.cloned.ChunkRenderContext), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.client.world.cloned;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A copy, taken on the main thread, of the block states a section's build reads: the section and
 * a one-block border (18×18×18), so the worker does not read the live level for them.
 */
public class ChunkRenderContext {
    public static final int SIZE = 18;

    private final SectionPos origin;
    private final BlockAndTintGetter level;
    private final BlockState[] states = new BlockState[SIZE * SIZE * SIZE];

    public ChunkRenderContext(SectionPos origin, BlockAndTintGetter level) {
        this.origin = origin;
        this.level = level;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = 0; y < SIZE; y++)
            for (int z = 0; z < SIZE; z++)
                for (int x = 0; x < SIZE; x++)
                    states[index(x, y, z)] = level.getBlockState(pos.set(origin.minBlockX() - 1 + x, origin.minBlockY() - 1 + y, origin.minBlockZ() - 1 + z));
    }

    public static int index(int x, int y, int z) { return (y * SIZE + z) * SIZE + x; }

    public SectionPos getOrigin() { return origin; }

    /** The level the copy was taken from (light is still read there). */
    public BlockAndTintGetter getLevel() { return level; }

    public BlockState[] getStates() { return states; }
}
