/*
 * Builds the shared text and option objects for the resolution settings and the Metal 4 toggle, so
 * that Sodium's page and the Vanilla options screen show the same labels, readouts and notes. Each
 * label is a Lang.text lookup on a fixed key. Each tooltip is built on every call by appending
 * "\n"-separated lines to a fresh empty component, so it reflects the current config, support and
 * upscaler state. Pixel sizes are read from the live window each time, so they follow window
 * resizes. The Vanilla builders wrap value sets in two records: one that always disables a Boolean
 * button, and one that weakly remembers the newest resolution slider so that flipping auto-scale
 * can grey it out in place.
 */
package io.github.velridex.puremetal.scale;

import com.mojang.blaze3d.platform.Window;
import com.mojang.serialization.Codec;

import io.github.velridex.puremetal.Lang;
import io.github.velridex.puremetal.backend.Metal4Config;
import io.github.velridex.puremetal.backend.MetalUpscaler;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * Names, values and tooltips for the render-scale slider, the auto-scale toggle, the
 * upscaler picker and the Metal 4 toggle, shared by Sodium's settings page and the
 * Vanilla options screen.
 */
public final class ScaleOptions {
    /**
     * Only static helpers live here, so the class is never instantiated.
     */
    private ScaleOptions() {}

    // ----- Labels -----

    public static Component scaleName() {
        return Lang.text("puremetal.options.renderScale");
    }

    public static Component autoName() {
        return Lang.text("puremetal.options.autoRenderScale");
    }

    public static Component autoTooltip() {
        return Lang.text("puremetal.options.autoRenderScale.tooltip");
    }

    public static Component metal4Name() {
        return Lang.text("puremetal.options.metal4");
    }

    /** The Metal 4 note, with an extra line when the device does not support it. */
    public static Component metal4Tooltip() {
        // Support is checked on every call, so the extra line tracks whatever
        // Metal4Config.supported() reports at that moment.
        Component text = Lang.text("puremetal.options.metal4.tooltip");
        if (Metal4Config.supported()) {
            return text;
        }
        // Starting from an empty component keeps the base text as a sibling, so the appended lines
        // are not added onto the looked-up component itself.
        return Component.empty().append(text).append("\n").append(Lang.text("puremetal.options.metal4.unsupported"));
    }

    public static Component upscalerName() {
        return Lang.text("puremetal.options.upscaler");
    }

    /**
     * A resolution as the slider's own value: the percentage while scaled, the native
     * label at 100% and above.
     */
    public static Component scaleLabel(int percent) {
        // The test is inclusive and open-ended, so 100 and any larger value both read as native,
        // even though the sliders stop at 100.
        return percent >= 100
                ? Lang.text("puremetal.options.renderScale.native")
                : Component.literal(percent + "%");
    }

    /** What the resolution works out to on this window, in pixels. */
    public static Component scaleReadout(int percent) {
        // The window size is fetched on every call, so the readout matches the current window
        // rather than the size when the screen was opened.
        Window window = Minecraft.getInstance().getWindow();
        int windowWidth = window.getWidth();
        int windowHeight = window.getHeight();
        if (percent >= 100) {
            return Lang.text("puremetal.options.renderScale.readout.native", windowWidth, windowHeight);
        }
        // The arguments go in the order scaled width, scaled height, window width, window height,
        // and the translation must use them in that order.
        return Lang.text("puremetal.options.renderScale.readout",
                scaledSize(windowWidth, percent), scaledSize(windowHeight, percent),
                windowWidth, windowHeight);
    }

    /** The slider's value: the resolution, with its pixel size when it is scaled. */
    public static Component scaleValue(int percent) {
        if (percent >= 100) {
            return scaleLabel(percent);
        }
        // At native scale the label alone is returned. Below it, the pixel size follows in
        // brackets, e.g. "75% (W×H)", where W and H come from scaledSize on the current window.
        Window window = Minecraft.getInstance().getWindow();
        return Component.empty()
                .append(scaleLabel(percent))
                .append(Component.literal(" (" + scaledSize(window.getWidth(), percent) + "×"
                        + scaledSize(window.getHeight(), percent) + ")"));
    }

    /** One window side scaled to the given percentage, never below one pixel. */
    private static int scaledSize(int size, int percent) {
        // The window side is multiplied by ScaleConfig.worldFraction(percent) and rounded to the
        // nearest pixel. The floor of 1 keeps a very small window or fraction from giving a
        // zero-sized target.
        return Math.max(1, Math.round(size * ScaleConfig.worldFraction(percent)));
    }

