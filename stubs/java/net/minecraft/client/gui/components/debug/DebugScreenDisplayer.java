// Stand-in for Minecraft's F3 screen line sink (net.minecraft.client.gui.components.debug.DebugScreenDisplayer), for building and running Pure Metal here.
package net.minecraft.client.gui.components.debug;

public interface DebugScreenDisplayer {
    void addLine(String line);
}
