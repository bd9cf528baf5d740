// Stand-in for Minecraft's chunk position (net.minecraft.world.level.ChunkPos), for building and running Pure Metal here.
package net.minecraft.world.level;

public record ChunkPos(int x, int z) {
    public static long asLong(int x, int z) { return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32; }
}
