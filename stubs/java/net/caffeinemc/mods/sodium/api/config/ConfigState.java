// Stand-in for Sodium's config state view (net.caffeinemc.mods.sodium.api.config.ConfigState), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.api.config;

import net.minecraft.resources.Identifier;

public interface ConfigState {
    boolean readBooleanOption(Identifier id);
}
