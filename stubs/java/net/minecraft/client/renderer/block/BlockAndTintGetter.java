// Stand-in for Minecraft's render-side block reader (net.minecraft.client.renderer.block.BlockAndTintGetter), for building and running Pure Metal here.
package net.minecraft.client.renderer.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LightLayer;

/** Blocks plus what drawing them needs: face shading and light. */
public interface BlockAndTintGetter extends BlockGetter {
    default CardinalLighting cardinalLighting() { return CardinalLighting.DEFAULT; }

    /** Light 0..15: the sky reaches every block that is not an opaque cube; block light is the block's own emission. */
    default int getBrightness(LightLayer layer, BlockPos pos) {
        var state = getBlockState(pos);
        return layer == LightLayer.SKY ? (state.isSolidRender() ? 0 : 15) : state.getLightEmission();
    }
}
