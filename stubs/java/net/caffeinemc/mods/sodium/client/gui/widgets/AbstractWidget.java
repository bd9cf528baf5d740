// Stand-in for Sodium's GUI widget base (net.caffeinemc.mods.sodium.client.gui.widgets.AbstractWidget), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.client.gui.widgets;

import net.caffeinemc.mods.sodium.client.util.Dim2i;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;

/** A widget in a fixed rectangle. */
public abstract class AbstractWidget implements Renderable, GuiEventListener, NarratableEntry {
    protected final Font font;
    private final Dim2i dim;
    private boolean focused;

    protected AbstractWidget(Dim2i dim) {
        this.dim = dim;
        this.font = Minecraft.getInstance().font;
    }

    public int getX() { return dim.x(); }
    public int getY() { return dim.y(); }
    public int getWidth() { return dim.width(); }
    public int getHeight() { return dim.height(); }
    public Dim2i getDimensions() { return dim; }

    @Override public abstract void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta);

    @Override public boolean isFocused() { return focused; }

    @Override public void setFocused(boolean focused) { this.focused = focused; }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return mouseX >= getX() && mouseX < getX() + getWidth() && mouseY >= getY() && mouseY < getY() + getHeight();
    }

    /** The stand-in client has no sound output, so the click makes no sound. */
    public void playClickSound() {
    }
}
