// Stand-in for Minecraft's chunk (net.minecraft.world.level.chunk.LevelChunk), for building and running Pure Metal here.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A 16-wide column of sections from {@code minSectionY} up. */
public class LevelChunk implements BlockGetter {
    private final ChunkPos pos;
    private final int minSectionY;
    private final LevelChunkSection[] sections;

    public LevelChunk(ChunkPos pos, int minSectionY, int sectionCount) {
        this(pos, minSectionY, new LevelChunkSection[sectionCount]);
        for (int i = 0; i < sectionCount; i++) sections[i] = new LevelChunkSection();
    }

    public LevelChunk(ChunkPos pos, int minSectionY, LevelChunkSection[] sections) {
        this.pos = pos;
        this.minSectionY = minSectionY;
        this.sections = sections;
    }

    public ChunkPos getPos() { return pos; }

    public int getMinSectionY() { return minSectionY; }

    public LevelChunkSection[] getSections() { return sections; }

    /** The section at section y, or null outside the column. */
    public LevelChunkSection getSection(int sectionY) {
        int i = sectionY - minSectionY;
        return i >= 0 && i < sections.length ? sections[i] : null;
    }

    @Override public BlockState getBlockState(BlockPos pos) {
        LevelChunkSection section = getSection(pos.getY() >> 4);
        return section == null ? Blocks.AIR.defaultBlockState() : section.getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    /** Returns the previous state; positions outside the column are ignored (air). */
    public BlockState setBlockState(BlockPos pos, BlockState state) {
        LevelChunkSection section = getSection(pos.getY() >> 4);
        return section == null ? Blocks.AIR.defaultBlockState() : section.setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state);
    }
}
