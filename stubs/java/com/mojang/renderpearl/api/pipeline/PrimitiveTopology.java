// Stand-in for Minecraft's primitive topology (com.mojang.renderpearl.api.pipeline.PrimitiveTopology), for building and running Pure Metal here.
package com.mojang.renderpearl.api.pipeline;

public enum PrimitiveTopology {
    LINES, TRIANGLES, TRIANGLE_FAN, QUADS, TRIANGLE_STRIP, DEBUG_LINES, DEBUG_LINE_STRIP, POINTS
}
