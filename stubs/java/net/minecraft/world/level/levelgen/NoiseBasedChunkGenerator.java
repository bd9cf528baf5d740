// Stand-in for Minecraft's terrain generator (net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator), for building and running Pure Metal here.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;

/** Fills a chunk's terrain from a smooth seeded height field: stone, dirt, grass at the surface, water below sea level. */
public class NoiseBasedChunkGenerator {
    private final long seed;
    private final int baseHeight, seaLevel;

    public NoiseBasedChunkGenerator(long seed, int baseHeight, int seaLevel) {
        this.seed = seed;
        this.baseHeight = baseHeight;
        this.seaLevel = seaLevel;
    }

    public int heightAt(int x, int z) {
        double px = (seed & 0xFFFF) / 65536.0 * Math.PI * 2, pz = (seed >>> 16 & 0xFFFF) / 65536.0 * Math.PI * 2;
        return baseHeight + (int) Math.round(3 * Math.sin(x * 0.11 + px) + 3 * Math.cos(z * 0.09 + pz) + 1.5 * Math.sin((x + z) * 0.23));
    }

    public LevelChunk buildTerrain(LevelChunk chunk) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int minY = chunk.getMinSectionY() << 4;
        int maxY = minY + (chunk.getSections().length << 4);
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int x = (chunk.getPos().x() << 4) + lx, z = (chunk.getPos().z() << 4) + lz;
                int height = Math.min(heightAt(x, z), maxY - 1);
                for (int y = minY; y <= Math.max(height, Math.min(seaLevel, maxY - 1)); y++) {
                    var block = y > height ? Blocks.WATER : y < height - 3 ? Blocks.STONE
                            : y < height || height < seaLevel ? Blocks.DIRT : Blocks.GRASS_BLOCK;
                    chunk.setBlockState(pos.set(x, y, z), block.defaultBlockState());
                }
            }
        }
        return chunk;
    }
}
