// Stand-in for Sodium's config manager (net.caffeinemc.mods.sodium.client.config.ConfigManager), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.client.config;

import java.util.ArrayList;
import java.util.List;

import net.caffeinemc.mods.sodium.api.config.ConfigEntryPoint;
import net.caffeinemc.mods.sodium.api.config.ConfigState;
import net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder;
import net.caffeinemc.mods.sodium.client.config.structure.ModOptions;
import net.caffeinemc.mods.sodium.client.config.structure.Option;
import net.caffeinemc.mods.sodium.client.config.structure.OptionGroup;
import net.caffeinemc.mods.sodium.client.config.structure.Page;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.minecraft.resources.Identifier;

/** Every mod's settings, gathered from the "sodium:config_api_user" entrypoints. */
public final class ConfigManager implements ConfigState {
    public static final String ENTRYPOINT = "sodium:config_api_user";

    private static ConfigManager instance;

    private final List<ModOptions> modOptions = new ArrayList<>();

    /** The settings of every mod, gathered on first use. */
    public static synchronized ConfigManager instance() {
        if (instance == null) instance = load();
        return instance;
    }

    /** Asks each entrypoint for its options; each registers under its own mod's id. */
    public static ConfigManager load() {
        ConfigManager manager = new ConfigManager();
        for (EntrypointContainer<ConfigEntryPoint> entry
                : FabricLoader.getInstance().getEntrypointContainers(ENTRYPOINT, ConfigEntryPoint.class)) {
            ModMetadata mod = entry.getProvider().getMetadata();
            ConfigBuilder builder = new ConfigBuilder(mod.getId(), mod.getName(), mod.getVersion().getFriendlyString());
            entry.getEntrypoint().registerConfigLate(builder);
            manager.modOptions.addAll(builder.build());
        }
        return manager;
    }

    public List<ModOptions> getModOptions() { return modOptions; }

    public Option<?> findOption(Identifier id) {
        for (ModOptions mod : modOptions)
            for (Page page : mod.pages())
                for (OptionGroup group : page.groups())
                    for (Option<?> option : group.options())
                        if (option.id().equals(id)) return option;
        return null;
    }

    @Override
    public boolean readBooleanOption(Identifier id) {
        if (!(findOption(id) instanceof Option.BooleanOption option))
            throw new IllegalArgumentException("no boolean option " + id);
        return option.getValue();
    }
}
