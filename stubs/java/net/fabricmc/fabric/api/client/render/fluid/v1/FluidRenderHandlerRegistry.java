// Stand-in for Fabric API's fluid render handler registry (net.fabricmc.fabric.api.client.render.fluid.v1.FluidRenderHandlerRegistry), for building and running Pure Metal here.
package net.fabricmc.fabric.api.client.render.fluid.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/** Handlers by fluid; water has the plain handler that draws the default look. */
public final class FluidRenderHandlerRegistry {
    public static final FluidRenderHandlerRegistry INSTANCE = new FluidRenderHandlerRegistry();

    private record Entry(Fluid fluid, FluidRenderHandler handler) {}

    private final List<Entry> entries = new ArrayList<>();

    private FluidRenderHandlerRegistry() {
        register(Fluids.WATER, new FluidRenderHandler() {});
    }

    public synchronized void register(Fluid fluid, FluidRenderHandler handler) {
        entries.removeIf(entry -> entry.fluid == fluid);
        entries.add(new Entry(fluid, handler));
    }

    /** The handler registered for this fluid or one of the same kind (still or flowing), or null. */
    public synchronized FluidRenderHandler get(Fluid fluid) {
        for (Entry entry : entries)
            if (entry.fluid == fluid || entry.fluid.isSame(fluid))
                return entry.handler;
        return null;
    }
}
