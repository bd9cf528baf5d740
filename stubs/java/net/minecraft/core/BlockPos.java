// Stand-in for Minecraft's block position (net.minecraft.core.BlockPos), for building and running Pure Metal here.
package net.minecraft.core;

/**
 * Unlike Minecraft's BlockPos, which extends Vec3i, this stub keeps its own coordinates and has no
 * Vec3i parent, so it cannot be passed where a Vec3i is expected.
 */
public class BlockPos {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);

    protected int x, y, z;

    public BlockPos(int x, int y, int z) {
        this.x = x; this.y = y; this.z = z;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }

    public BlockPos offset(int dx, int dy, int dz) { return new BlockPos(x + dx, y + dy, z + dz); }
    public BlockPos relative(Direction d) { return offset(d.getStepX(), d.getStepY(), d.getStepZ()); }
    public BlockPos above() { return relative(Direction.UP); }
    public BlockPos immutable() { return this; }

    /** 26 bits x, 26 bits z, 12 bits y. */
    public static long asLong(int x, int y, int z) {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | (long) y & 0xFFFL;
    }

    public long asLong() { return asLong(x, y, z); }

    public static BlockPos of(long packed) {
        return new BlockPos((int) (packed >> 38), (int) (packed << 52 >> 52), (int) (packed << 26 >> 38));
    }

    @Override public boolean equals(Object o) {
        return o instanceof BlockPos p && p.x == x && p.y == y && p.z == z;
    }

    @Override public int hashCode() { return (y + z * 31) * 31 + x; }

    @Override public String toString() { return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}"; }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() { super(0, 0, 0); }

        public MutableBlockPos(int x, int y, int z) { super(x, y, z); }

        public MutableBlockPos set(int x, int y, int z) {
            this.x = x; this.y = y; this.z = z;
            return this;
        }

        public MutableBlockPos set(BlockPos pos) { return set(pos.getX(), pos.getY(), pos.getZ()); }

        public MutableBlockPos setWithOffset(BlockPos pos, Direction d) {
            return set(pos.getX() + d.getStepX(), pos.getY() + d.getStepY(), pos.getZ() + d.getStepZ());
        }

        public MutableBlockPos move(Direction d) { return setWithOffset(this, d); }

        @Override public BlockPos immutable() { return new BlockPos(x, y, z); }
    }
}
