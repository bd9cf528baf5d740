// Stand-in for Minecraft's section position (net.minecraft.core.SectionPos), for building and running Pure Metal here.
package net.minecraft.core;

/** A 16×16×16 section's coordinates; packed as 22 bits x, 22 bits z, 20 bits y. */
public record SectionPos(int x, int y, int z) {
    public static SectionPos of(int x, int y, int z) { return new SectionPos(x, y, z); }

    public static SectionPos of(BlockPos pos) {
        return new SectionPos(blockToSectionCoord(pos.getX()), blockToSectionCoord(pos.getY()), blockToSectionCoord(pos.getZ()));
    }

    public static SectionPos of(long packed) { return new SectionPos(x(packed), y(packed), z(packed)); }

    public static int blockToSectionCoord(int block) { return block >> 4; }

    public static int sectionToBlockCoord(int section) { return section << 4; }

    public static long asLong(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | ((long) z & 0x3FFFFFL) << 20 | (long) y & 0xFFFFFL;
    }

    public long asLong() { return asLong(x, y, z); }

    public static int x(long packed) { return (int) (packed >> 42); }

    public static int y(long packed) { return (int) (packed << 44 >> 44); }

    public static int z(long packed) { return (int) (packed << 22 >> 42); }

    public int minBlockX() { return x << 4; }
    public int minBlockY() { return y << 4; }
    public int minBlockZ() { return z << 4; }

    public BlockPos origin() { return new BlockPos(minBlockX(), minBlockY(), minBlockZ()); }
}
