// Stand-in for Minecraft's block state model (net.minecraft.client.renderer.block.dispatch.BlockStateModel), for building and running Pure Metal here.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.util.RandomSource;

public interface BlockStateModel {
    /** Adds the parts to draw; {@code random} is seeded from the block's position. */
    void collectParts(RandomSource random, List<BlockStateModelPart> out);
}
