// Stand-in for Minecraft's option value holder (net.minecraft.client.OptionInstance), for building and running Pure Metal here.
package net.minecraft.client;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/** One setting: its caption, current value, the values it accepts and what runs when it changes. */
public final class OptionInstance<T> {
    private static final Logger LOGGER = LogUtils.getLogger();

    public static final Enum<Boolean> BOOLEAN_VALUES = new Enum<>(List.of(Boolean.TRUE, Boolean.FALSE), Codec.BOOL);

    private final TooltipSupplier<T> tooltip;
    private final CaptionBasedToString<T> toString;
    private final ValueSet<T> values;
    private final Consumer<T> onValueUpdate;
    public Component caption;
    private T value;

    public OptionInstance(String captionKey, TooltipSupplier<T> tooltip, CaptionBasedToString<T> toString,
            ValueSet<T> values, T initialValue, Consumer<T> onValueUpdate) {
        this.caption = Component.translatable(captionKey);
        this.tooltip = tooltip;
        this.toString = toString;
        this.values = values;
        this.onValueUpdate = onValueUpdate;
        this.value = initialValue;
    }

    public static OptionInstance<Boolean> createBoolean(String captionKey, TooltipSupplier<Boolean> tooltip,
            CaptionBasedToString<Boolean> toString, boolean initialValue, Consumer<Boolean> onValueUpdate) {
        return new OptionInstance<>(captionKey, tooltip, toString, BOOLEAN_VALUES, initialValue, onValueUpdate);
    }

    public T get() {
        return value;
    }

    public ValueSet<T> values() {
        return values;
    }

    /** A value the value set rejects is logged and ignored; a new valid value is stored and reported. */
    public void set(T newValue) {
        // A value the value set rejects leaves the current value untouched in this stub, while
        // Minecraft's OptionInstance logs it and falls back to the option's initial value.
        // Minecraft also stores a value without calling onValueUpdate while the game is not yet
        // running, and this stub makes no such check.
        Optional<T> valid = values.validateValue(newValue);
        if (valid.isEmpty()) {
            LOGGER.error("Illegal option value {} for {}", newValue, caption.getString());
            return;
        }
        if (!Objects.equals(value, valid.get())) {
            value = valid.get();
            onValueUpdate.accept(value);
        }
    }

    /** The value as this option shows it. */
    public Component toDisplay() {
        return toString.toString(caption, value);
    }

    public AbstractWidget createButton(Options options, int x, int y, int width) {
        return values.createButton(tooltip, options, x, y, width, v -> { }).apply(this);
    }

    public interface ValueSet<T> {
        Function<OptionInstance<T>, AbstractWidget> createButton(TooltipSupplier<T> tooltip, Options options, int x,
                int y, int width, ValueUpdateListener<? super T> onValueUpdate);

        Optional<T> validateValue(T value);

        Codec<T> codec();
    }

    @FunctionalInterface
    public interface ValueUpdateListener<T> {
        void onValueUpdate(T value);
    }

    @FunctionalInterface
    public interface TooltipSupplier<T> {
        @Nullable Tooltip apply(T value);
    }

    @FunctionalInterface
    public interface CaptionBasedToString<T> {
        Component toString(Component caption, T value);
    }

    /** Whole numbers from min to max inclusive, shown as a slider. */
    public record IntRange(int minInclusive, int maxInclusive, boolean applyValueImmediately) implements ValueSet<Integer> {
        @Override
        public Function<OptionInstance<Integer>, AbstractWidget> createButton(TooltipSupplier<Integer> tooltip,
                Options options, int x, int y, int width, ValueUpdateListener<? super Integer> onValueUpdate) {
            return option -> new SliderButton(x, y, width, option, this, tooltip, onValueUpdate);
        }

        @Override
        public Optional<Integer> validateValue(Integer value) {
            return value >= minInclusive && value <= maxInclusive ? Optional.of(value) : Optional.empty();
        }

        @Override
        public Codec<Integer> codec() {
            return Codec.INT;
        }
    }

