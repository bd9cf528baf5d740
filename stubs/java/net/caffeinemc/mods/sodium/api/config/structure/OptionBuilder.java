// Stand-in for Sodium's option builder base (net.caffeinemc.mods.sodium.api.config.structure.OptionBuilder), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.EnumSet;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.caffeinemc.mods.sodium.api.config.ConfigState;
import net.caffeinemc.mods.sodium.api.config.StorageEventHandler;
import net.caffeinemc.mods.sodium.api.config.option.OptionFlag;
import net.caffeinemc.mods.sodium.api.config.option.OptionImpact;
import net.caffeinemc.mods.sodium.client.config.structure.Option;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** What every option has; each setter returns the concrete builder so calls chain. */
public abstract class OptionBuilder<V, B extends OptionBuilder<V, B>> {
    protected final Identifier id;
    protected Component name;
    protected Function<V, Component> tooltip = value -> Component.empty();
    protected OptionImpact impact;
    protected final EnumSet<OptionFlag> flags = EnumSet.noneOf(OptionFlag.class);
    protected V defaultValue;
    protected Function<ConfigState, Boolean> enabledProvider = state -> true;
    protected List<Identifier> dependencies = List.of();
    protected boolean enabled = true;
    protected StorageEventHandler storage = () -> {};
    protected Consumer<V> save;
    protected Supplier<V> load;

    protected OptionBuilder(Identifier id) {
        this.id = id;
    }

    @SuppressWarnings("unchecked")
    private B self() { return (B) this; }

    public B setName(Component name) { this.name = name; return self(); }

    public B setTooltip(Component tooltip) { this.tooltip = value -> tooltip; return self(); }

    public B setTooltip(Function<V, Component> tooltip) { this.tooltip = tooltip; return self(); }

    public B setImpact(OptionImpact impact) { this.impact = impact; return self(); }

    public B setFlags(OptionFlag... flags) { this.flags.addAll(List.of(flags)); return self(); }

    public B setDefaultValue(V value) { this.defaultValue = value; return self(); }

    /** Enabled while the provider says so; it is asked again when one of the dependencies changes. */
    public B setEnabledProvider(Function<ConfigState, Boolean> provider, Identifier... dependencies) {
        this.enabledProvider = provider;
        this.dependencies = List.of(dependencies);
        return self();
    }

    public B setEnabled(boolean enabled) { this.enabled = enabled; return self(); }

    public B setStorageHandler(StorageEventHandler storage) { this.storage = storage; return self(); }

    public B setBinding(Consumer<V> save, Supplier<V> load) { this.save = save; this.load = load; return self(); }

    public abstract Option<V> build();

    protected void validate() {
        if (name == null || save == null || load == null || defaultValue == null)
            throw new IllegalStateException("option " + id + " needs a name, a default value and a binding");
    }
}
