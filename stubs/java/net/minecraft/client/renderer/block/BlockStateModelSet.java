// Stand-in for Minecraft's baked block models by state (net.minecraft.client.renderer.block.BlockStateModelSet), for building and running Pure Metal here.
package net.minecraft.client.renderer.block;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.world.level.block.state.BlockState;

public class BlockStateModelSet {
    private final IdentityHashMap<BlockState, BlockStateModel> models;
    private final BlockStateModel missing;

    public BlockStateModelSet(Map<BlockState, BlockStateModel> models, BlockStateModel missing) {
        this.models = new IdentityHashMap<>(models);
        this.missing = missing;
    }

    public BlockStateModel get(BlockState state) { return models.getOrDefault(state, missing); }
}
