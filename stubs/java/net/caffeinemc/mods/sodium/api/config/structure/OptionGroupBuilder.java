// Stand-in for Sodium's option group builder (net.caffeinemc.mods.sodium.api.config.structure.OptionGroupBuilder), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.ArrayList;
import java.util.List;

import net.caffeinemc.mods.sodium.client.config.structure.OptionGroup;
import net.minecraft.network.chat.Component;

public final class OptionGroupBuilder {
    private Component name;
    private final List<OptionBuilder<?, ?>> options = new ArrayList<>();

    OptionGroupBuilder() {}

    public OptionGroupBuilder setName(Component name) { this.name = name; return this; }

    public OptionGroupBuilder addOption(OptionBuilder<?, ?> option) { options.add(option); return this; }

    OptionGroup build() {
        return new OptionGroup(name, options.stream().<net.caffeinemc.mods.sodium.client.config.structure.Option<?>>map(OptionBuilder::build).toList());
    }
}
