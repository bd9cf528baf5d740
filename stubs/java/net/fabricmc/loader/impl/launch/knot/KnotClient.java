// Stand-in for Fabric Loader's client launcher (net.fabricmc.loader.impl.launch.knot.KnotClient), the stand-in client's main class, for building and running Pure Metal here.
package net.fabricmc.loader.impl.launch.knot;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.FabricUtil;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigSource;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.service.MixinService;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.fabricmc.loader.impl.ModContainerImpl;

/**
 * Starts the client: reads the mods' fabric.mod.json files, applies their mixin configs with Mixin
 * and MixinExtras through {@link KnotClassLoader}, and calls the game's main through that loader.
 * <p>
 * Options it takes: {@code --mods id1,id2} installs those stand-in mods for this run (their
 * metadata is {@code mods/<id>/fabric.mod.json} on the class path, as a player adds a jar to
 * mods/); {@code --gameDir dir} (default {@code run}) is the game directory, also passed on to the
 * game. Every other argument goes to the game's main.
 */
public final class KnotClient {
	private static final Logger LOGGER = LoggerFactory.getLogger("Loader");
	private static final String GAME_MAIN = "net.minecraft.client.main.Main";

	private KnotClient() {
	}

	public static void main(String[] args) throws Throwable {
		List<String> installed = new ArrayList<>();
		String gameDirName = "run";
		List<String> gameArgs = new ArrayList<>();
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--mods") && i + 1 < args.length) {
				for (String id : args[++i].split(","))
					if (!id.isBlank())
						installed.add(id.strip());
			} else if (args[i].equals("--gameDir") && i + 1 < args.length) {
				gameDirName = args[++i];
			} else {
				gameArgs.add(args[i]);
			}
		}
		Path gameDir = Path.of(gameDirName).toAbsolutePath().normalize();
		gameArgs.add("--gameDir");
		gameArgs.add(gameDir.toString());

		ClassLoader parent = KnotClient.class.getClassLoader();
		KnotClassLoader loader = new KnotClassLoader(classPath(), parent);
		Map<String, ModContainerImpl> mods = readMods(parent, installed);
		FabricLoaderImpl.INSTANCE = new FabricLoaderImpl(mods, gameDir, gameArgs.toArray(String[]::new), loader);
		Files.createDirectories(FabricLoaderImpl.INSTANCE.getConfigDir());
		LOGGER.info("Loading {} mods: {}", mods.size(),
				String.join(", ", mods.values().stream().map(mod -> mod.id() + " " + mod.version()).toList()));

		Thread.currentThread().setContextClassLoader(loader);
		startMixin(loader, mods);

		Class<?> main = Class.forName(GAME_MAIN, true, loader);
		try {
			main.getMethod("main", String[].class).invoke(null, (Object) gameArgs.toArray(String[]::new));
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	/** The entries of this JVM's class path, the same ones the game's classes are read from. */
	private static URL[] classPath() throws IOException {
		List<URL> urls = new ArrayList<>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
			if (!entry.isEmpty())
				urls.add(Path.of(entry).toAbsolutePath().toUri().toURL());
		return urls.toArray(URL[]::new);
	}

	/** Every fabric.mod.json at a class path root (the mods built with the game), then each installed stand-in mod's. */
	private static Map<String, ModContainerImpl> readMods(ClassLoader loader, List<String> installed) throws IOException {
		Map<String, ModContainerImpl> mods = new LinkedHashMap<>();
		for (Enumeration<URL> found = loader.getResources("fabric.mod.json"); found.hasMoreElements(); )
			add(mods, ModContainerImpl.read(found.nextElement(), "fabric.mod.json"));
		for (String id : installed) {
			String resource = "mods/" + id + "/fabric.mod.json";
			URL url = loader.getResource(resource);
			if (url == null)
				throw new IllegalArgumentException("--mods: there is no stand-in mod " + id + " (no " + resource + " on the class path)");
			add(mods, ModContainerImpl.read(url, resource));
		}
		return mods;
	}

	private static void add(Map<String, ModContainerImpl> mods, ModContainerImpl mod) {
		if (mods.putIfAbsent(mod.id(), mod) != null)
			throw new IllegalStateException("mod " + mod.id() + " is present twice");
	}

	/**
	 * Boots Mixin with this launcher's service, adds every mod's mixin configs, creates the
	 * transformer the class loader runs, starts MixinExtras on it, and moves Mixin through its
	 * INIT and DEFAULT phases so the configs are selected when the first class loads.
	 */
	private static void startMixin(KnotClassLoader loader, Map<String, ModContainerImpl> mods) {
		KnotMixinService.loader = loader;
		System.setProperty("mixin.service", KnotMixinService.class.getName());
		MixinBootstrap.init();
		// The property service is the first one listed in META-INF/services that can be created.
		if (!(MixinService.getGlobalPropertyService() instanceof MixinGlobalProperties))
			throw new IllegalStateException("Mixin did not pick this launcher's property service: put the launcher's"
					+ " classes (with META-INF/services) before the sponge-mixin jar on the class path");
		MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
		for (ModContainerImpl mod : mods.values())
			for (String config : mod.mixinConfigs()) {
				Mixins.addConfiguration(config, new ConfigSource(mod.id()));
				LOGGER.info("Applying mixin config {} of mod {}", config, mod.id());
			}
		// Tags each config with its mod, so Mixin names the mod in its messages.
		for (Config config : Mixins.getConfigs())
			if (config.getConfig().getSource() instanceof ConfigSource source)
				config.getConfig().decorate(FabricUtil.KEY_MOD_ID, source.modId());
		loader.transformer = KnotMixinService.transformerFactory.createTransformer();
		MixinExtrasBootstrap.init();
		KnotMixinService.phaseSwitch.accept(MixinEnvironment.Phase.INIT);
		KnotMixinService.phaseSwitch.accept(MixinEnvironment.Phase.DEFAULT);
	}

	private record ConfigSource(String modId) implements IMixinConfigSource {
		@Override
		public String getId() {
			return modId;
		}

		@Override
		public String getDescription() {
			return "mod " + modId;
		}
	}
}
