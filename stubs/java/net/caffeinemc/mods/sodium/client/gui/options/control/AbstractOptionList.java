// Stand-in for Sodium's scrolling option list base (net.caffeinemc.mods.sodium.client.gui.options.control.AbstractOptionList), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.client.gui.options.control;

import net.caffeinemc.mods.sodium.client.gui.widgets.AbstractParentWidget;
import net.caffeinemc.mods.sodium.client.util.Dim2i;

/** A parent widget whose content is taller than it and scrolls; children draw at their y minus the scroll amount. */
public abstract class AbstractOptionList extends AbstractParentWidget {
    private int scrollAmount;
    protected int contentHeight;

    protected AbstractOptionList(Dim2i dim) {
        super(dim);
    }

    public int getScrollAmount() { return scrollAmount; }

    public int getMaxScroll() { return Math.max(0, contentHeight - getHeight()); }

    public void setScrollAmount(int amount) { scrollAmount = Math.clamp(amount, 0, getMaxScroll()); }
}
