// Stand-in for Sodium's quad facing enum (net.caffeinemc.mods.sodium.client.model.quad.properties.ModelQuadFacing), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.client.model.quad.properties;

import net.minecraft.core.Direction;

/** The six axis-aligned facings plus UNASSIGNED for quads that face no axis. */
public enum ModelQuadFacing {
    POS_X(1, 0, 0), POS_Y(0, 1, 0), POS_Z(0, 0, 1), NEG_X(-1, 0, 0), NEG_Y(0, -1, 0), NEG_Z(0, 0, -1), UNASSIGNED(0, 0, 0);

    public static final ModelQuadFacing[] VALUES = values();
    public static final int COUNT = VALUES.length;
    public static final int ALL = (1 << COUNT) - 1;

    private final int x, y, z;

    ModelQuadFacing(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static ModelQuadFacing fromDirection(Direction direction) {
        if (direction.getStepX() != 0) return direction.getStepX() > 0 ? POS_X : NEG_X;
        if (direction.getStepY() != 0) return direction.getStepY() > 0 ? POS_Y : NEG_Y;
        return direction.getStepZ() > 0 ? POS_Z : NEG_Z;
    }

    /** The unit normal as three signed bytes (x low, then y, then z), scaled to 127. */
    public int getPackedAlignedNormal() {
        return (x * 127 & 0xFF) | (y * 127 & 0xFF) << 8 | (z * 127 & 0xFF) << 16;
    }
}
