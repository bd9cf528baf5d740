// Stand-in for Sodium's option performance impact (net.caffeinemc.mods.sodium.api.config.option.OptionImpact), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.api.config.option;

public enum OptionImpact {
    LOW, MEDIUM, HIGH
}
