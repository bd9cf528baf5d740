/*
 * Decides whether the Metal backend may run, and then creates it. unsupportedReason runs the
 * platform, mod and GPU checks once and caches the outcome, and loadLibrary turns a non-null
 * reason into a BackendCreationException. createDevice builds the native device and wraps it for
 * the frontend, calling StartupGuard.metalFailed on every error path before throwing.
 */
package io.github.velridex.puremetal.backend;

import com.mojang.logging.LogUtils;
import com.mojang.renderpearl.api.device.BackendCreationException;
import com.mojang.renderpearl.api.device.GpuBackend;
import com.mojang.renderpearl.api.device.GpuDebugOptions;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.frontend.FrontendGpuDevice;

import io.github.velridex.puremetal.Redact;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

import org.jspecify.annotations.Nullable;
import org.lwjgl.sdl.SDLVideo;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;

public final class PureMetalBackend implements GpuBackend {
	/**
	 * Lets callers test for the Metal device without referring to MetalDevice directly.
	 */
	public static boolean isMetalDevice(Object device) {
		return device instanceof MetalDevice;
	}

	// -Dpuremetal.disable=true turns it off
	private static final Logger LOGGER = LogUtils.getLogger();
	/**
	 * Cached result of check(), where null means supported. checked tells a cached null apart from
	 * a check that hasn't run yet.
	 */
	private static @Nullable String unsupportedReason;
	private static boolean checked;

	/**
	 * Synchronized so that check, which loads the native library, runs at most once even with
	 * concurrent callers.
	 */
	public static synchronized @Nullable String unsupportedReason() {
		if (!checked) {
			checked = true;
			unsupportedReason = check();
		}
		return unsupportedReason;
	}

	// Mods that draw with OpenGL directly. `-Dpuremetal.ignoreIncompatibleMods=true` bypasses the check.
	private static final List<String> INCOMPATIBLE_MODS = List.of(
			"iris", "distanthorizons", "voxy", "nvidium");

	/**
	 * Returns the display name and id of the first installed mod on the built-in list plus the
	 * comma-separated puremetal.incompatibleMods property, or null if there is none. Blank entries
	 * are skipped and the others stripped, so " a, ,b" adds a and b.
	 */
	private static @Nullable String incompatibleMod() {
		if (Boolean.getBoolean("puremetal.ignoreIncompatibleMods")) {
			return null;
		}
		List<String> ids = new ArrayList<>(INCOMPATIBLE_MODS);
		for (String extra : System.getProperty("puremetal.incompatibleMods", "").split(",")) {
			if (!extra.isBlank()) {
				ids.add(extra.strip());
			}
		}
		FabricLoader loader = FabricLoader.getInstance();
		for (String id : ids) {
			Optional<ModContainer> mod = loader.getModContainer(id);
			// Distant Horizons is let through when its experimental support is on.
			if (mod.isPresent() && !("distanthorizons".equals(id) && DistantHorizonsExperiment.enabled())) {
				// The id in parentheses at the end is what check matches to pick its special
				// message.
				return mod.get().getMetadata().getName() + " (" + id + ")";
			}
		}
		return null;
	}

