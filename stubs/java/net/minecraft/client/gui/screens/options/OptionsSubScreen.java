// Stand-in for Minecraft's options page base (net.minecraft.client.gui.screens.options.OptionsSubScreen), for building and running Pure Metal here.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/** An options page: a list the subclass fills in addOptions, and a Done button back to the previous screen. */
public abstract class OptionsSubScreen extends Screen {
    /**
     * Options are saved only when onClose runs, whereas Minecraft's options page saves them in
     * removed, whenever the page is left.
     */
    protected final @Nullable Screen lastScreen;
    protected final Options options;
    protected OptionsList list;

    public OptionsSubScreen(@Nullable Screen lastScreen, Options options, Component title) {
        super(title);
        this.lastScreen = lastScreen;
        this.options = options;
    }

    @Override
    protected void init() {
        list = new OptionsList(options, width, 32);
        addOptions();
        Button done = addRenderableWidget(Button.builder(Component.translatableWithFallback("gui.done", "Done"),
                button -> onClose()).width(200).build());
        done.setPosition((width - done.getWidth()) / 2, height - 27);
    }

    protected abstract void addOptions();

    public OptionsList optionsList() {
        return list;
    }

    @Override
    public void onClose() {
        options.save();
        minecraft.gui.setScreen(lastScreen);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        list.extractRenderState(graphics, mouseX, mouseY, partialTick);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }
}
