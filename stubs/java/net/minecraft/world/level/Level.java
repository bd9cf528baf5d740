// Stand-in for Minecraft's level (net.minecraft.world.level.Level), for building and running Pure Metal here.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/** Loaded chunks by position; blocks outside them read as air. */
public class Level implements BlockGetter {
    private final int minSectionY, sectionCount;
    private final Long2ObjectOpenHashMap<LevelChunk> chunks = new Long2ObjectOpenHashMap<>();
    private LevelChunk lastChunk;

    public Level(int minSectionY, int sectionCount) {
        this.minSectionY = minSectionY;
        this.sectionCount = sectionCount;
    }

    public int getMinSectionY() { return minSectionY; }

    public int getSectionsCount() { return sectionCount; }

    public boolean hasChunk(int x, int z) { return chunks.containsKey(ChunkPos.asLong(x, z)); }

    /** The loaded chunk at (x, z) or null; the last one found is kept, since lookups come in runs within one chunk. */
    public LevelChunk getChunk(int x, int z) {
        LevelChunk last = lastChunk;
        if (last != null && last.getPos().x() == x && last.getPos().z() == z) return last;
        LevelChunk chunk = chunks.get(ChunkPos.asLong(x, z));
        if (chunk != null) lastChunk = chunk;
        return chunk;
    }

    /** An empty chunk at (x, z), loaded into this level (or the one already there). */
    public LevelChunk getOrCreateChunk(int x, int z) {
        return chunks.computeIfAbsent(ChunkPos.asLong(x, z), k -> new LevelChunk(new ChunkPos(x, z), minSectionY, sectionCount));
    }

    @Override public BlockState getBlockState(BlockPos pos) {
        LevelChunk chunk = getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    /** Loads a whole chunk (e.g. as received from the server), replacing any at its position. */
    public void loadChunk(LevelChunk chunk) {
        chunks.put(ChunkPos.asLong(chunk.getPos().x(), chunk.getPos().z()), chunk);
        lastChunk = null;
    }

    /** Sets a block in a loaded chunk; returns false when the chunk is not loaded. */
    public boolean setBlock(BlockPos pos, BlockState state) {
        LevelChunk chunk = getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        if (chunk == null) return false;
        chunk.setBlockState(pos, state);
        return true;
    }
}
