// Stand-in for Sodium's scrollbar (net.caffeinemc.mods.sodium.client.gui.widgets.ScrollbarWidget), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.client.gui.widgets;

import net.caffeinemc.mods.sodium.client.gui.options.control.AbstractOptionList;
import net.caffeinemc.mods.sodium.client.util.Dim2i;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;

/** Scrolls its list; the thumb's size and place show the visible part of the content. */
public class ScrollbarWidget extends AbstractWidget {
    private final AbstractOptionList list;

    public ScrollbarWidget(Dim2i dim, AbstractOptionList list) {
        super(dim);
        this.list = list;
    }

    public void scrollTo(int amount) { list.setScrollAmount(amount); }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        int visible = getHeight(), total = Math.max(visible, list.getMaxScroll() + visible);
        int thumb = Math.max(8, visible * visible / total);
        int top = getY() + (list.getMaxScroll() == 0 ? 0 : (visible - thumb) * list.getScrollAmount() / list.getMaxScroll());
        graphics.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), 0x90000000);
        graphics.fill(getX(), top, getX() + getWidth(), top + thumb, 0xFFC0C0C0);
    }

    /** A click on the track scrolls so that the clicked point is at the thumb's centre. */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event.button() != 1 || !isMouseOver(event.x(), event.y())) return false;
        scrollTo((int) Math.round((event.y() - getY()) / getHeight() * (list.getMaxScroll() + getHeight()) - getHeight() / 2.0));
        return true;
    }
}
