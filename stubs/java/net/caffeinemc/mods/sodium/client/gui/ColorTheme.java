// Stand-in for Sodium's colour theme (net.caffeinemc.mods.sodium.client.gui.ColorTheme), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.client.gui;

import java.awt.Color;

/** A mod's accent colour (RGB) with a lighter shade. */
public final class ColorTheme {
    public final int theme, themeLighter;

    public ColorTheme(int rgb) {
        this.theme = rgb & 0xFFFFFF;
        this.themeLighter = scale(rgb, 1.25f);
    }

    /** Each mod gets a hue picked from its id. */
    public static ColorTheme forConfigId(String configId) {
        float hue = (configId.hashCode() & 0xFFFF) / 65536.0f;
        return new ColorTheme(Color.HSBtoRGB(hue, 0.6f, 0.8f));
    }

    private static int scale(int rgb, float factor) {
        int r = Math.min(255, Math.round((rgb >> 16 & 0xFF) * factor));
        int g = Math.min(255, Math.round((rgb >> 8 & 0xFF) * factor));
        int b = Math.min(255, Math.round((rgb & 0xFF) * factor));
        return r << 16 | g << 8 | b;
    }
}
