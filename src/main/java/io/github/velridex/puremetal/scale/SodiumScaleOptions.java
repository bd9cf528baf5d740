/*
 * Registers, through Sodium's config entry point, a settings page with resolution, terrain,
 * loading and experimental groups. Every option is bound straight to static getters and setters on
 * the config classes. Each option's storage handler is an empty lambda, so the binding setters are
 * what apply the values. Names and tooltips are shared with the Vanilla screen through
 * ScaleOptions and the other option helpers. When the puremetal.mixinAudit system property is set,
 * a fixed list of dialog classes is loaded and reported before the page is built.
 */
package io.github.velridex.puremetal.scale;

import io.github.velridex.puremetal.Lang;
import io.github.velridex.puremetal.Redact;
import io.github.velridex.puremetal.backend.Metal4Config;
import io.github.velridex.puremetal.lod.LodOptions;
import io.github.velridex.puremetal.lod.TerrainLodConfig;
import io.github.velridex.puremetal.perf.FramePacing;
import io.github.velridex.puremetal.perf.FramePacingOptions;
import io.github.velridex.puremetal.perf.GenerationCapOptions;
import io.github.velridex.puremetal.perf.GenerationFpsCap;

import java.util.function.Function;

import net.caffeinemc.mods.sodium.api.config.ConfigEntryPoint;
import net.caffeinemc.mods.sodium.api.config.option.OptionFlag;
import net.caffeinemc.mods.sodium.api.config.option.OptionImpact;
import net.caffeinemc.mods.sodium.api.config.structure.BooleanOptionBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Adds the Pure Metal page to Sodium's settings dialog, by way of Sodium's own config API.
 */
public final class SodiumScaleOptions implements ConfigEntryPoint {

    /**
     * Sodium calls this with its builder; the page, its groups and their options appear in the
     * order they are added.
     */
    @Override
    public void registerConfigLate(ConfigBuilder builder) {
        // Only under the mixin audit.
        if (Boolean.getBoolean("puremetal.mixinAudit")) {
            preloadForAudit();
        }
        // The render-scale option runs from 50 to 100 in steps of 1 and defaults to 100. Its
        // enabled provider reads auto_render_scale and names that id as a dependency, so it is
        // re-checked when the toggle changes. The tooltip cast selects the per-value overload over
        // the fixed-Component one. The terrain options carry REQUIRES_RENDERER_RELOAD, and the
        // ratio runs from 50 to 95 in steps of 5 with a default of 80.
        builder.registerOwnModOptions()
                .setName("Pure Metal")
                .addPage(builder.createOptionPage()
                        .setName(Lang.text("puremetal.options.page"))
                        .addOptionGroup(builder.createOptionGroup()
                                .setName(Lang.text("puremetal.options.section.resolution"))
                                .addOption(builder.createIntegerOption(id("render_scale"))
                                        .setName(ScaleOptions.scaleName())
                                        .setTooltip((Function<Integer, Component>) ScaleOptions::scaleTooltip)
                                        .setImpact(OptionImpact.HIGH)
                                        .setRange(ScaleConfig.MIN_SCALE, ScaleConfig.MAX_SCALE, 1)
                                        .setValueFormatter(ScaleOptions::scaleValue)
                                        .setDefaultValue(100)
                                        // Greyed out while auto-scale drives the resolution.
                                        .setEnabledProvider(
                                                state -> !state.readBooleanOption(id("auto_render_scale")),
                                                id("auto_render_scale"))
                                        // No-op storage handler: the bindings apply the values.
                                        .setStorageHandler(() -> {
                                        })
                                        .setBinding(ScaleConfig::setScale, ScaleConfig::savedScale))
                                .addOption(builder.createBooleanOption(id("auto_render_scale"))
                                        .setName(ScaleOptions.autoName())
                                        .setTooltip(ScaleOptions.autoTooltip())
                                        .setImpact(OptionImpact.HIGH)
                                        .setDefaultValue(false)
                                        .setStorageHandler(() -> {
                                        })
                                        .setBinding(ScaleConfig::setAutoScale, ScaleConfig::autoScale))
                                .addOption(builder.createEnumOption(id("upscaler"), ScaleConfig.Upscaler.class)
                                        .setName(ScaleOptions.upscalerName())
                                        .setTooltip(ScaleOptions::upscalerTooltip)
                                        .setImpact(OptionImpact.LOW)
                                        .setElementNameProvider(ScaleOptions::upscalerLabel)
                                        .setDefaultValue(ScaleConfig.Upscaler.BILINEAR)
                                        .setStorageHandler(() -> {
                                        })
                                        .setBinding(ScaleConfig::setUpscaler, ScaleConfig::upscaler)))
                        .addOptionGroup(builder.createOptionGroup()
                                .setName(Lang.text("puremetal.options.section.terrain"))
                                .addOption(builder.createBooleanOption(id("terrain_lod"))
                                        .setName(LodOptions.enabledName())
                                        .setTooltip(LodOptions.enabledTooltip())
                                        .setImpact(OptionImpact.MEDIUM)
                                        .setFlags(OptionFlag.REQUIRES_RENDERER_RELOAD)
                                        .setDefaultValue(true)
                                        .setStorageHandler(() -> {
                                        })
                                        .setBinding(TerrainLodConfig::setEnabled, TerrainLodConfig::enabled))
                                .addOption(builder.createIntegerOption(id("terrain_lod_ratio"))
                                        .setName(LodOptions.ratioName())
                                        .setTooltip(LodOptions.ratioTooltip())
                                        .setImpact(OptionImpact.MEDIUM)
                                        .setFlags(OptionFlag.REQUIRES_RENDERER_RELOAD)
                                        .setRange(TerrainLodConfig.MIN_RATIO, TerrainLodConfig.MAX_RATIO, 5)
                                        .setValueFormatter(LodOptions::ratioLabel)
                                        .setDefaultValue(TerrainLodConfig.DEFAULT_RATIO)
                                        .setStorageHandler(() -> {
                                        })
                                        .setBinding(TerrainLodConfig::setRatioPercent, TerrainLodConfig::ratioPercent)))
                        .addOptionGroup(builder.createOptionGroup()
                                .setName(Lang.text("puremetal.options.section.loading"))
                                .addOption(builder.createBooleanOption(id("generation_fps_cap"))
                                        .setName(GenerationCapOptions.name())
                                        .setTooltip(GenerationCapOptions.tooltip())
                                        .setImpact(OptionImpact.LOW)
                                        .setDefaultValue(false)
                                        .setStorageHandler(() -> {
                                        })
                                        .setBinding(GenerationFpsCap::setEnabled, GenerationFpsCap::enabled)))
                        .addOptionGroup(builder.createOptionGroup()
                                .setName(Lang.text("puremetal.options.section.experimental"))
                                .addOption(metal4Option(builder))
                                .addOption(builder.createBooleanOption(id("smooth_frame_pacing"))
                                        .setName(FramePacingOptions.name())
                                        .setTooltip(FramePacingOptions.tooltip())
                                        .setImpact(OptionImpact.LOW)
                                        .setDefaultValue(false)
                                        .setStorageHandler(() -> {
                                        })
                                        .setBinding(FramePacing::setEnabled, FramePacing::enabled))));
    }

