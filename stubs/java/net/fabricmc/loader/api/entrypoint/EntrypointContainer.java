// Stand-in for Fabric Loader's entrypoint container (net.fabricmc.loader.api.entrypoint.EntrypointContainer), for building and running Pure Metal here.
package net.fabricmc.loader.api.entrypoint;

import net.fabricmc.loader.api.ModContainer;

public interface EntrypointContainer<T> {
	T getEntrypoint();

	/** The mod whose fabric.mod.json names this entrypoint. */
	ModContainer getProvider();
}
