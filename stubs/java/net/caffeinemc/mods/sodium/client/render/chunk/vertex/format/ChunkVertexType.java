// Stand-in for Sodium's chunk vertex type (net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexType), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.client.render.chunk.vertex.format;

public interface ChunkVertexType {
    int getVertexSize();

    ChunkVertexEncoder getEncoder();
}
