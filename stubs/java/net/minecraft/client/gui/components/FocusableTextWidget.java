// Stand-in for Minecraft's wrapped text block widget (net.minecraft.client.gui.components.FocusableTextWidget), for building and running Pure Metal here.
package net.minecraft.client.gui.components;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Text wrapped to a maximum width inside a padding, optionally with a background and a border. */
public class FocusableTextWidget extends AbstractWidget {
    private final Font font;
    private final int padding;
    private final boolean alwaysShowBorder;
    private final BackgroundFill backgroundFill;
    private final List<FormattedCharSequence> lines;
    private boolean centered;

    private FocusableTextWidget(Builder b, List<FormattedCharSequence> lines, int width) {
        super(0, 0, width, lines.size() * b.font.lineHeight + 2 * b.padding, b.message);
        this.font = b.font;
        this.padding = b.padding;
        this.alwaysShowBorder = b.alwaysShowBorder;
        this.backgroundFill = b.backgroundFill;
        this.lines = lines;
    }

    public static Builder builder(Component message, Font font, int padding) {
        return new Builder(message, font, padding);
    }

    public void setCentered(boolean centered) {
        this.centered = centered;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (backgroundFill == BackgroundFill.ALWAYS || backgroundFill == BackgroundFill.ON_FOCUS && isFocused()) {
            graphics.fill(x, y, x + width, y + height, 0x80000000);
        }
        if (alwaysShowBorder || isFocused()) {
            int c = isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0;
            graphics.fill(x, y, x + width, y + 1, c);
            graphics.fill(x, y + height - 1, x + width, y + height, c);
            graphics.fill(x, y, x + 1, y + height, c);
            graphics.fill(x + width - 1, y, x + width, y + height, c);
        }
        int lineY = y + padding;
        for (FormattedCharSequence line : lines) {
            int lineX = centered ? x + (width - font.width(line)) / 2 : x + padding;
            graphics.text(font, line, lineX, lineY, 0xFFFFFFFF);
            lineY += font.lineHeight;
        }
    }

    public enum BackgroundFill {
        ALWAYS, ON_FOCUS, NEVER
    }

    public static final class Builder {
        private final Component message;
        private final Font font;
        private final int padding;
        private int maxWidth = Integer.MAX_VALUE;
        private boolean alwaysShowBorder = true;
        private BackgroundFill backgroundFill = BackgroundFill.ALWAYS;

        private Builder(Component message, Font font, int padding) {
            this.message = message;
            this.font = font;
            this.padding = padding;
        }

        public Builder maxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        public Builder alwaysShowBorder(boolean alwaysShowBorder) {
            this.alwaysShowBorder = alwaysShowBorder;
            return this;
        }

        public Builder backgroundFill(BackgroundFill backgroundFill) {
            this.backgroundFill = backgroundFill;
            return this;
        }

        /** Sized to the widest wrapped line plus padding, never wider than maxWidth. */
        public FocusableTextWidget build() {
            // Lines are wrapped once, here, so a later setMessage leaves the drawn text unchanged
            // in this stub; Minecraft's widget re-wraps when its message changes.
            List<FormattedCharSequence> lines = font.split(message, Math.max(1, maxWidth - 2 * padding));
            int widest = 0;
            for (FormattedCharSequence line : lines) {
                widest = Math.max(widest, font.width(line));
            }
            return new FocusableTextWidget(this, lines, Math.min(maxWidth, widest + 2 * padding));
        }
    }
}
