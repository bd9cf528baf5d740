// Stand-in for Sodium's option group (net.caffeinemc.mods.sodium.client.config.structure.OptionGroup), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.client.config.structure;

import java.util.List;

import net.minecraft.network.chat.Component;

public record OptionGroup(Component name, List<Option<?>> options) {}
