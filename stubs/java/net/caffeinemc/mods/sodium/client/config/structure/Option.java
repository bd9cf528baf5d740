// Stand-in for Sodium's option model (net.caffeinemc.mods.sodium.client.config.structure.Option), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.client.config.structure;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.caffeinemc.mods.sodium.api.config.ConfigState;
import net.caffeinemc.mods.sodium.api.config.StorageEventHandler;
import net.caffeinemc.mods.sodium.api.config.option.ControlValueFormatter;
import net.caffeinemc.mods.sodium.api.config.option.OptionFlag;
import net.caffeinemc.mods.sodium.api.config.option.OptionImpact;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** One setting: its value is read from and written straight through its binding. */
public abstract class Option<V> {
    private final Identifier id;
    private final Component name;
    private final Function<V, Component> tooltip;
    private final OptionImpact impact;
    private final Set<OptionFlag> flags;
    private final V defaultValue;
    private final Function<ConfigState, Boolean> enabledProvider;
    private final List<Identifier> dependencies;
    private final boolean enabled;
    private final StorageEventHandler storage;
    private final Consumer<V> save;
    private final Supplier<V> load;

    protected Option(Identifier id, Component name, Function<V, Component> tooltip, OptionImpact impact, Set<OptionFlag> flags,
            V defaultValue, Function<ConfigState, Boolean> enabledProvider, List<Identifier> dependencies, boolean enabled,
            StorageEventHandler storage, Consumer<V> save, Supplier<V> load) {
        this.id = id;
        this.name = name;
        this.tooltip = tooltip;
        this.impact = impact;
        this.flags = Set.copyOf(flags);
        this.defaultValue = defaultValue;
        this.enabledProvider = enabledProvider;
        this.dependencies = dependencies;
        this.enabled = enabled;
        this.storage = storage;
        this.save = save;
        this.load = load;
    }

    public Identifier id() { return id; }
    public Component name() { return name; }
    public OptionImpact impact() { return impact; }
    public Set<OptionFlag> flags() { return flags; }
    public Component tooltip() { return tooltip.apply(getValue()); }

    public boolean isEnabled(ConfigState state) {
        return enabled && enabledProvider.apply(state);
    }

    public V getValue() {
        V value = load.get();
        return value != null ? value : defaultValue;
    }

    /**
     * Each change is saved and the storage handler is notified at once, unlike Sodium's settings
     * screen, which holds edited values until Apply is pressed.
     */
    public void setValue(V value) {
        save.accept(value);
        storage.afterSave();
    }

    /** The value as the settings list shows it. */
    public abstract Component formatValue();

    public static final class BooleanOption extends Option<Boolean> {
        public BooleanOption(Identifier id, Component name, Function<Boolean, Component> tooltip, OptionImpact impact,
                Set<OptionFlag> flags, Boolean defaultValue, Function<ConfigState, Boolean> enabledProvider,
                List<Identifier> dependencies, boolean enabled, StorageEventHandler storage, Consumer<Boolean> save, Supplier<Boolean> load) {
            super(id, name, tooltip, impact, flags, defaultValue, enabledProvider, dependencies, enabled, storage, save, load);
        }

        @Override public Component formatValue() { return getValue() ? CommonComponents.OPTION_ON : CommonComponents.OPTION_OFF; }
    }

    public static final class IntegerOption extends Option<Integer> {
        private final int min, max, step;
        private final ControlValueFormatter formatter;

        public IntegerOption(Identifier id, Component name, Function<Integer, Component> tooltip, OptionImpact impact,
                Set<OptionFlag> flags, Integer defaultValue, Function<ConfigState, Boolean> enabledProvider,
                List<Identifier> dependencies, boolean enabled, StorageEventHandler storage, Consumer<Integer> save,
                Supplier<Integer> load, int min, int max, int step, ControlValueFormatter formatter) {
            super(id, name, tooltip, impact, flags, defaultValue, enabledProvider, dependencies, enabled, storage, save, load);
            this.min = min;
            this.max = max;
            this.step = step;
            this.formatter = formatter;
        }

        public int min() { return min; }
        public int max() { return max; }
        public int step() { return step; }

        /** Clamps into the range and snaps to the nearest step from min. */
        public int snap(int value) {
            int clamped = Math.clamp(value, min, max);
            return Math.min(max, min + Math.round((clamped - min) / (float) step) * step);
        }

        @Override public void setValue(Integer value) { super.setValue(snap(value)); }

        @Override public Component formatValue() { return formatter.format(getValue()); }
    }

    public static final class EnumOption<E extends Enum<E>> extends Option<E> {
        private final Class<E> type;
        private final Function<E, Component> elementNames;

        public EnumOption(Identifier id, Component name, Function<E, Component> tooltip, OptionImpact impact,
                Set<OptionFlag> flags, E defaultValue, Function<ConfigState, Boolean> enabledProvider,
                List<Identifier> dependencies, boolean enabled, StorageEventHandler storage, Consumer<E> save,
                Supplier<E> load, Class<E> type, Function<E, Component> elementNames) {
            super(id, name, tooltip, impact, flags, defaultValue, enabledProvider, dependencies, enabled, storage, save, load);
            this.type = type;
            this.elementNames = elementNames;
        }

        public E[] values() { return type.getEnumConstants(); }

        public Component elementName(E value) { return elementNames.apply(value); }

        @Override public Component formatValue() { return elementName(getValue()); }
    }
}
