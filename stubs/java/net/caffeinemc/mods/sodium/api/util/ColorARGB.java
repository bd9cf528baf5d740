// Stand-in for Sodium's ARGB colour helper (net.caffeinemc.mods.sodium.api.util.ColorARGB), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.api.util;

public final class ColorARGB {
    private ColorARGB() {}

    /** Swaps the red and blue channels: 0xAARRGGBB becomes 0xAABBGGRR. */
    public static int toABGR(int argb) {
        return argb & 0xFF00FF00 | (argb & 0xFF) << 16 | argb >>> 16 & 0xFF;
    }
}
