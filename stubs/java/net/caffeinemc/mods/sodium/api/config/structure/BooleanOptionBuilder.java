// Stand-in for Sodium's boolean option builder (net.caffeinemc.mods.sodium.api.config.structure.BooleanOptionBuilder), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.api.config.structure;

import net.caffeinemc.mods.sodium.client.config.structure.Option;
import net.minecraft.resources.Identifier;

public final class BooleanOptionBuilder extends OptionBuilder<Boolean, BooleanOptionBuilder> {
    BooleanOptionBuilder(Identifier id) { super(id); }

    @Override
    public Option<Boolean> build() {
        validate();
        return new Option.BooleanOption(this.id, this.name, this.tooltip, this.impact, this.flags, this.defaultValue,
                this.enabledProvider, this.dependencies, this.enabled, this.storage, this.save, this.load);
    }
}
