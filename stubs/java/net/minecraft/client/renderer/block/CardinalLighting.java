// Stand-in for Minecraft's per-face shading (net.minecraft.client.renderer.block.CardinalLighting), for building and running Pure Metal here.
package net.minecraft.client.renderer.block;

import net.minecraft.core.Direction;

/** Brightness a face is shaded with, by the direction it faces. */
public record CardinalLighting(float down, float up, float north, float south, float west, float east) {
    public static final CardinalLighting DEFAULT = new CardinalLighting(0.5F, 1.0F, 0.8F, 0.8F, 0.6F, 0.6F);

    public float byFace(Direction d) {
        return switch (d) {
            case DOWN -> down;
            case UP -> up;
            case NORTH -> north;
            case SOUTH -> south;
            case WEST -> west;
            case EAST -> east;
        };
    }
}
