// Stand-in for Minecraft's ARGB colour helpers (net.minecraft.util.ARGB), for building and running Pure Metal here.
package net.minecraft.util;

public final class ARGB {
    private ARGB() {}

    public static int alpha(int c) { return c >>> 24; }
    public static int red(int c) { return c >> 16 & 0xFF; }
    public static int green(int c) { return c >> 8 & 0xFF; }
    public static int blue(int c) { return c & 0xFF; }

    public static int color(int a, int r, int g, int b) { return a << 24 | r << 16 | g << 8 | b; }

    /** Opaque grey of the given brightness (0..1). */
    public static int gray(float brightness) {
        int v = Math.clamp(Math.round(brightness * 255f), 0, 255);
        return color(255, v, v, v);
    }

    /** Channel-wise product, each channel scaled to 0..255. */
    public static int multiply(int a, int b) {
        return color(alpha(a) * alpha(b) / 255, red(a) * red(b) / 255, green(a) * green(b) / 255, blue(a) * blue(b) / 255);
    }

    /** Scales the colour channels and keeps alpha. */
    public static int scaleRGB(int c, float scale) {
        return color(alpha(c), Math.clamp((int) (red(c) * scale), 0, 255),
                Math.clamp((int) (green(c) * scale), 0, 255), Math.clamp((int) (blue(c) * scale), 0, 255));
    }
}
