// Stand-in for Sodium's per-mod options (net.caffeinemc.mods.sodium.client.config.structure.ModOptions), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.client.config.structure;

import java.util.List;

import net.caffeinemc.mods.sodium.client.gui.ColorTheme;

/** One mod's settings: configId is the registering mod's id. */
public record ModOptions(String configId, String name, String version, ColorTheme theme, List<Page> pages) {}
