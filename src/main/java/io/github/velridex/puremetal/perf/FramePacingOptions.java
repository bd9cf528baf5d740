/*
 * Supplies the interface pieces for the smooth frame pacing toggle: a translated name, a tooltip,
 * and a vanilla on/off option that takes its starting value from FramePacing and passes every
 * change to FramePacing.setEnabled.
 */
package io.github.velridex.puremetal.perf;

import io.github.velridex.puremetal.Lang;

import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public final class FramePacingOptions {
    private FramePacingOptions() {}

    public static Component name() {
        return Lang.text("puremetal.options.smoothFramePacing");
    }

    public static Component tooltip() {
        return Lang.text("puremetal.options.smoothFramePacing.tooltip");
    }

    /**
     * FramePacing.enabled() is read once, when the option is built, and the same translation key
     * serves as both the option key and its caption.
     */
    public static OptionInstance<Boolean> vanilla() {
        return Lang.withCaption(OptionInstance.createBoolean(
                "puremetal.options.smoothFramePacing",
                value -> Tooltip.create(tooltip()),
                (caption, value) -> value ? CommonComponents.OPTION_ON : CommonComponents.OPTION_OFF,
                FramePacing.enabled(),
                FramePacing::setEnabled), name());
    }
}
