// Stand-in for Sodium's mod options builder (net.caffeinemc.mods.sodium.api.config.structure.ModOptionsBuilder), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.ArrayList;
import java.util.List;

import net.caffeinemc.mods.sodium.client.config.structure.ModOptions;
import net.caffeinemc.mods.sodium.client.gui.ColorTheme;

/** One mod's entry in the settings: its name (the mod's own by default) and pages. */
public final class ModOptionsBuilder {
    private final String configId;
    private String name;
    private final String version;
    private final List<OptionPageBuilder> pages = new ArrayList<>();

    ModOptionsBuilder(String configId, String name, String version) {
        this.configId = configId;
        this.name = name;
        this.version = version;
    }

    public ModOptionsBuilder setName(String name) { this.name = name; return this; }

    public ModOptionsBuilder addPage(OptionPageBuilder page) { pages.add(page); return this; }

    ModOptions build() {
        return new ModOptions(configId, name, version, ColorTheme.forConfigId(configId), pages.stream().map(OptionPageBuilder::build).toList());
    }
}
