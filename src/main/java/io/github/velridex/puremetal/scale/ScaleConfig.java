/*
 * Holds the scale, upscaler, sharpening and temporal output settings in static fields. It loads
 * them from a properties file when the class initializes and writes changes back by
 * read-modify-write, so keys written by other callers survive. The setters compare the applied
 * scale before and after each change and call RenderScale.markDirty only when it moved, which is
 * how the renderer learns to rebuild its targets. effective and outputScaleNow are per-frame
 * snapshots that RenderScale refreshes through refreshEffective, and AutoScale feeds its step in
 * through setAutoStep.
 */
package io.github.velridex.puremetal.scale;

import com.mojang.blaze3d.platform.Window;

import io.github.velridex.puremetal.Redact;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Properties;
import java.util.function.Consumer;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persisted render-scale preference. {@link #scale()} is the value the renderer acts on; a transient
 * override can shadow the saved value for the session without being written back.
 * {@link #savedScale()} is the saved value.
 *
 * <p>Disk access is best-effort: a write replaces the file through a temporary file, and a malformed
 * or unreadable config file only logs a warning.</p>
 */
public final class ScaleConfig {
	private static final Logger LOGGER = LoggerFactory.getLogger("Pure Metal");
	private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("puremetal.properties");
	/** Scale percent range; 100 % is native resolution. */
	public static final int MIN_SCALE = 50;
	public static final int MAX_SCALE = 100;

	/**
	 * The selected render path: {@link #METALFX} spatial upscaling, {@link #BILINEAR} filtered copy, or
	 * {@link #TEMPORAL} upscaling.
	 */
	public enum Upscaler { METALFX, BILINEAR, TEMPORAL }

	/**
	 * Sharpening strength applied with the spatial upscale.
	 */
	public enum Sharpening {
		OFF(0F), LOW(0.35F), HIGH(1F);
		public final float amount;

		Sharpening(final float amount) {
			this.amount = amount;
		}
	}

	private static int scale = 100;
	/**
	 * 0 means no override; any other value shadows both the saved and the automatic percent.
	 */
	private static int transientScale;
	private static boolean autoScale;
	/** The automatic controller's current notch; only consulted while autoScale is on. */
	private static int autoStep = 100;
	private static Upscaler upscaler = Upscaler.BILINEAR;
	private static Sharpening sharpening = Sharpening.LOW;
	/** 0 selects auto; otherwise fixed between 0.5 and 1. */
	private static float temporalOutputScale;
	private static Upscaler effective;
	/**
	 * A snapshot of the output ratio from the last refreshEffective; it stays 0 until the first
	 * refresh, and until then temporalOutputScale computes the ratio live.
	 */
	private static float outputScaleNow;

	static {
		load();
		// The effective path starts as the loaded preference.
		effective = upscaler;
	}

	private ScaleConfig() {
	}

	/** The percent actually used this session (transient override, automatic step, or saved). */
	public static int scale() {
		// The override comes first, then the automatic step, then the saved value. Example: with
		// no override, auto on and not blocked, step 70 and saved 85, the result is 70.
		return transientScale != 0 ? transientScale : autoActive() ? autoStep : scale;
	}

	/** The saved percent. */
	public static int savedScale() {
		return scale;
	}

	/** The saved automatic toggle. */
	public static boolean autoScale() {
		return autoScale;
	}

	/** Whether the automatic controller is actually in effect (toggle on and not blocked). */
	public static boolean autoActive() {
		return autoScale && !AutoScale.BLOCKED;
	}

	/** Persists the automatic toggle; the controller restarts its ladder from 100 %. */
	public static void setAutoScale(boolean value) {
		if (value == autoScale) {
			return;
		}
		int before = scale();
		autoScale = value;
		// Resetting the step to 100 means turning auto on starts unscaled, and turning it off
		// leaves no stale step for next time.
		autoStep = MAX_SCALE;
		AutoScale.restart();
		if (scale() != before) {
			RenderScale.markDirty();
		}
		// Only the toggle key is updated; the other saved keys are carried over from the file.
		writeProperties(properties -> properties.setProperty("renderScaleAuto", Boolean.toString(value)));
	}

	/** Controller-internal: moves the automatic step (transient, never saved). */
	static void setAutoStep(int percent) {
		int before = scale();
		// Clamped to 50–100 like every other scale input.
		autoStep = Math.clamp(percent, MIN_SCALE, MAX_SCALE);
		if (scale() != before) {
			RenderScale.markDirty();
		}
	}

	/** The current temporal output ratio in (0,1]. */
	public static float temporalOutputScale() {
		return outputScaleNow > 0 ? outputScaleNow : computeOutputScale();
	}

	/**
	 * The temporal path's output ratio in (0,1]: the explicit preference, or at a pixel density of 1.5×
	 * or more its inverse, no lower than 0.5.
	 */
	private static float computeOutputScale() {
		if (temporalOutputScale > 0) {
			return temporalOutputScale;
		}
		Window window = Minecraft.getInstance().getWindow();
		// density is framebuffer pixels per screen unit across the width, or 1 when the screen
		// width is 0. Example: 2880 over 1440 gives 2 and a ratio of 0.5, while a density of 1.25
		// keeps 1.
		float density = window.getScreenWidth() > 0 ? (float)window.getWidth() / window.getScreenWidth() : 1F;
		return density >= 1.5F ? Math.max(1F / density, 0.5F) : 1F;
	}

	/** The fraction of each window axis the world renders at: scale%, times the output ratio on the temporal path. */
	public static float worldFraction(int percent) {
		// Example: 70 % gives 0.35 on the temporal path at ratio 0.5, and 0.7 on a spatial path.
		return percent / 100F * (effectiveUpscaler() == Upscaler.TEMPORAL ? temporalOutputScale() : 1F);
	}

	/** The preferred upscale path, whether or not temporal is available. */
	public static Upscaler upscaler() {
		return upscaler;
	}

	/**
	 * The path that applies right now: the preference, with temporal falling back to bilinear while it
	 * is unavailable. Updated by {@link #refreshEffective}.
	 */
	public static Upscaler effectiveUpscaler() {
		return effective;
	}

	/**
	 * Settles the effective path and output ratio for this frame and reports whether either changed.
	 */
	static boolean refreshEffective() {
		// A non-null unavailable reason means temporal cannot run now, so bilinear stands in
		// without changing the saved preference.
		Upscaler now = upscaler == Upscaler.TEMPORAL && TemporalUpscaler.unavailableReason() != null
				? Upscaler.BILINEAR : upscaler;
		float output = computeOutputScale();
		// The float comparison is exact, so any change in the computed ratio counts.
		boolean changed = now != effective || output != outputScaleNow;
		effective = now;
		outputScaleNow = output;
		return changed;
	}

	public static Sharpening sharpening() {
		return sharpening;
	}

	/** Sets and persists the saved scale, clearing any transient override. A change of the
	 *  applied scale marks the targets dirty. */
	public static void setScale(int value) {
		int clamped = Math.clamp(value, MIN_SCALE, MAX_SCALE);
		int before = scale();
		// Clearing the override before the comparison lets dirtiness follow the applied value.
		// Example: with auto off, override 60 and saved 100, setScale(100) writes nothing but
		// marks dirty, because the applied scale goes from 60 to 100.
		transientScale = 0;
		boolean changed = clamped != scale;
		scale = clamped;
		if (scale() != before) {
			RenderScale.markDirty();
		}
		if (changed) {
			save();
		}
	}

	/** Applies a scale for the session without touching disk. */
	public static void setScaleTransient(int value) {
		int clamped = Math.clamp(value, MIN_SCALE, MAX_SCALE);
		// The request is compared with the applied value, so one equal to it sets no override at
		// all.
		if (clamped != scale()) {
			transientScale = clamped;
			RenderScale.markDirty();
		}
	}

	/** Selects and persists an upscaler. */
	public static void setUpscaler(Upscaler value) {
		if (value != upscaler) {
			upscaler = value;
			// Refreshed immediately, so effectiveUpscaler reflects the new choice before the next
			// frame.
			refreshEffective();
			RenderScale.markDirty();
			save();
		}
	}

	private static void load() {
		Properties properties = readProperties();
		if (properties == null) {
			return;
		}
		// Values are parsed into locals and assigned together at the end; a bad or missing
		// renderScale falls back to 100.
		int newScale = MAX_SCALE;
		String value = properties.getProperty("renderScale");
		if (value != null) {
			try {
				newScale = Math.clamp(Integer.parseInt(value.trim()), MIN_SCALE, MAX_SCALE);
			} catch (NumberFormatException ignored) {
				LOGGER.warn("Pure Metal: invalid renderScale '{}' in {}, using {}", value, FILE.getFileName(), newScale);
			}
		}
		Upscaler newUpscaler = parseEnum(properties, "upscaler", Upscaler.class, Upscaler.BILINEAR);
		Sharpening newSharpening = parseEnum(properties, "sharpening", Sharpening.class, Sharpening.LOW);
		float newOutputScale = 0F;
		value = properties.getProperty("temporalOutputScale");
		if (value != null && !value.isBlank() && !value.trim().equalsIgnoreCase("auto")) {
			try {
				float parsed = Float.parseFloat(value.trim());
				if (!Float.isFinite(parsed)) {
					throw new NumberFormatException(value);
				}
				// 0 still selects auto, and other values are clamped, so 0.3 becomes 0.5 and 2
				// becomes 1. Infinite or NaN input is treated like unparsable text.
				newOutputScale = parsed == 0F ? 0F : Math.clamp(parsed, 0.5F, 1F);
			} catch (NumberFormatException ignored) {
				LOGGER.warn("Pure Metal: invalid temporalOutputScale '{}' in {}, using auto", value, FILE.getFileName());
			}
		}
		scale = newScale;
		// Any text other than true, in any case, reads as false.
		autoScale = Boolean.parseBoolean(properties.getProperty("renderScaleAuto", "false").trim());
		upscaler = newUpscaler;
		sharpening = newSharpening;
		temporalOutputScale = newOutputScale;
	}

	/** Parses an enum property, warning and using the fallback on an unknown value. */
	private static <E extends Enum<E>> E parseEnum(Properties properties, String key, Class<E> type, E fallback) {
		String value = properties.getProperty(key);
		if (value == null) {
			return fallback;
		}
		try {
			// Trimmed and upper-cased with the root locale, so lower-case names such as metalfx
			// parse regardless of the system locale.
			return Enum.valueOf(type, value.trim().toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException ignored) {
			LOGGER.warn("Pure Metal: invalid {} '{}' in {}, using {}", key, value, FILE.getFileName(), fallback);
			return fallback;
		}
	}

	public static Properties readProperties() {
		if (!Files.isRegularFile(FILE)) {
			// Null covers both a missing file and one that failed to read; writeProperties tells
			// them apart with Files.exists.
			return null;
		}

		Properties properties = new Properties();
		try (Reader in = Files.newBufferedReader(FILE)) {
			properties.load(in);
			return properties;
		} catch (IOException | IllegalArgumentException e) {
			// Properties.load throws IllegalArgumentException on a malformed unicode escape, so
			// that case is treated like an I/O failure.
			LOGGER.warn("Pure Metal: could not read {}: {}", FILE.getFileName(), Redact.error(e));
			return null;
		}
	}

	/**
	 * Reads the file, applies {@code update} and writes the result through a temporary file that is
	 * then moved into place. An existing file that cannot be read is left untouched.
	 */
	public static synchronized void writeProperties(Consumer<Properties> update) {
		// The read, update and write run inside one synchronized call, so two concurrent updates
		// cannot drop each other's keys.
		Properties properties = readProperties();
		if (properties == null) {
			// Writing fresh properties over an unreadable file would erase its other settings, so
			// saving is skipped.
			if (Files.exists(FILE)) {
				LOGGER.warn("Pure Metal: not saving {} because the existing file could not be read",
						FILE.getFileName());
				return;
			}
			properties = new Properties();
		}
		update.accept(properties);
		Path tmp = null;
		try {
			// The temp file sits in the target's own directory, so the move can be a
			// same-directory rename.
			tmp = Files.createTempFile(FILE.toAbsolutePath().getParent(), "puremetal", ".tmp");
			try (Writer out = Files.newBufferedWriter(tmp)) {
				properties.store(out, "Pure Metal settings");
			}
			try {
				Files.move(tmp, FILE, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			} catch (AtomicMoveNotSupportedException ignored) {
				// The plain replacing move still avoids writing the target file in place.
				Files.move(tmp, FILE, StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (IOException e) {
			LOGGER.warn("Pure Metal: could not save {}: {}", FILE.getFileName(), Redact.error(e));
			if (tmp != null) {
				try {
					// Cleanup is best effort; a leftover temp file is not reported.
					Files.deleteIfExists(tmp);
				} catch (IOException ignored) {
				}
			}
		}
	}

	private static void save() {
		// The auto toggle and temporal output ratio are not written here; they keep whatever the
		// file already holds.
		writeProperties(properties -> {
			properties.setProperty("renderScale", Integer.toString(scale));
			properties.setProperty("upscaler", upscaler.name());
			properties.setProperty("sharpening", sharpening.name());
		});
	}
}
