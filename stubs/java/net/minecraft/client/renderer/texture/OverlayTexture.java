// Stand-in for Minecraft's overlay texture coordinates (net.minecraft.client.renderer.texture.OverlayTexture), for building and running Pure Metal here.
package net.minecraft.client.renderer.texture;

/** Overlay coordinates: U (hurt/white flash) in the low 16 bits, V in the high 16 bits; row 10 is no overlay. */
public final class OverlayTexture {
    public static final int NO_OVERLAY = pack(0, 10);

    private OverlayTexture() {}

    public static int pack(int u, int v) { return u | v << 16; }
}
