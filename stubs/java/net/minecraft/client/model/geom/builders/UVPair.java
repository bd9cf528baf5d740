// Stand-in for Minecraft's texture coordinate pair (net.minecraft.client.model.geom.builders.UVPair), for building and running Pure Metal here.
package net.minecraft.client.model.geom.builders;

/** U and V; packed as the raw float bits of U in the high 32 bits and of V in the low 32 bits. */
public record UVPair(float u, float v) {
    public static long pack(float u, float v) {
        return (long) Float.floatToRawIntBits(u) << 32 | Float.floatToRawIntBits(v) & 0xFFFFFFFFL;
    }

    public static float unpackU(long packed) { return Float.intBitsToFloat((int) (packed >>> 32)); }

    public static float unpackV(long packed) { return Float.intBitsToFloat((int) packed); }
}
