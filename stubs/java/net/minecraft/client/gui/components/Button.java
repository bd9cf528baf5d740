// Stand-in for Minecraft's push button (net.minecraft.client.gui.components.Button), for building and running Pure Metal here.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Button extends AbstractWidget {
    public static final int DEFAULT_WIDTH = 150;
    public static final int DEFAULT_HEIGHT = 20;

    private final OnPress onPress;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public static Builder builder(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    @Override
    protected void onClick(double mouseX, double mouseY) {
        onPress.onPress(this);
    }

    @FunctionalInterface
    public interface OnPress {
        void onPress(Button button);
    }

    public static final class Builder {
        private final Component message;
        private final OnPress onPress;
        private int width = DEFAULT_WIDTH;

        private Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        /**
         * Always placed at 0,0 and DEFAULT_HEIGHT tall here, while Minecraft's builder also takes
         * a position, a size and a tooltip.
         */
        public Button build() {
            return new Button(0, 0, width, DEFAULT_HEIGHT, message, onPress);
        }
    }
}
