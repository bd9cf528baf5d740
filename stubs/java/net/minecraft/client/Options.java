// Stand-in for Minecraft's game settings (net.minecraft.client.Options), for building and running Pure Metal here.
package net.minecraft.client;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.lwjgl.sdl.SDLKeycode;
import org.slf4j.Logger;

/** The settings, read from and saved to options.txt in the game directory as "key:value" lines. */
public class Options {
    private static final Logger LOGGER = LogUtils.getLogger();

    public boolean startedCleanly = true;
    public boolean isApplyingGraphicsPreset;
    public final KeyMapping keyUp = new KeyMapping("key.forward", SDLKeycode.SDLK_W);
    public final KeyMapping keySprint = new KeyMapping("key.sprint", SDLKeycode.SDLK_LCTRL);

    private final Path file;
    /** Every saved option by its options.txt key, in file order. */
    private final Map<String, OptionInstance<?>> byKey = new LinkedHashMap<>();
    /** Lines this stand-in does not know, kept so a save does not drop them. */
    private final Map<String, String> unknown = new LinkedHashMap<>();
    private boolean loading;

    private final OptionInstance<PreferredGraphicsApi> preferredGraphicsBackend = choice("preferredGraphicsBackend",
            "Graphics API", List.of(PreferredGraphicsApi.values()), PreferredGraphicsApi.DEFAULT, false);
    private final OptionInstance<GraphicsPreset> graphicsPreset = choice("graphicsPreset", "Graphics",
            List.of(GraphicsPreset.values()), GraphicsPreset.FANCY, false);
    /**
     * In this stub the range is always 2 to 32 and the value starts at 16, while Minecraft caps it
     * at 16 when the game has little memory and starts it at 12.
     */
    private final OptionInstance<Integer> renderDistance = range("renderDistance", "Render Distance", 2, 32, 16, true);
    private final OptionInstance<Integer> simulationDistance = range("simulationDistance", "Simulation Distance", 5, 32, 12, true);
    private final OptionInstance<Integer> framerateLimit = range("maxFps", "Max Framerate", 10, 260, 120, false);
    private final OptionInstance<Boolean> enableVsync = bool("enableVsync", "VSync", true, false);
    private final OptionInstance<Integer> biomeBlendRadius = range("biomeBlendRadius", "Biome Blend", 0, 7, 2, true);
    private final OptionInstance<String> prioritizeChunkUpdates = choice("prioritizeChunkUpdates", "Chunk Builder",
            List.of("none", "player_affected", "nearby"), "none", true);
    private final OptionInstance<Boolean> ambientOcclusion = bool("ao", "Smooth Lighting", true, true);
    private final OptionInstance<String> cloudStatus = choice("renderClouds", "Clouds", List.of("off", "fast", "fancy"), "fancy", true);
    /**
     * Particles and prioritizeChunkUpdates are plain strings in this stub and are written by name,
     * while Minecraft keeps them as enums and saves them to options.txt as numbers. A line for
     * them from a real options.txt fails to parse here, is logged and skipped, and the next save
     * writes the name instead.
     */
    private final OptionInstance<String> particles = choice("particles", "Particles", List.of("all", "decreased", "minimal"), "all", true);
    private final OptionInstance<Integer> mipmapLevels = range("mipmapLevels", "Mipmap Levels", 0, 4, 4, true);
    private final OptionInstance<Boolean> entityShadows = bool("entityShadows", "Entity Shadows", true, true);
    /**
     * Kept as a whole percent here, while Minecraft stores a scale factor from 0.5 to 5.0.
     */
    private final OptionInstance<Integer> entityDistanceScaling = range("entityDistanceScaling", "Entity Distance %", 50, 500, 100, true);
    private final OptionInstance<Integer> menuBackgroundBlurriness = range("menuBackgroundBlurriness", "Menu Background Blur", 0, 10, 5, true);
    private final OptionInstance<Integer> cloudRange = range("cloudRange", "Cloud Distance", 2, 128, 128, true);
    private final OptionInstance<Boolean> cutoutLeaves = bool("cutoutLeaves", "Cutout Leaves", true, true);
    private final OptionInstance<Boolean> improvedTransparency = bool("improvedTransparency", "Improved Transparency", false, true);
    private final OptionInstance<Integer> weatherRadius = range("weatherRadius", "Weather Radius", 3, 10, 10, true);
    private final OptionInstance<Integer> maxAnisotropyBit = range("maxAnisotropyBit", "Anisotropic Filtering", 0, 3, 0, true);
    private final OptionInstance<String> textureFiltering = choice("textureFiltering", "Texture Filtering",
            List.of("none", "rgss", "anisotropic"), "none", true);

    public Options(File gameDirectory) {
        this.file = gameDirectory.toPath().resolve("options.txt");
        load();
    }

    /**
     * This stub builds a fixed "caption: value" text, while Minecraft uses the translatable key
     * options.generic_value with caption and value as its arguments, so this label does not follow
     * the chosen language.
     */
    public static Component genericValueLabel(Component caption, Component value) {
        return Component.empty().append(caption).append(": ").append(value);
    }

