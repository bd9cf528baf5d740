// Stand-in for Minecraft's light layer enum (net.minecraft.world.level.LightLayer), for building and running Pure Metal here.
package net.minecraft.world.level;

public enum LightLayer { SKY, BLOCK }
