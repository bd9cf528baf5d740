// Stand-in for Minecraft's drawable GUI element (net.minecraft.client.gui.components.Renderable), for building and running Pure Metal here.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public interface Renderable {
    void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick);
}
