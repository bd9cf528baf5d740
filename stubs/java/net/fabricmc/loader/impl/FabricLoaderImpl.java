// Stand-in for Fabric Loader's loader (net.fabricmc.loader.impl.FabricLoaderImpl), answering from the fabric.mod.json files the launcher read, for building and running Pure Metal here.
package net.fabricmc.loader.impl;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;

/**
 * The one loader instance. The launcher fills {@link #INSTANCE} before any game or mod class loads;
 * the whole net.fabricmc.loader package is loaded by the launcher's own (parent) class loader, so the
 * game's class loader sees this same instance.
 */
public final class FabricLoaderImpl implements FabricLoader {
	public static volatile FabricLoaderImpl INSTANCE;

	private final Map<String, ModContainerImpl> mods;
	private final Path gameDir;
	private final String[] launchArguments;
	private final ClassLoader gameLoader;
	private final Map<String, Object> entrypointInstances = new HashMap<>();

	public FabricLoaderImpl(Map<String, ModContainerImpl> mods, Path gameDir, String[] launchArguments, ClassLoader gameLoader) {
		this.mods = mods;
		this.gameDir = gameDir;
		this.launchArguments = launchArguments;
		this.gameLoader = gameLoader;
	}

	public ClassLoader gameLoader() {
		return gameLoader;
	}

	public Iterable<ModContainerImpl> mods() {
		return mods.values();
	}

	@Override
	public boolean isModLoaded(String id) {
		return mods.containsKey(id);
	}

	@Override
	public Optional<ModContainer> getModContainer(String id) {
		return Optional.ofNullable(mods.get(id));
	}

	@Override
	public Path getGameDir() {
		return gameDir;
	}

	@Override
	public Path getConfigDir() {
		return gameDir.resolve("config");
	}

	/** The arguments the game was started with; sanitized drops the value of --accessToken. */
	@Override
	public String[] getLaunchArguments(boolean sanitize) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < launchArguments.length; i++) {
			if (sanitize && launchArguments[i].equals("--accessToken")) {
				i++;
				continue;
			}
			out.add(launchArguments[i]);
		}
		return out.toArray(String[]::new);
	}

	@Override
	public <T> List<T> getEntrypoints(String key, Class<T> type) {
		return getEntrypointContainers(key, type).stream().map(EntrypointContainer::getEntrypoint).toList();
	}

	/** One container per class named under {@code key}, in mod order; each class is created once, through the game's class loader. */
	@Override
	public synchronized <T> List<EntrypointContainer<T>> getEntrypointContainers(String key, Class<T> type) {
		List<EntrypointContainer<T>> out = new ArrayList<>();
		for (ModContainerImpl mod : mods.values())
			for (String className : mod.entrypoints().getOrDefault(key, List.of())) {
				Object instance = entrypointInstances.get(className);
				if (instance == null) {
					try {
						instance = Class.forName(className, true, gameLoader).getDeclaredConstructor().newInstance();
					} catch (ReflectiveOperationException e) {
						throw new RuntimeException("Mod " + mod.id() + ": entrypoint " + key + " class " + className + " could not be created", e);
					}
					entrypointInstances.put(className, instance);
				}
				out.add(new Entrypoint<>(type.cast(instance), mod));
			}
		return out;
	}

	private record Entrypoint<T>(T entrypoint, ModContainer provider) implements EntrypointContainer<T> {
		@Override
		public T getEntrypoint() {
			return entrypoint;
		}

		@Override
		public ModContainer getProvider() {
			return provider;
		}
	}
}