    public OptionInstance<PreferredGraphicsApi> preferredGraphicsBackend() { return preferredGraphicsBackend; }
    public OptionInstance<GraphicsPreset> graphicsPreset() { return graphicsPreset; }
    public OptionInstance<Integer> renderDistance() { return renderDistance; }
    public OptionInstance<Integer> simulationDistance() { return simulationDistance; }
    public OptionInstance<Integer> framerateLimit() { return framerateLimit; }
    public OptionInstance<Boolean> enableVsync() { return enableVsync; }
    public OptionInstance<Integer> biomeBlendRadius() { return biomeBlendRadius; }
    public OptionInstance<String> prioritizeChunkUpdates() { return prioritizeChunkUpdates; }
    public OptionInstance<Boolean> ambientOcclusion() { return ambientOcclusion; }
    public OptionInstance<String> cloudStatus() { return cloudStatus; }
    public OptionInstance<String> particles() { return particles; }
    public OptionInstance<Integer> mipmapLevels() { return mipmapLevels; }
    public OptionInstance<Boolean> entityShadows() { return entityShadows; }
    public OptionInstance<Integer> entityDistanceScaling() { return entityDistanceScaling; }
    public OptionInstance<Integer> menuBackgroundBlurriness() { return menuBackgroundBlurriness; }
    public OptionInstance<Integer> cloudRange() { return cloudRange; }
    public OptionInstance<Boolean> cutoutLeaves() { return cutoutLeaves; }
    public OptionInstance<Boolean> improvedTransparency() { return improvedTransparency; }
    public OptionInstance<Integer> weatherRadius() { return weatherRadius; }
    public OptionInstance<Integer> maxAnisotropyBit() { return maxAnisotropyBit; }
    public OptionInstance<String> textureFiltering() { return textureFiltering; }

    /** The stand-in has no server to lower it, so it is the render distance setting. */
    public int getEffectiveRenderDistance() {
        return renderDistance.get();
    }

    /** Picking a preset applies it; changing a graphics option by hand makes the preset CUSTOM. */
    private void changed(boolean preset) {
        if (loading) {
            return;
        }
        if (preset) {
            isApplyingGraphicsPreset = true;
            try {
                graphicsPreset.get().apply(this);
            } finally {
                isApplyingGraphicsPreset = false;
            }
        } else if (!isApplyingGraphicsPreset) {
            graphicsPreset.set(GraphicsPreset.CUSTOM);
        }
    }

    private <T> OptionInstance<T> register(String key, String english, OptionInstance.CaptionBasedToString<T> toString,
            OptionInstance.ValueSet<T> values, T initial, boolean graphics) {
        boolean preset = key.equals("graphicsPreset");
        OptionInstance<T> option = new OptionInstance<>("options." + key, v -> null, toString, values, initial,
                graphics || preset ? v -> changed(preset) : v -> { });
        option.caption = Component.translatableWithFallback("options." + key, english);
        byKey.put(key, option);
        return option;
    }

    private OptionInstance<Integer> range(String key, String english, int min, int max, int initial, boolean graphics) {
        return register(key, english, (caption, v) -> genericValueLabel(caption, Component.literal(Integer.toString(v))),
                new OptionInstance.IntRange(min, max, false), initial, graphics);
    }

    private OptionInstance<Boolean> bool(String key, String english, boolean initial, boolean graphics) {
        return register(key, english, (caption, v) -> v ? CommonComponents.OPTION_ON : CommonComponents.OPTION_OFF,
                OptionInstance.BOOLEAN_VALUES, initial, graphics);
    }

    private <T> OptionInstance<T> choice(String key, String english, List<T> values, T initial, boolean graphics) {
        Codec<T> codec = Codec.STRING.xmap(s -> parse(values, s), Options::format);
        return register(key, english, (caption, v) -> Component.literal(format(v)),
                new OptionInstance.Enum<>(values, codec), initial, graphics);
    }

    private static String format(Object value) {
        return value instanceof Enum<?> e ? e.name().toLowerCase(Locale.ROOT) : String.valueOf(value);
    }

    private static <T> T parse(List<T> values, String text) {
        for (T value : values) {
            if (format(value).equalsIgnoreCase(text)) {
                return value;
            }
        }
        throw new IllegalArgumentException("not one of " + values.stream().map(Options::format).toList());
    }

    private static <T> void read(OptionInstance<T> option, String text) {
        DataResult<T> parsed = option.values().codec().parse(text);
        if (!parsed.isSuccess()) {
            throw new IllegalArgumentException(parsed.error().orElse("unreadable"));
        }
        option.set(parsed.getOrThrow());
    }

    private static <T> String write(OptionInstance<T> option) {
        return option.values().codec().encode(option.get());
    }

    private void load() {
        if (!Files.isRegularFile(file)) {
            return;
        }
        loading = true;
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                int colon = line.indexOf(':');
                if (colon <= 0) {
                    continue;
                }
                String key = line.substring(0, colon);
                String value = line.substring(colon + 1);
                try {
                    if (key.equals("startedCleanly")) {
                        startedCleanly = Boolean.parseBoolean(value);
                    } else if (byKey.containsKey(key)) {
                        read(byKey.get(key), value);
                    } else {
                        unknown.put(key, value);
                    }
                } catch (RuntimeException e) {
                    LOGGER.warn("Skipping bad option {}:{} ({})", key, value, e.getMessage());
                }
            }
        } catch (IOException e) {
            LOGGER.error("Failed to load options from {}", file, e);
        } finally {
            loading = false;
        }
    }

    public void save() {
        List<String> lines = new ArrayList<>();
        lines.add("startedCleanly:" + startedCleanly);
        byKey.forEach((key, option) -> lines.add(key + ":" + write(option)));
        unknown.forEach((key, value) -> lines.add(key + ":" + value));
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.error("Failed to save options to {}", file, e);
        }
    }
}
