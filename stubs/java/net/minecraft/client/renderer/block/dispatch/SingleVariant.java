// Stand-in for Minecraft's single-variant model (net.minecraft.client.renderer.block.dispatch.SingleVariant), for building and running Pure Metal here.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.util.RandomSource;

/** A model with one fixed part, the same at every position. */
public final class SingleVariant implements BlockStateModel {
    private final BlockStateModelPart part;

    public SingleVariant(BlockStateModelPart part) { this.part = part; }

    @Override public void collectParts(RandomSource random, List<BlockStateModelPart> out) { out.add(part); }
}
