// Stand-in for Minecraft's block face geometry (unit-cube face corners), for building and running Pure Metal here.
package net.minecraft.client.renderer.block;

import net.minecraft.core.Direction;

/** The four corners of each unit-cube face, counter-clockwise seen from outside; the first is the face's (u0, v0). */
public final class BlockFaces {
    private static final byte[][] CORNERS = {
        {0, 0, 1, 0, 0, 0, 1, 0, 0, 1, 0, 1}, // DOWN
        {0, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0}, // UP
        {1, 1, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0}, // NORTH
        {0, 1, 1, 0, 0, 1, 1, 0, 1, 1, 1, 1}, // SOUTH
        {0, 1, 0, 0, 0, 0, 0, 0, 1, 0, 1, 1}, // WEST
        {1, 1, 1, 1, 0, 1, 1, 0, 0, 1, 1, 0}, // EAST
    };

    private BlockFaces() {}

    /** Coordinate {@code axis} (0 x, 1 y, 2 z) of corner {@code vertex} of face {@code d}: 0 or 1. */
    public static int corner(Direction d, int vertex, int axis) { return CORNERS[d.ordinal()][vertex * 3 + axis]; }

    /** Texture corner of a vertex: vertices 0 and 1 take u0, 2 and 3 take u1; 0 and 3 take v0. */
    public static float u(int vertex) { return vertex < 2 ? 0F : 1F; }

    public static float v(int vertex) { return vertex == 0 || vertex == 3 ? 0F : 1F; }
}
