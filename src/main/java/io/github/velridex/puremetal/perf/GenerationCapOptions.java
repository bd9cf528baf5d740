/*
 * Supplies the interface pieces for the generation frame-rate cap toggle: a translated name, a
 * tooltip, and a vanilla on/off option that starts from GenerationFpsCap.enabled() and sends each
 * change to GenerationFpsCap.setEnabled.
 */
package io.github.velridex.puremetal.perf;

import io.github.velridex.puremetal.Lang;

import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public final class GenerationCapOptions {
    private GenerationCapOptions() {}

    public static Component name() {
        return Lang.text("puremetal.options.generationFpsCap");
    }

    public static Component tooltip() {
        return Lang.text("puremetal.options.generationFpsCap.tooltip");
    }

    /**
     * setEnabled writes the config file only when the value actually changes, so flipping the
     * option back and forth never writes a repeated value.
     */
    public static OptionInstance<Boolean> vanilla() {
        return Lang.withCaption(OptionInstance.createBoolean(
                "puremetal.options.generationFpsCap",
                value -> Tooltip.create(tooltip()),
                (caption, value) -> value ? CommonComponents.OPTION_ON : CommonComponents.OPTION_OFF,
                GenerationFpsCap.enabled(),
                GenerationFpsCap::setEnabled), name());
    }
}