    public static Component upscalerLabel(ScaleConfig.Upscaler value) {
        // The key comes from the constant's name, lowercased with Locale.ROOT so the result does
        // not depend on the user's locale; METALFX becomes "puremetal.options.upscaler.metalfx".
        // Renaming a constant therefore needs a matching language key.
        Component name = Lang.text("puremetal.options.upscaler." + value.name().toLowerCase(Locale.ROOT));
        // Mark a renderer that cannot run in the picker itself, not only in the note.
        if (value == ScaleConfig.Upscaler.TEMPORAL && TemporalUpscaler.unavailableReason() != null) {
            // The unavailable suffix is added only for TEMPORAL, and only while TemporalUpscaler
            // reports a non-null reason.
            return Component.empty().append(name).append(Lang.text("puremetal.options.upscaler.unavailable"));
        }
        return name;
    }

    // ----- Tooltips -----

    /**
     * The note for the render-scale slider: the pixel readout and a description, plus a
     * line with the current percentage while auto-scale drives it, and the inactive note
     * when the upscaler is not running.
     */
    public static Component scaleTooltip(int percent) {
        // The pixel readout comes first, then the general description.
        Component text = Component.empty()
                .append(scaleReadout(percent))
                .append("\n")
                .append(Lang.text("puremetal.options.renderScale.tooltip"));
        if (ScaleConfig.autoActive()) {
            // This line shows ScaleConfig.scale(), the live percentage, which can differ from the
            // slider's own value while auto-scale is adjusting it.
            text = Component.empty()
                    .append(text).append("\n")
                    .append(Lang.text("puremetal.options.renderScale.auto", ScaleConfig.scale() + "%"));
        }
        return withInactiveNote(text);
    }

    public static Component upscalerTooltip(ScaleConfig.Upscaler value) {
        // Lines are prepended or appended around this base text in a fixed order: the unavailable
        // reason first, then the text, then the native-scale note, then the inactive note.
        Component text = Lang.text("puremetal.options.upscaler.tooltip");
        // Only the temporal upscaler can be missing; its reason goes first.
        String reason = value == ScaleConfig.Upscaler.TEMPORAL ? TemporalUpscaler.unavailableReason() : null;
        if (reason != null) {
            text = Component.empty().append(Lang.text(reason)).append("\n").append(text);
        }
        // At native scale there is nothing to upscale, so say so.
        if (ScaleConfig.scale() >= 100) {
            text = Component.empty().append(text).append("\n").append(Lang.text("puremetal.options.upscaler.note100"));
        }
        return withInactiveNote(text);
    }

    /** Appends the inactive note while {@link MetalUpscaler} is not active. */
    private static Component withInactiveNote(Component text) {
        // This is shared by the slider and picker tooltips, so both always end with the same
        // inactive line.
        if (MetalUpscaler.active()) {
            return text;
        }
        return Component.empty().append(text).append("\n").append(Lang.text("puremetal.options.inactive"));
    }

    /**
     * The render-scale slider, auto-scale toggle and upscaler picker as Vanilla option
     * instances. The slider is greyed out while auto-scale drives it, see
     * {@link AutoLockedValues}.
     */
    public static OptionInstance<?>[] vanillaResolution() {
        // The array order is the on-screen order. The slider covers 50 to 100, starts from
        // ScaleConfig.savedScale() and writes back through setScale. The picker offers the three
        // upscalers in a fixed order and stores them through enumCodec.
        return new OptionInstance<?>[] {
                new OptionInstance<>("puremetal.options.renderScale",
                        v -> Tooltip.create(ScaleOptions.scaleTooltip(v)),
                        (caption, v) -> Options.genericValueLabel(ScaleOptions.scaleName(), ScaleOptions.scaleLabel(v)),
                        new AutoLockedValues<>(new OptionInstance.IntRange(ScaleConfig.MIN_SCALE, ScaleConfig.MAX_SCALE, false)),
                        ScaleConfig.savedScale(), ScaleConfig::setScale),
                Lang.withCaption(OptionInstance.createBoolean("puremetal.options.autoRenderScale",
                        v -> Tooltip.create(ScaleOptions.autoTooltip()),
                        (caption, v) -> v ? CommonComponents.OPTION_ON : CommonComponents.OPTION_OFF,
                        ScaleConfig.autoScale(),
                        v -> {
                            // The config must be updated before the refresh, because refresh reads
                            // ScaleConfig.autoActive() to decide the slider's state.
                            ScaleConfig.setAutoScale(v);
                            AutoLockedValues.refresh();
                        }),
                        ScaleOptions.autoName()),
                Lang.withCaption(new OptionInstance<>("puremetal.options.upscaler",
                        v -> Tooltip.create(ScaleOptions.upscalerTooltip(v)),
                        (caption, v) -> ScaleOptions.upscalerLabel(v),
                        new OptionInstance.Enum<>(List.of(ScaleConfig.Upscaler.BILINEAR, ScaleConfig.Upscaler.METALFX,
                                ScaleConfig.Upscaler.TEMPORAL), enumCodec(ScaleConfig.Upscaler.class)),
                        ScaleConfig.upscaler(), ScaleConfig::setUpscaler),
                        ScaleOptions.upscalerName())};
    }

