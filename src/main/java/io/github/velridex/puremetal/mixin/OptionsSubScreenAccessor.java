package io.github.velridex.puremetal.mixin;

import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes {@link OptionsSubScreen}'s option list so Pure Metal can append its section there. */
@Mixin(OptionsSubScreen.class)
public interface OptionsSubScreenAccessor {
    /**
     * Targets the field by its name "list", so renaming it in the target breaks this accessor.
     */
    @Accessor("list")
    OptionsList puremetal$list();
}
