// Stand-in for Fabric Loader's loader API (net.fabricmc.loader.api.FabricLoader), for building and running Pure Metal here.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.fabricmc.loader.impl.FabricLoaderImpl;

/**
 * Fewer methods than Fabric Loader's interface; getAllMods and getEnvironmentType, for example,
 * are absent.
 */
public interface FabricLoader {
	static FabricLoader getInstance() {
		if (FabricLoaderImpl.INSTANCE == null)
			throw new IllegalStateException("the loader has not started (run the game through KnotClient)");
		return FabricLoaderImpl.INSTANCE;
	}

	boolean isModLoaded(String id);

	Optional<ModContainer> getModContainer(String id);

	Path getGameDir();

	Path getConfigDir();

	String[] getLaunchArguments(boolean sanitize);

	<T> List<T> getEntrypoints(String key, Class<T> type);

	<T> List<EntrypointContainer<T>> getEntrypointContainers(String key, Class<T> type);
}
