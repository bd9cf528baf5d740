// Stand-in for Minecraft's fluid type (net.minecraft.world.level.material.Fluid), for building and running Pure Metal here.
package net.minecraft.world.level.material;

public class Fluid {
    private final String name;
    private final FluidState source;
    private final FluidState empty;

    Fluid(String name, boolean isEmpty) {
        this.name = name;
        this.empty = new FluidState(this, 0, false);
        this.source = isEmpty ? empty : new FluidState(this, 8, true);
    }

    /** The still state; for the empty fluid, the empty state. */
    public FluidState getSource() { return source; }

    public FluidState defaultFluidState() { return isEmpty() ? empty : source; }

    public boolean isEmpty() { return source == empty; }

    public boolean isSame(Fluid other) { return this == other; }

    @Override public String toString() { return name; }
}
