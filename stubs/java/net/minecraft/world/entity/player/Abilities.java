// Stand-in for Minecraft's player abilities (net.minecraft.world.entity.player.Abilities), for building and running Pure Metal here.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean flying;
    public boolean mayfly;
}
