// Stand-in for Sodium's integer option builder (net.caffeinemc.mods.sodium.api.config.structure.IntegerOptionBuilder), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.api.config.structure;

import net.caffeinemc.mods.sodium.api.config.option.ControlValueFormatter;
import net.caffeinemc.mods.sodium.client.config.structure.Option;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** A slider from min to max in steps. */
public final class IntegerOptionBuilder extends OptionBuilder<Integer, IntegerOptionBuilder> {
    private int min, max, step = 1;
    private ControlValueFormatter formatter = value -> Component.literal(Integer.toString(value));

    IntegerOptionBuilder(Identifier id) { super(id); }

    public IntegerOptionBuilder setRange(int min, int max, int step) {
        this.min = min;
        this.max = max;
        this.step = step;
        return this;
    }

    public IntegerOptionBuilder setValueFormatter(ControlValueFormatter formatter) {
        this.formatter = formatter;
        return this;
    }

    @Override
    public Option<Integer> build() {
        validate();
        if (min > max || step <= 0) throw new IllegalStateException("option " + id + " has no valid range");
        return new Option.IntegerOption(this.id, this.name, this.tooltip, this.impact, this.flags, this.defaultValue,
                this.enabledProvider, this.dependencies, this.enabled, this.storage, this.save, this.load, min, max, step, formatter);
    }
}
