// Stand-in for Minecraft's video settings page (net.minecraft.client.gui.screens.options.VideoSettingsScreen), for building and running Pure Metal here.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Lists only graphics and rendering options, whereas Minecraft's video page also holds display
 * settings such as GUI scale and fullscreen.
 */
public class VideoSettingsScreen extends OptionsSubScreen {
    public VideoSettingsScreen(@Nullable Screen lastScreen, Options options) {
        super(lastScreen, options, Component.translatableWithFallback("options.videoTitle", "Video Settings"));
    }

    @Override
    protected void addOptions() {
        list.addSmall(options.graphicsPreset(), options.preferredGraphicsBackend(), options.renderDistance(),
                options.simulationDistance(), options.framerateLimit(), options.enableVsync(),
                options.ambientOcclusion(), options.biomeBlendRadius(), options.cloudStatus(), options.cloudRange(),
                options.particles(), options.prioritizeChunkUpdates(), options.entityShadows(),
                options.entityDistanceScaling(), options.cutoutLeaves(), options.improvedTransparency(),
                options.weatherRadius(), options.menuBackgroundBlurriness(), options.mipmapLevels(),
                options.textureFiltering(), options.maxAnisotropyBit());
    }
}
