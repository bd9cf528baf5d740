// Stand-in for Sodium's config builder (net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.ArrayList;
import java.util.List;

import net.caffeinemc.mods.sodium.client.config.structure.ModOptions;
import net.minecraft.resources.Identifier;

/** Handed to one mod's entrypoint; what it registers is filed under that mod's id. */
public final class ConfigBuilder {
    private final String modId, modName, modVersion;
    private final List<ModOptionsBuilder> registered = new ArrayList<>();

    public ConfigBuilder(String modId, String modName, String modVersion) {
        this.modId = modId;
        this.modName = modName;
        this.modVersion = modVersion;
    }

    public ModOptionsBuilder registerOwnModOptions() {
        ModOptionsBuilder options = new ModOptionsBuilder(modId, modName, modVersion);
        registered.add(options);
        return options;
    }

    public OptionPageBuilder createOptionPage() { return new OptionPageBuilder(); }

    public OptionGroupBuilder createOptionGroup() { return new OptionGroupBuilder(); }

    public BooleanOptionBuilder createBooleanOption(Identifier id) { return new BooleanOptionBuilder(id); }

    public IntegerOptionBuilder createIntegerOption(Identifier id) { return new IntegerOptionBuilder(id); }

    public <E extends Enum<E>> EnumOptionBuilder<E> createEnumOption(Identifier id, Class<E> type) {
        return new EnumOptionBuilder<>(id, type);
    }

    public List<ModOptions> build() {
        return registered.stream().map(ModOptionsBuilder::build).toList();
    }
}
