// Stand-in for Minecraft's section mesh interface (net.minecraft.client.renderer.chunk.SectionMesh), for building and running Pure Metal here.
package net.minecraft.client.renderer.chunk;

/** What a render section currently has to draw. */
public interface SectionMesh {
    /** The mesh of a section not compiled yet: nothing in any layer. */
    SectionMesh UNCOMPILED = layer -> true;

    boolean isEmpty(ChunkSectionLayer layer);
}
