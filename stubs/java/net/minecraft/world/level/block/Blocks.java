// Stand-in for Minecraft's block registry (net.minecraft.world.level.block.Blocks), for building and running Pure Metal here.
package net.minecraft.world.level.block;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.material.Fluids;

public final class Blocks {
    public static final Block AIR = new Block("air", Block.Properties.of().air());
    public static final Block STONE = new Block("stone", Block.Properties.of());
    public static final Block DIRT = new Block("dirt", Block.Properties.of());
    public static final Block GRASS_BLOCK = new Block("grass_block", Block.Properties.of());
    /**
     * Oak log carries no tags here, while Minecraft puts it in the logs block tag.
     */
    public static final Block OAK_LOG = new Block("oak_log", Block.Properties.of());
    public static final Block WATER = new Block("water", Block.Properties.of().liquid(Fluids.WATER.getSource()));
    public static final Block OAK_LEAVES = new Block("oak_leaves", Block.Properties.of().noOcclusion().tags(BlockTags.LEAVES));
    public static final Block OAK_SAPLING = new Block("oak_sapling", Block.Properties.of().noCollision().tags(BlockTags.SAPLINGS));
    public static final Block DANDELION = new Block("dandelion", Block.Properties.of().plant().tags(BlockTags.SMALL_FLOWERS));
    public static final Block POPPY = new Block("poppy", Block.Properties.of().plant().tags(BlockTags.SMALL_FLOWERS));
    public static final Block SHORT_GRASS = new Block("short_grass", Block.Properties.of().plant());
    /**
     * Tall grass is one block with one state here, while in Minecraft it is a two-block plant with
     * a lower and an upper half.
     */
    public static final Block TALL_GRASS = new Block("tall_grass", Block.Properties.of().plant());
    public static final Block FERN = new Block("fern", Block.Properties.of().plant());
    public static final Block LARGE_FERN = new Block("large_fern", Block.Properties.of().plant());
    public static final Block DEAD_BUSH = new Block("dead_bush", Block.Properties.of().noCollision());
    public static final Block SEAGRASS = new Block("seagrass", Block.Properties.of().noCollision().fluid(Fluids.WATER.getSource()));
    public static final Block TALL_SEAGRASS = new Block("tall_seagrass", Block.Properties.of().noCollision().fluid(Fluids.WATER.getSource()));
    public static final Block SUNFLOWER = new Block("sunflower", Block.Properties.of().plant());
    public static final Block LILAC = new Block("lilac", Block.Properties.of().plant());
    public static final Block ROSE_BUSH = new Block("rose_bush", Block.Properties.of().plant());
    public static final Block PEONY = new Block("peony", Block.Properties.of().plant());
    public static final Block PITCHER_PLANT = new Block("pitcher_plant", Block.Properties.of().plant());

    private Blocks() {}
}
