// Stand-in for Minecraft's maths helpers (net.minecraft.util.Mth), for building and running Pure Metal here.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    /** Rounds {@code value} up to a multiple of {@code factor} (toward positive infinity). */
    public static long roundToward(long value, long factor) {
        return Math.ceilDiv(value, factor) * factor;
    }

    /** Mixes block coordinates into a per-position seed. */
    public static long getSeed(int x, int y, int z) {
        long seed = (long) (x * 3129871) ^ (long) z * 116129781L ^ (long) y;
        seed = seed * seed * 42317861L + seed * 11L;
        return seed >> 16;
    }
}
