// Stand-in for Sodium's draw context (net.caffeinemc.mods.sodium.client.gpu.device.context.DrawContext), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.client.gpu.device.context;

import java.nio.ByteBuffer;

/** Where terrain draws go: the region's vertices and camera-relative offset, then indexed draws. */
public interface DrawContext {
    void bindRegion(ByteBuffer vertexData, float offsetX, float offsetY, float offsetZ);

    void drawIndexed(int firstIndex, int indexCount, int baseVertex);
}
