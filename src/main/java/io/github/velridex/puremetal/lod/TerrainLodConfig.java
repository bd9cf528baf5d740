/*
 * Holds the terrain LOD switch and the full-detail ratio, loaded once from the shared properties
 * file and written back whenever a setter changes a value.
 */
package io.github.velridex.puremetal.lod;

import io.github.velridex.puremetal.scale.ScaleConfig;

import java.util.Properties;

public final class TerrainLodConfig {
	public static final int MIN_RATIO = 50;
	public static final int MAX_RATIO = 95;
	public static final int DEFAULT_RATIO = 80;
	private static boolean enabled = true;
	private static int ratioPercent = DEFAULT_RATIO;

	static {
		// If there are no properties the defaults stay. A ratio outside 50 to 95 is clamped, and
		// an unparsable ratio falls back to 80.
		Properties p = ScaleConfig.readProperties();
		if (p != null) {
			enabled = Boolean.parseBoolean(p.getProperty("terrainLod", "true").trim());
			try {
				ratioPercent = Math.clamp(Integer.parseInt(p.getProperty("terrainLodRatio", "80").trim()),
						MIN_RATIO, MAX_RATIO);
			} catch (NumberFormatException e) {
				ratioPercent = DEFAULT_RATIO;
			}
		}
	}

	private TerrainLodConfig() {}

	public static boolean enabled() {
		return enabled;
	}

	public static int ratioPercent() {
		return ratioPercent;
	}

	/**
	 * Both setters return whether the value changed and save only in that case; the ratio is
	 * clamped first, so 120 is stored as 95.
	 */
	public static boolean setEnabled(boolean value) {
		if (value == enabled) return false;
		enabled = value;
		save();
		return true;
	}

	public static boolean setRatioPercent(int value) {
		int v = Math.clamp(value, MIN_RATIO, MAX_RATIO);
		if (v == ratioPercent) return false;
		ratioPercent = v;
		save();
		return true;
	}

	private static void save() {
		// Every save writes both keys, so the file carries the current pair.
		ScaleConfig.writeProperties(p -> {
			p.setProperty("terrainLod", Boolean.toString(enabled));
			p.setProperty("terrainLodRatio", Integer.toString(ratioPercent));
		});
	}
}
