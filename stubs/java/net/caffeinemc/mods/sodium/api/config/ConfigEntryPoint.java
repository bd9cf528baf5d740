// Stand-in for Sodium's config API entry point (net.caffeinemc.mods.sodium.api.config.ConfigEntryPoint), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.api.config;

import net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder;

/** Implemented by a mod's "sodium:config_api_user" entrypoint to add its options to Sodium's settings. */
public interface ConfigEntryPoint {
    void registerConfigLate(ConfigBuilder builder);
}
