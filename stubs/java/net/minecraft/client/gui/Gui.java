// Stand-in for Minecraft's in-game GUI holder (net.minecraft.client.gui.Gui), for building and running Pure Metal here.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.client.gui.screens.Screen;

import org.jspecify.annotations.Nullable;

/** The open screen, the F3 screen and the HUD, laid out at the largest GUI scale that keeps at least 320x240 GUI pixels. */
public class Gui {
    public final Hud hud = new Hud();
    public final DebugScreenOverlay debugOverlay = new DebugScreenOverlay();
    private final Minecraft minecraft;
    private final int windowWidth;
    private final int windowHeight;
    private @Nullable Screen screen;

    public Gui(Minecraft minecraft, int windowWidth, int windowHeight) {
        this.minecraft = minecraft;
        this.windowWidth = windowWidth;
        this.windowHeight = windowHeight;
    }

    public @Nullable Screen screen() {
        return screen;
    }

    public void setScreen(@Nullable Screen screen) {
        if (this.screen != null) {
            this.screen.removed();
        }
        this.screen = screen;
        if (screen != null) {
            screen.init(minecraft, windowWidth / guiScale(), windowHeight / guiScale());
        }
    }

    public int guiScale() {
        int scale = 1;
        while (windowWidth / (scale + 1) >= 320 && windowHeight / (scale + 1) >= 240) {
            scale++;
        }
        return scale;
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (screen != null) {
            screen.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
        debugOverlay.extractRenderState(graphics, minecraft.font);
    }

    /** The in-game overlay, shown or hidden. */
    public static final class Hud {
        private boolean hidden;

        public boolean isHidden() {
            return hidden;
        }

        public void toggle() {
            hidden = !hidden;
        }
    }
}
