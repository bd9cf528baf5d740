// Stand-in for Sodium's video settings screen (net.caffeinemc.mods.sodium.client.gui.SodiumOptionsScreen), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.client.gui;

import net.caffeinemc.mods.sodium.client.config.ConfigManager;
import net.caffeinemc.mods.sodium.client.gui.widgets.OptionListWidget;
import net.caffeinemc.mods.sodium.client.util.Dim2i;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** Sodium's settings: every mod's pages in one scrolling list under the title. */
public class SodiumOptionsScreen extends Screen {
    private final Screen parent;
    private OptionListWidget list;

    public SodiumOptionsScreen(Screen parent) {
        super(Component.literal("Sodium Options"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        ConfigManager config = ConfigManager.instance();
        // Every mod's pages go into this one list here, unlike Sodium, which shows a list of mods
        // and pages beside the options of the selected page.
        list = new OptionListWidget(this, new Dim2i(10, 30, width - 20, height - 40), config.getModOptions(), config);
    }

    public OptionListWidget list() { return list; }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.enableScissor(list.getX(), list.getY(), list.getX() + list.getWidth(), list.getY() + list.getHeight());
        list.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.disableScissor();
    }

    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        return list.mouseClicked(event, doubleClick);
    }

    public boolean keyPressed(KeyEvent event) {
        return list.keyPressed(event);
    }
}
