// Stand-in for Sodium's option flags (net.caffeinemc.mods.sodium.api.config.option.OptionFlag), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.api.config.option;

public enum OptionFlag {
    REQUIRES_RENDERER_RELOAD
}
