// Stand-in for Minecraft's vertex sink (com.mojang.blaze3d.vertex.VertexConsumer), for building and running Pure Metal here.
package com.mojang.blaze3d.vertex;

/** Receives whole vertices: position, ARGB color, texture UV, packed overlay and light, normal. */
public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light,
                             float normalX, float normalY, float normalZ);
}
