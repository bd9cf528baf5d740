// Stand-in for Minecraft's block colour registry (net.minecraft.client.color.block.BlockColors), for building and running Pure Metal here.
package net.minecraft.client.color.block;

import java.util.IdentityHashMap;
import java.util.List;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Tint sources per block, by tint index. */
public class BlockColors {
    /** The plains biome's grass, foliage and water colours; the stand-in world has one biome. */
    public static final int GRASS = 0xFF91BD59, FOLIAGE = 0xFF77AB2F, WATER = 0xFF3F76E4;

    private final IdentityHashMap<Block, List<BlockTintSource>> sources = new IdentityHashMap<>();

    public static BlockColors createDefault() {
        BlockColors colors = new BlockColors();
        BlockTintSource grass = (state, level, pos) -> GRASS;
        colors.register(List.of(grass), Blocks.GRASS_BLOCK, Blocks.SHORT_GRASS, Blocks.TALL_GRASS, Blocks.FERN, Blocks.LARGE_FERN);
        colors.register(List.of((state, level, pos) -> FOLIAGE), Blocks.OAK_LEAVES);
        colors.register(List.of((state, level, pos) -> WATER), Blocks.WATER);
        return colors;
    }

    public void register(List<BlockTintSource> tints, Block... blocks) {
        for (Block block : blocks) sources.put(block, List.copyOf(tints));
    }

    public List<BlockTintSource> getTintSources(BlockState state) {
        return sources.getOrDefault(state.getBlock(), List.of());
    }
}
