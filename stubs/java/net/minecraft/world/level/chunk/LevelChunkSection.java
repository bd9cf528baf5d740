// Stand-in for Minecraft's chunk section (net.minecraft.world.level.chunk.LevelChunkSection), for building and running Pure Metal here.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** 16×16×16 block states in a paletted container, with a count of non-air blocks. */
public final class LevelChunkSection {
    public static final Strategy<BlockState> BLOCK_STATES = Strategy.createForBlockStates(Block.BLOCK_STATE_REGISTRY);

    private final PalettedContainer<BlockState> states;
    private int nonEmptyBlockCount;

    public LevelChunkSection() {
        this(new PalettedContainer<>(Blocks.AIR.defaultBlockState(), BLOCK_STATES));
    }

    /** A section holding {@code states} (e.g. as received from the server). */
    public LevelChunkSection(PalettedContainer<BlockState> states) {
        this.states = states;
        for (int i = 0; i < 4096; i++) nonEmptyBlockCount += states.get(i & 15, i >> 8, i >> 4 & 15).isAir() ? 0 : 1;
    }

    public BlockState getBlockState(int x, int y, int z) { return states.get(x, y, z); }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        BlockState old = states.getAndSet(x, y, z, state);
        nonEmptyBlockCount += (state.isAir() ? 0 : 1) - (old.isAir() ? 0 : 1);
        return old;
    }

    public boolean hasOnlyAir() { return nonEmptyBlockCount == 0; }

    public PalettedContainer<BlockState> getStates() { return states; }
}
