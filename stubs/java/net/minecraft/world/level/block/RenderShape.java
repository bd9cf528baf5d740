// Stand-in for Minecraft's render shape enum (net.minecraft.world.level.block.RenderShape), for building and running Pure Metal here.
package net.minecraft.world.level.block;

public enum RenderShape { INVISIBLE, MODEL }
