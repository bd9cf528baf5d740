// Stand-in for Minecraft's block tags (net.minecraft.tags.BlockTags), for building and running Pure Metal here.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> LEAVES = create("leaves");
    public static final TagKey<Block> SMALL_FLOWERS = create("small_flowers");
    public static final TagKey<Block> SAPLINGS = create("saplings");

    private BlockTags() {}

    private static TagKey<Block> create(String name) {
        return TagKey.create(Identifier.fromNamespaceAndPath("minecraft", name));
    }
}