    /** A fixed list of values, shown as a button that steps to the next one on each click. */
    public record Enum<T>(List<T> values, Codec<T> codec) implements ValueSet<T> {
        @Override
        public Function<OptionInstance<T>, AbstractWidget> createButton(TooltipSupplier<T> tooltip, Options options,
                int x, int y, int width, ValueUpdateListener<? super T> onValueUpdate) {
            return option -> new CycleButton<>(x, y, width, option, values, tooltip, onValueUpdate);
        }

        @Override
        public Optional<T> validateValue(T value) {
            return values.contains(value) ? Optional.of(value) : Optional.empty();
        }
    }

    /** Shows "caption: value" and advances to the next value of the list on a click. */
    public static final class CycleButton<T> extends AbstractWidget {
        private final OptionInstance<T> option;
        private final List<T> values;
        private final TooltipSupplier<T> tooltip;
        private final ValueUpdateListener<? super T> onValueUpdate;

        CycleButton(int x, int y, int width, OptionInstance<T> option, List<T> values, TooltipSupplier<T> tooltip,
                ValueUpdateListener<? super T> onValueUpdate) {
            super(x, y, width, 20, option.caption);
            this.option = option;
            this.values = values;
            this.tooltip = tooltip;
            this.onValueUpdate = onValueUpdate;
        }

        @Override
        public Component getMessage() {
            return Options.genericValueLabel(option.caption, option.toDisplay());
        }

        @Override
        public Component getLabel() {
            return option.caption;
        }

        @Override
        public @Nullable Tooltip getTooltip() {
            return tooltip.apply(option.get());
        }

        /**
         * Picks the value shown as text, or named so (e.g. "true", "TEMPORAL"), else the first whose
         * shown text starts with it, ignoring case; false if none does.
         */
        public boolean select(String text) {
            for (int exact = 1; exact >= 0; exact--) {
                for (T v : values) {
                    String shown = option.toString.toString(option.caption, v).getString().toLowerCase(Locale.ROOT);
                    String wanted = text.toLowerCase(Locale.ROOT);
                    if (exact == 1 ? shown.equals(wanted) || String.valueOf(v).equalsIgnoreCase(text) : shown.startsWith(wanted)) {
                        option.set(v);
                        onValueUpdate.onValueUpdate(option.get());
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        protected void onClick(double mouseX, double mouseY) {
            T next = values.get((values.indexOf(option.get()) + 1) % values.size());
            option.set(next);
            onValueUpdate.onValueUpdate(option.get());
        }
    }

    /** Shows the option's own label; a click sets the value under the pointer. */
    public static final class SliderButton extends AbstractWidget {
        private final OptionInstance<Integer> option;
        private final IntRange range;
        private final TooltipSupplier<Integer> tooltip;
        private final ValueUpdateListener<? super Integer> onValueUpdate;

        SliderButton(int x, int y, int width, OptionInstance<Integer> option, IntRange range,
                TooltipSupplier<Integer> tooltip, ValueUpdateListener<? super Integer> onValueUpdate) {
            super(x, y, width, 20, option.caption);
            this.option = option;
            this.range = range;
            this.tooltip = tooltip;
            this.onValueUpdate = onValueUpdate;
        }

        @Override
        public Component getMessage() {
            return option.toDisplay();
        }

        @Override
        public Component getLabel() {
            return option.caption;
        }

        @Override
        public @Nullable Tooltip getTooltip() {
            return tooltip.apply(option.get());
        }

        /** Clamped to the range, then stored in the option. */
        public void setValue(int value) {
            option.set(Math.clamp(value, range.minInclusive(), range.maxInclusive()));
            onValueUpdate.onValueUpdate(option.get());
        }

        @Override
        protected void onClick(double mouseX, double mouseY) {
            double fraction = width <= 1 ? 0 : Math.clamp((mouseX - x) / (width - 1), 0, 1);
            setValue(range.minInclusive() + (int) Math.round(fraction * (range.maxInclusive() - range.minInclusive())));
        }
    }
}