    private static Identifier id(String path) {
        // Every option id uses the "puremetal" namespace. The id that the render-scale enabled
        // provider reads must equal the auto-scale option's id, or the dependency breaks.
        return Identifier.fromNamespaceAndPath("puremetal", path);
    }

    /** The Metal 4 request, disabled on devices that do not support it. */
    private static BooleanOptionBuilder metal4Option(ConfigBuilder builder) {
        // This uses the short name rather than ScaleOptions.metal4Name(), which only the Vanilla
        // screen uses.
        BooleanOptionBuilder option = builder.createBooleanOption(id("metal4"))
                .setName(Lang.text("puremetal.options.metal4.short"))
                .setTooltip(ScaleOptions.metal4Tooltip())
                .setImpact(OptionImpact.LOW)
                .setDefaultValue(false)
                .setStorageHandler(() -> {
                })
                .setBinding(Metal4Config::setEnabled, Metal4Config::enabled);
        // Support is checked once, at registration. On unsupported devices the option stays
        // visible but cannot be changed.
        return Metal4Config.supported() ? option : option.setEnabled(false);
    }

    /**
     * Loads the settings dialog's classes without initialising them and logs each result,
     * for the mixin audit.
     */
    private static void preloadForAudit() {
        String[] watched = {
                "net.caffeinemc.mods.sodium.client.gui.widgets.AbstractParentWidget",
                "net.caffeinemc.mods.sodium.client.gui.widgets.OptionListWidget",
                "net.minecraft.client.gui.screens.options.OptionsSubScreen",
                "net.minecraft.client.gui.screens.options.VideoSettingsScreen"
        };
        for (String name : watched) {
            try {
                // Passing false loads each class without running its static initialisers, using
                // the same loader as this class.
                Class.forName(name, false, SodiumScaleOptions.class.getClassLoader());
                System.out.println("[PureMetal audit] loaded " + name);
            } catch (Throwable t) {
                // Catching Throwable means linkage errors are reported too, and the loop goes on
                // to the next name.
                System.out.println("[PureMetal audit] FAILED " + name + ": " + Redact.error(t));
            }
        }
    }
}
