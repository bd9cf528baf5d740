/*
 * Holds the persisted Metal 4 switch, read once from the shared properties file when the class
 * loads, and combines it with a per-session system property to give the value the backend acts on.
 * setEnabled changes and stores the switch, then asks the current device to reconfigure.
 */
package io.github.velridex.puremetal.backend;

import io.github.velridex.puremetal.scale.ScaleConfig;

import java.util.Locale;
import java.util.Properties;

import org.jspecify.annotations.Nullable;

/**
 * PuREMetal's Metal 4 opt-in.
 *
 * <p>The properties file's {@code metal4} key is the configured switch. The
 * {@code puremetal.metal4} system property overrides it for the session and
 * is never persisted. Off by default.
 */
public final class Metal4Config {
	private static boolean enabled;

	static {
		Properties p = ScaleConfig.readProperties();
		if (p != null) {
			// parseBoolean accepts only true, ignoring case, so any other stored text leaves it
			// off; with no properties it stays false.
			enabled = Boolean.parseBoolean(p.getProperty("metal4", "false").trim());
		}
	}

	private Metal4Config() {
	}

	/** The configured switch. */
	public static boolean enabled() {
		return enabled;
	}

	/** arm64 macOS with a major version of 26 or later, per {@code os.version}. */
	public static boolean supported() {
		return System.getProperty("os.name", "").startsWith("Mac")
				&& System.getProperty("os.arch", "").equals("aarch64")
				&& macOsMajor() >= 26;
	}

	private static int macOsMajor() {
		String version = System.getProperty("os.version", "");
		int dot = version.indexOf('.');
		try {
			// Only the part before the first dot is parsed: 26.1 gives 26, and an empty or
			// non-numeric version gives 0, which reads as unsupported.
			return Integer.parseInt(dot < 0 ? version : version.substring(0, dot));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The session override; {@code null} unless the property holds a boolean. */
	@Nullable
	static Boolean override() {
		String value = System.getProperty("puremetal.metal4");
		// The value is trimmed and lowercased, so " TRUE " counts as true, while a value such as
		// yes gives null and leaves the switch in force.
		return value == null ? null : switch (value.trim().toLowerCase(Locale.ROOT)) {
			case "true" -> Boolean.TRUE;
			case "false" -> Boolean.FALSE;
			default -> null;
		};
	}

	/** What the backend acts on: the override when present, else the switch. */
	static boolean effective() {
		Boolean override = override();
		return override != null ? override : enabled;
	}

	/**
	 * Sets the switch, persists it as {@code metal4}, and reconfigures the
	 * current device, if any. Does nothing when the value is unchanged.
	 */
	public static void setEnabled(boolean value) {
		// This compares against the stored switch, not effective(), so a session override neither
		// blocks nor triggers the write.
		if (value == enabled) {
			return;
		}
		enabled = value;
		ScaleConfig.writeProperties(p -> p.setProperty("metal4", Boolean.toString(enabled)));
		// Read once into a local so the null check and the call use the same device.
		MetalDevice device = MetalDevice.current;
		if (device != null) {
			device.configureMetal4();
		}
	}
}
