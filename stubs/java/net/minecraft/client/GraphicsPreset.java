// Stand-in for Minecraft's graphics quality preset (net.minecraft.client.GraphicsPreset), for building and running Pure Metal here.
package net.minecraft.client;

/** FAST and FANCY set the graphics options to fixed values; CUSTOM is whatever the player chose. */
public enum GraphicsPreset {
    FAST, FANCY, CUSTOM;

    void apply(Options options) {
        if (this == CUSTOM) {
            return;
        }
        boolean fancy = this == FANCY;
        options.ambientOcclusion().set(fancy);
        options.entityShadows().set(fancy);
        options.cutoutLeaves().set(fancy);
        options.improvedTransparency().set(false);
        options.cloudStatus().set(fancy ? "fancy" : "fast");
        options.particles().set(fancy ? "all" : "decreased");
        options.biomeBlendRadius().set(fancy ? 2 : 0);
        options.mipmapLevels().set(fancy ? 4 : 2);
        options.weatherRadius().set(fancy ? 10 : 5);
        options.cloudRange().set(fancy ? 128 : 64);
        options.menuBackgroundBlurriness().set(fancy ? 5 : 0);
        options.textureFiltering().set(fancy ? "rgss" : "none");
    }
}
