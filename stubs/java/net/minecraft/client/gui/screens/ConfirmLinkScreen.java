// Stand-in for Minecraft's open-link confirmation (net.minecraft.client.gui.screens.ConfirmLinkScreen), for building and running Pure Metal here.
package net.minecraft.client.gui.screens;

import com.mojang.logging.LogUtils;

import java.net.URI;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/** Asks before opening a web link; the stand-in has no browser, so "opening" logs the link. */
public class ConfirmLinkScreen extends Screen {
    /**
     * Shows the link with only Open and Cancel buttons and returns to the previous screen either
     * way, whereas Minecraft's confirmation also offers to copy the link.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    private final @Nullable Screen lastScreen;
    private final URI uri;

    private ConfirmLinkScreen(@Nullable Screen lastScreen, URI uri) {
        super(Component.translatableWithFallback("chat.link.confirm", "Do you want to open the following website?"));
        this.lastScreen = lastScreen;
        this.uri = uri;
    }

    public static void confirmLinkNow(@Nullable Screen lastScreen, URI uri) {
        Minecraft.getInstance().gui.setScreen(new ConfirmLinkScreen(lastScreen, uri));
    }

    @Override
    protected void init() {
        Button open = addRenderableWidget(Button.builder(Component.translatableWithFallback("chat.link.open", "Open in Browser"),
                button -> confirm(true)).build());
        Button cancel = addRenderableWidget(Button.builder(Component.translatableWithFallback("gui.cancel", "Cancel"),
                button -> confirm(false)).build());
        open.setPosition(width / 2 - open.getWidth() - 4, height / 2 + 20);
        cancel.setPosition(width / 2 + 4, height / 2 + 20);
    }

    private void confirm(boolean accepted) {
        if (accepted) {
            LOGGER.info("Opening link {}", uri);
        }
        minecraft.gui.setScreen(lastScreen);
    }

    @Override
    public void onClose() {
        confirm(false);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        Component link = Component.literal(uri.toString());
        graphics.text(font, link, (width - font.width(link)) / 2, height / 2 - 10, 0xFFFFFFFF);
    }
}
