// Stand-in for Sodium's option page builder (net.caffeinemc.mods.sodium.api.config.structure.OptionPageBuilder), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.ArrayList;
import java.util.List;

import net.caffeinemc.mods.sodium.client.config.structure.Page;
import net.minecraft.network.chat.Component;

public final class OptionPageBuilder {
    private Component name;
    private final List<OptionGroupBuilder> groups = new ArrayList<>();

    OptionPageBuilder() {}

    public OptionPageBuilder setName(Component name) { this.name = name; return this; }

    public OptionPageBuilder addOptionGroup(OptionGroupBuilder group) { groups.add(group); return this; }

    Page build() {
        return new Page(name, groups.stream().map(OptionGroupBuilder::build).toList());
    }
}
