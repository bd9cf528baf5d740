// Stand-in for Minecraft's narration element kinds (net.minecraft.client.gui.narration.NarratedElementType), for building and running Pure Metal here.
package net.minecraft.client.gui.narration;

public enum NarratedElementType {
    TITLE
}
