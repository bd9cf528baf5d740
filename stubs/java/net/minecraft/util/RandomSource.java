// Stand-in for Minecraft's random source (net.minecraft.util.RandomSource), for building and running Pure Metal here.
package net.minecraft.util;

public interface RandomSource {
    static RandomSource create(long seed) { return new Linear(seed); }

    void setSeed(long seed);

    int nextInt(int bound);

    float nextFloat();

    /** A 48-bit linear congruential generator. */
    final class Linear implements RandomSource {
        private long seed;

        Linear(long seed) { setSeed(seed); }

        @Override public void setSeed(long seed) { this.seed = (seed ^ 0x5DEECE66DL) & 0xFFFFFFFFFFFFL; }

        private int next(int bits) {
            seed = seed * 0x5DEECE66DL + 0xBL & 0xFFFFFFFFFFFFL;
            return (int) (seed >>> 48 - bits);
        }

        @Override public int nextInt(int bound) {
            if (bound <= 0) throw new IllegalArgumentException("Bound must be positive");
            // This gives the same result as Minecraft's legacy random only for power-of-two
            // bounds; for other bounds Minecraft uses a remainder with rejection, so seeded values
            // differ.
            return (int) ((next(31) & 0xFFFFFFFFL) * bound >>> 31);
        }

        @Override public float nextFloat() { return next(24) / (float) (1 << 24); }
    }
}
