// Stand-in for Minecraft's GUI widget base (net.minecraft.client.gui.components.AbstractWidget), for building and running Pure Metal here.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/** A rectangle with a label that reacts to a left click (or Enter/Space while focused) when active. */
public abstract class AbstractWidget implements Renderable, GuiEventListener, NarratableEntry {
    protected int x;
    protected int y;
    protected int width;
    protected int height;
    public boolean active = true;
    private Component message;
    private @Nullable Tooltip tooltip;
    private boolean focused;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public Component getMessage() {
        return message;
    }

    /** What the widget is called: its message, or an option widget's caption. */
    public Component getLabel() {
        return getMessage();
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    public @Nullable Tooltip getTooltip() {
        return tooltip;
    }

    public void setTooltip(@Nullable Tooltip tooltip) {
        this.tooltip = tooltip;
    }

    @Override
    public boolean isFocused() {
        return focused;
    }

    @Override
    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (!active || event.button() != 1 || !isMouseOver(event.x(), event.y())) {
            return false;
        }
        onClick(event.x(), event.y());
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!active || !focused || !event.isSelection()) {
            return false;
        }
        onClick(x + width / 2.0, y + height / 2.0);
        return true;
    }

    /** What a click does; the base widget does nothing. */
    protected void onClick(double mouseX, double mouseY) {
    }

    /** A plain button face: a dark box, lighter under the mouse, with the label centred. */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        boolean hot = active && (focused || isMouseOver(mouseX, mouseY));
        graphics.fill(x, y, x + width, y + height, !active ? 0xFF202020 : hot ? 0xFF606060 : 0xFF404040);
        Font font = Minecraft.getInstance().font;
        Component label = getMessage();
        graphics.text(font, label, x + (width - font.width(label)) / 2, y + (height - font.lineHeight) / 2,
                active ? 0xFFFFFFFF : 0xFFA0A0A0);
    }
}
