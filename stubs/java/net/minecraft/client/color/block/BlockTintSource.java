// Stand-in for Minecraft's block tint source (net.minecraft.client.color.block.BlockTintSource), for building and running Pure Metal here.
package net.minecraft.client.color.block;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** The ARGB colour a tinted quad of a block is multiplied by, at a position in the world. */
@FunctionalInterface
public interface BlockTintSource {
    int colorInWorld(BlockState state, BlockAndTintGetter level, BlockPos pos);
}