	/**
	 * Checks run cheapest first, and each returns a readable reason: the disable property, macOS
	 * on aarch64, conflicting mods, then loading the native library and querying the GPU. null
	 * means every check passed.
	 */
	private static @Nullable String check() {
		if (Boolean.getBoolean("puremetal.disable")) {
			return "it was turned off with -Dpuremetal.disable=true";
		}
		String os = System.getProperty("os.name", "");
		String arch = System.getProperty("os.arch", "");
		if (!os.startsWith("Mac")) {
			return "this isn't macOS";
		}
		if (!arch.equals("aarch64")) {
			return "this Mac doesn't have Apple Silicon";
		}
		String conflict = incompatibleMod();
		if (conflict != null) {
			if (conflict.endsWith("(distanthorizons)")) {
				return "Distant Horizons is installed but Pure Metal's support for it is off or can't be used (see the log). To use Metal, remove DH, or use DH 3.3.x (tested on 3.3.4; other versions fall back to the normal backend) with its rendering engine on AUTO and without -Dpuremetal.experimentalDistantHorizons=false";
			}
			return conflict + " is installed and draws with OpenGL directly"
					+ " (add -Dpuremetal.ignoreIncompatibleMods=true to try anyway)";
		}
		try {
			MetalNative.load();
			MetalConst.verifyNativeTables();
			try (MemoryStack stack = MemoryStack.stackPush()) {
				ByteBuffer name = stack.calloc(256);
				// A nonzero result means the GPU qualifies. The zeroed buffer holds the GPU name,
				// which is used only in the failure message.
				if (MetalNative.deviceCheck(MemoryUtil.memAddress(name), name.capacity()) != 0) {
					return null;
				}
				return "the GPU (" + MemoryUtil.memUTF8(MemoryUtil.memAddress(name)) + ") isn't Apple7 (M1) or newer";
			}
		} catch (Throwable t) {
			LOGGER.error("Pure Metal failed to load its native library: {}", Redact.error(t));
			return "its native library could not be loaded (" + Redact.home(t.getMessage()) + ")";
		}
	}

	@Override
	public String getName() {
		return "Metal";
	}

	@Override
	public void loadLibrary() throws BackendCreationException {
		String reason = unsupportedReason();
		if (reason != null) {
			LOGGER.warn("Pure Metal was rejected: {}", Redact.home(reason));
			throw new BackendCreationException(
					"Pure Metal is off because " + reason, BackendCreationException.Reason.PLATFORM_ERROR);
		}
	}

	@Override
	public void unloadLibrary() {
	}

	@Override
	public long createWindow(@Nullable String title, int width, int height, long flags) {
		// The Metal flag is always added so that SDL_Metal_CreateView can attach to the window
		// later.
		return SDLVideo.SDL_CreateWindow(title, width, height, SDLVideo.SDL_WINDOW_METAL | flags);
	}

	@Override
	public GpuDevice createDevice(GpuDebugOptions debugOptions) throws BackendCreationException {
		// Creation stops before touching the native layer if the startup marker can't be written.
		if (!StartupGuard.metalStarting()) {
			throw new BackendCreationException(
					"Pure Metal is off because its startup marker could not be written",
					BackendCreationException.Reason.OTHER);
		}

		long handle;
		try {
			// Both a thrown Throwable and a zero handle count as failure, and each marks the
			// startup as failed before throwing.
			handle = MetalNative.deviceCreate(debugOptions.useLabels() ? 1 : 0,
					Metal4Config.effective() ? 1 : 0);
		} catch (Throwable t) {
			LOGGER.warn("Pure Metal could not create a Metal device: {}", Redact.error(t));
			StartupGuard.metalFailed();
			throw new BackendCreationException("Pure Metal could not create a Metal device: " + Redact.error(t),
					BackendCreationException.Reason.OTHER);
		}
		if (handle == 0L) {
			LOGGER.warn("Pure Metal could not create a Metal device: the native layer returned no device");
			StartupGuard.metalFailed();
			throw new BackendCreationException("Pure Metal could not create a Metal device",
					BackendCreationException.Reason.OTHER);
		}

		try {
			return new FrontendGpuDevice(new MetalDevice(handle, debugOptions));
		} catch (RuntimeException e) {
			// If constructing MetalDevice throws, the static current reference is cleared and the
			// native handle destroyed before failure is reported.
			MetalDevice.current = null;
			MetalNative.deviceDestroy(handle);
			LOGGER.warn("Pure Metal could not start: {}", Redact.error(e));
			StartupGuard.metalFailed();
			throw new BackendCreationException("Pure Metal could not start: " + Redact.error(e),
					BackendCreationException.Reason.OTHER);
		}
	}
}
