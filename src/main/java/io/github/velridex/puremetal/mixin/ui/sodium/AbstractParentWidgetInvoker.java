/*
 * Exposes Sodium's parent-widget addRenderableChild through a Mixin invoker, applied only when
 * that class is present because of @Pseudo, and with remapping turned off.
 */
package io.github.velridex.puremetal.mixin.ui.sodium;

import net.caffeinemc.mods.sodium.client.gui.widgets.AbstractParentWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Invoker for Sodium's addRenderableChild.
 */
@Pseudo
@Mixin(value = AbstractParentWidget.class, remap = false)
public interface AbstractParentWidgetInvoker {
    /**
     * Cast a parent widget to this interface to add a child; the result is typed as the child's
     * own type T.
     */
    @Invoker("addRenderableChild")
    <T extends GuiEventListener & Renderable> T puremetal$addRenderableChild(T child);
}
