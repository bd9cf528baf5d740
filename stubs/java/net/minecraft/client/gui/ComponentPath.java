// Stand-in for Minecraft's GUI focus path (net.minecraft.client.gui.ComponentPath), for building and running Pure Metal here.
package net.minecraft.client.gui;

public interface ComponentPath {
}
