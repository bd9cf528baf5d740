// Stand-in for Sodium's slider value formatter (net.caffeinemc.mods.sodium.api.config.option.ControlValueFormatter), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.api.config.option;

import net.minecraft.network.chat.Component;

@FunctionalInterface
public interface ControlValueFormatter {
    Component format(int value);
}
