// Stand-in for Minecraft's GUI input listener (net.minecraft.client.gui.components.events.GuiEventListener), for building and running Pure Metal here.
package net.minecraft.client.gui.components.events;

import net.minecraft.client.gui.ComponentPath;
import net.minecraft.client.gui.navigation.FocusNavigationEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

import org.jspecify.annotations.Nullable;

/**
 * setFocused ignores its argument and isFocused always reads false here, whereas Minecraft leaves
 * both abstract.
 */
public interface GuiEventListener {
    default boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        return false;
    }

    default boolean keyPressed(KeyEvent event) {
        return false;
    }

    default boolean isMouseOver(double mouseX, double mouseY) {
        return false;
    }

    default void setFocused(boolean focused) {
    }

    default boolean isFocused() {
        return false;
    }

    default boolean shouldTakeFocusAfterInteraction() {
        return true;
    }

    default @Nullable ComponentPath nextFocusPath(FocusNavigationEvent event) {
        return null;
    }
}