    /**
     * The Metal 4 toggle as a Vanilla option instance, locked when the device does not
     * support Metal 4.
     */
    public static OptionInstance<Boolean> vanillaMetal4() {
        // The value set is chosen once, when the instance is built. The cast gives both branches
        // of the conditional the common ValueSet<Boolean> type.
        return Lang.withCaption(new OptionInstance<>("puremetal.options.metal4",
                v -> Tooltip.create(ScaleOptions.metal4Tooltip()),
                (caption, v) -> v ? CommonComponents.OPTION_ON : CommonComponents.OPTION_OFF,
                Metal4Config.supported()
                        ? (OptionInstance.ValueSet<Boolean>) OptionInstance.BOOLEAN_VALUES
                        : new LockedBooleanValues(),
                Metal4Config.enabled(), Metal4Config::setEnabled),
                ScaleOptions.metal4Name());
    }

    private static <E extends Enum<E>> Codec<E> enumCodec(Class<E> type) {
        // Values are stored by constant name, so the stored text is the exact enum name, such as
        // "BILINEAR".
        return Codec.STRING.xmap(name -> Enum.valueOf(type, name), Enum::name);
    }

    /** Boolean values whose button is always disabled. */
    private record LockedBooleanValues(OptionInstance.ValueSet<Boolean> values)
            implements OptionInstance.ValueSet<Boolean> {
        /**
         * Without an argument, the record wraps Vanilla's ordinary boolean values.
         */
        LockedBooleanValues() {
            this(OptionInstance.BOOLEAN_VALUES);
        }

        @Override
        public Function<OptionInstance<Boolean>, AbstractWidget> createButton(
                OptionInstance.TooltipSupplier<Boolean> tooltip, Options options, int x, int y, int width,
                OptionInstance.ValueUpdateListener<? super Boolean> onValueUpdate) {
            // The wrapped set builds the normal button first, and each button it produces is then
            // switched off. Its value can still be read, validated and stored through the
            // delegating methods.
            Function<OptionInstance<Boolean>, AbstractWidget> create =
                    values.createButton(tooltip, options, x, y, width, onValueUpdate);
            return option -> {
                AbstractWidget widget = create.apply(option);
                widget.active = false;
                return widget;
            };
        }

        @Override
        public Optional<Boolean> validateValue(Boolean value) {
            // Validation and the codec both delegate to the wrapped set, so saved data looks the
            // same as for an unlocked toggle.
            return values.validateValue(value);
        }

        @Override
        public Codec<Boolean> codec() {
            return values.codec();
        }
    }

    /** Wraps the resolution slider's values so the slider is greyed out while auto-scale is active. */
    private record AutoLockedValues<T>(OptionInstance.ValueSet<T> values) implements OptionInstance.ValueSet<T> {

        /** The live slider, held weakly so a toggle flip can update it in place. */
        private static WeakReference<AbstractWidget> slider = new WeakReference<>(null);

        /** Apply {@link ScaleConfig#autoActive()} to the slider. Called on page build and toggle. */
        static void refresh() {
            // This is null before any slider has been built or after the last one has been
            // collected, and then the call does nothing.
            AbstractWidget widget = slider.get();
            if (widget != null) {
                // The slider is active exactly when auto-scale is not active.
                widget.active = !ScaleConfig.autoActive();
            }
        }

        @Override
        public Function<OptionInstance<T>, AbstractWidget> createButton(OptionInstance.TooltipSupplier<T> tooltip,
                Options options, int x, int y, int width, OptionInstance.ValueUpdateListener<? super T> onValueUpdate) {
            Function<OptionInstance<T>, AbstractWidget> create =
                    values.createButton(tooltip, options, x, y, width, onValueUpdate);
            return option -> {
                AbstractWidget widget = create.apply(option);
                // Each new slider replaces the tracked one, so only the most recently built slider
                // follows the toggle.
                slider = new WeakReference<>(widget);
                // The refresh runs right away, so a slider built while auto-scale is on starts
                // greyed out.
                refresh();
                return widget;
            };
        }

        @Override
        public Optional<T> validateValue(T value) {
            // This delegates to the wrapped set, so the accepted range and stored format match the
            // plain IntRange.
            return values.validateValue(value);
        }

        @Override
        public Codec<T> codec() {
            return values.codec();
        }
    }
}
