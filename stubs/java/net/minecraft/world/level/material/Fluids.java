// Stand-in for Minecraft's fluid registry (net.minecraft.world.level.material.Fluids), for building and running Pure Metal here.
package net.minecraft.world.level.material;

public final class Fluids {
    public static final Fluid EMPTY = new Fluid("empty", true);
    public static final Fluid WATER = new Fluid("water", false);

    private Fluids() {}
}
