// Stand-in for Minecraft's narration sink (net.minecraft.client.gui.narration.NarrationElementOutput), for building and running Pure Metal here.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

public interface NarrationElementOutput {
    void add(NarratedElementType type, Component contents);
}
