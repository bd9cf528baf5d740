// Stand-in for Minecraft's fluid models by state (net.minecraft.client.renderer.block.FluidStateModelSet), for building and running Pure Metal here.
package net.minecraft.client.renderer.block;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

import org.jspecify.annotations.Nullable;

public class FluidStateModelSet {
    private final IdentityHashMap<Fluid, FluidModel> models;

    public FluidStateModelSet(Map<Fluid, FluidModel> models) { this.models = new IdentityHashMap<>(models); }

    /** The model of the state's fluid, or null for a fluid without one (the empty fluid). */
    public @Nullable FluidModel get(FluidState state) { return models.get(state.getType()); }
}
