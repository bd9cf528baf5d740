// Stand-in for Minecraft's terrain layer enum (net.minecraft.client.renderer.chunk.ChunkSectionLayer), for building and running Pure Metal here.
package net.minecraft.client.renderer.chunk;

/** The passes terrain is drawn in: opaque, alpha-tested, then blended back to front. */
public enum ChunkSectionLayer {
    SOLID(false), CUTOUT(false), TRANSLUCENT(true);

    private final boolean translucent;

    ChunkSectionLayer(boolean translucent) { this.translucent = translucent; }

    public boolean translucent() { return translucent; }
}
