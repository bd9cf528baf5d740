// Stand-in for Minecraft's narratable GUI element (net.minecraft.client.gui.narration.NarratableEntry), for building and running Pure Metal here.
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
    default void updateNarration(NarrationElementOutput output) {
    }
}
