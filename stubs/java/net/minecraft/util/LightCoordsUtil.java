// Stand-in for Minecraft's packed light helpers (net.minecraft.util.LightCoordsUtil), for building and running Pure Metal here.
package net.minecraft.util;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;

/** Light coords pack block light (0..15) at bits 4..7 and sky light (0..15) at bits 20..23. */
public final class LightCoordsUtil {
    public static final int FULL_BRIGHT = pack(15, 15);

    private LightCoordsUtil() {}

    public static int pack(int block, int sky) { return block << 4 | sky << 20; }

    public static int block(int coords) { return coords >> 4 & 0xF; }

    public static int sky(int coords) { return coords >> 20 & 0xF; }

    /** The brighter of each component. */
    public static int max(int a, int b) {
        return pack(Math.max(block(a), block(b)), Math.max(sky(a), sky(b)));
    }

    public static int getLightCoords(BlockAndTintGetter level, BlockPos pos) {
        int emission = level.getBlockState(pos).getLightEmission();
        return pack(Math.max(level.getBrightness(LightLayer.BLOCK, pos), emission), level.getBrightness(LightLayer.SKY, pos));
    }

    /** Raises the block component to at least the emission level. */
    public static int lightCoordsWithEmission(int coords, int emission) {
        return emission <= 0 ? coords : pack(Math.max(block(coords), Math.min(emission, 15)), sky(coords));
    }
}
