// Stand-in for Sodium's option page (net.caffeinemc.mods.sodium.client.config.structure.Page), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.client.config.structure;

import java.util.List;

import net.minecraft.network.chat.Component;

public record Page(Component name, List<OptionGroup> groups) {}
