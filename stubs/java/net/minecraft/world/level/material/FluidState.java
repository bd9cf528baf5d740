// Stand-in for Minecraft's fluid state (net.minecraft.world.level.material.FluidState), for building and running Pure Metal here.
package net.minecraft.world.level.material;

public final class FluidState {
    private final Fluid type;
    private final int amount;
    private final boolean source;

    FluidState(Fluid type, int amount, boolean source) {
        this.type = type; this.amount = amount; this.source = source;
    }

    public Fluid getType() { return type; }

    public boolean isEmpty() { return type.isEmpty(); }

    public boolean isSource() { return source; }

    /** Height of the fluid surface within its block: a source fills 8/9. */
    public float getOwnHeight() { return amount / 9.0F; }

    @Override public String toString() { return type + "[amount=" + amount + (source ? ",source]" : "]"); }
}
