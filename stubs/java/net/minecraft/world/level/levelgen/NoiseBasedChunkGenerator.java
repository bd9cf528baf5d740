// Stand-in for Minecraft's terrain generator (net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator), for building and running Pure Metal here.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Flat ground: stone, three layers of dirt and grass block on top at {@code groundY}, with a pond of still water
 * near the origin (placed from the seed); then per chunk a few trees, flowers and short grass, also from the seed.
 */
public class NoiseBasedChunkGenerator {
    private static final double POND_RADIUS = 6.5;

    private final long seed;
    private final int groundY;
    private final int pondX, pondZ;

    public NoiseBasedChunkGenerator(long seed, int groundY) {
        this.seed = seed;
        this.groundY = groundY;
        RandomSource random = RandomSource.create(seed);
        this.pondX = random.nextInt(9) - 4;
        this.pondZ = 8 + random.nextInt(9);
    }

    public int groundY() { return groundY; }

    /** Water depth of a column: 0 outside the pond, deepening to 3 toward its middle. */
    public int pondDepth(int x, int z) {
        double distance = Math.hypot(x - pondX, z - pondZ);
        return distance >= POND_RADIUS ? 0 : (int) Math.min(3, Math.ceil(POND_RADIUS - distance));
    }

    public LevelChunk buildTerrain(LevelChunk chunk) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int minY = chunk.getMinSectionY() << 4;
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int x = (chunk.getPos().x() << 4) + lx, z = (chunk.getPos().z() << 4) + lz;
                int water = pondDepth(x, z);
                for (int y = minY; y <= groundY; y++) {
                    Block block = y > groundY - water ? Blocks.WATER : y == groundY ? Blocks.GRASS_BLOCK
                            : y >= groundY - 3 ? Blocks.DIRT : Blocks.STONE;
                    chunk.setBlockState(pos.set(x, y, z), block.defaultBlockState());
                }
            }
        }
        return chunk;
    }

    /** A tree in about one chunk of three (kept two blocks inside the chunk, so its leaves stay in it), then plants on open grass. */
    public void applyBiomeDecoration(LevelChunk chunk) {
        ChunkPos at = chunk.getPos();
        RandomSource random = RandomSource.create(seed ^ ChunkPos.asLong(at.x(), at.z()) * 0x9E3779B97F4A7C15L);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        if (random.nextInt(3) == 0) {
            int x = (at.x() << 4) + 2 + random.nextInt(12), z = (at.z() << 4) + 2 + random.nextInt(12);
            if (pondDepth(x, z) == 0) tree(chunk, x, z, 4 + random.nextInt(2), pos);
        }
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int kind = random.nextInt(24);
                pos.set((at.x() << 4) + lx, groundY, (at.z() << 4) + lz);
                if (kind > 3 || !chunk.getBlockState(pos).is(Blocks.GRASS_BLOCK) || !chunk.getBlockState(pos.set(pos.getX(), groundY + 1, pos.getZ())).isAir()) continue;
                Block plant = kind < 3 ? Blocks.SHORT_GRASS : random.nextInt(2) == 0 ? Blocks.DANDELION : Blocks.POPPY;
                chunk.setBlockState(pos, plant.defaultBlockState());
            }
        }
    }

    /** A trunk of oak log, with leaves two blocks around its top two thirds and one block around its tip. */
    private void tree(LevelChunk chunk, int x, int z, int height, BlockPos.MutableBlockPos pos) {
        int base = groundY + 1;
        for (int dy = height - 3; dy <= height; dy++) {
            int radius = dy >= height - 1 ? 1 : 2;
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (radius == 1 && dy == height && dx != 0 && dz != 0) continue;
                    if (chunk.getBlockState(pos.set(x + dx, base + dy, z + dz)).isAir()) chunk.setBlockState(pos, Blocks.OAK_LEAVES.defaultBlockState());
                }
            }
        }
        for (int dy = 0; dy < height; dy++) chunk.setBlockState(pos.set(x, base + dy, z), Blocks.OAK_LOG.defaultBlockState());
        chunk.setBlockState(pos.set(x, groundY, z), Blocks.DIRT.defaultBlockState());
    }
}
