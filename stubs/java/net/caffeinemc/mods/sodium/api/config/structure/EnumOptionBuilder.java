// Stand-in for Sodium's enum option builder (net.caffeinemc.mods.sodium.api.config.structure.EnumOptionBuilder), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.function.Function;

import net.caffeinemc.mods.sodium.client.config.structure.Option;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** A choice among an enum's constants. */
public final class EnumOptionBuilder<E extends Enum<E>> extends OptionBuilder<E, EnumOptionBuilder<E>> {
    private final Class<E> type;
    private Function<E, Component> elementNames = value -> Component.literal(value.name());

    EnumOptionBuilder(Identifier id, Class<E> type) {
        super(id);
        this.type = type;
    }

    public EnumOptionBuilder<E> setElementNameProvider(Function<E, Component> names) {
        this.elementNames = names;
        return this;
    }

    @Override
    public Option<E> build() {
        validate();
        return new Option.EnumOption<>(this.id, this.name, this.tooltip, this.impact, this.flags, this.defaultValue,
                this.enabledProvider, this.dependencies, this.enabled, this.storage, this.save, this.load, type, elementNames);
    }
}
