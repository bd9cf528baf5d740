// Stand-in for Sodium's parent widget (net.caffeinemc.mods.sodium.client.gui.widgets.AbstractParentWidget), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.client.gui.widgets;

import java.util.ArrayList;
import java.util.List;

import net.caffeinemc.mods.sodium.client.util.Dim2i;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

/** A widget made of child widgets, drawn in the order added; clicks go to the first child that takes them. */
public abstract class AbstractParentWidget extends AbstractWidget {
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    private GuiEventListener focusedChild;

    protected AbstractParentWidget(Dim2i dim) {
        super(dim);
    }

    protected <T extends GuiEventListener & Renderable> T addRenderableChild(T child) {
        children.add(child);
        renderables.add(child);
        return child;
    }

    protected void clearChildren() {
        children.clear();
        renderables.clear();
        focusedChild = null;
    }

    public List<? extends GuiEventListener> children() { return children; }

    public void setFocused(GuiEventListener child) {
        focusedChild = child;
        for (GuiEventListener c : children) c.setFocused(c == child);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        for (Renderable renderable : renderables) renderable.extractRenderState(graphics, mouseX, mouseY, delta);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.mouseClicked(event, doubleClick)) {
                setFocused(child.shouldTakeFocusAfterInteraction() ? child : null);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        return focusedChild != null && focusedChild.keyPressed(event);
    }
}
