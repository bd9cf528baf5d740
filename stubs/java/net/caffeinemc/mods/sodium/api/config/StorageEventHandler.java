// Stand-in for Sodium's option storage handler (net.caffeinemc.mods.sodium.api.config.StorageEventHandler), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.api.config;

/** Called after an option's new value has been handed to its binding. */
@FunctionalInterface
public interface StorageEventHandler {
    void afterSave();
}
