/*
 * While Sodium lays out option pages, extra widgets are inserted for the puremetal config only. A
 * note is added after the first child, and a star card is added before each section record on the
 * last page unless the card has been dismissed. Both hooks read and advance the method's running
 * height local, so the rows that follow move down by the inserted size.
 */
package io.github.velridex.puremetal.mixin.ui.sodium;

import com.llamalad7.mixinextras.sugar.Local;
import com.llamalad7.mixinextras.sugar.ref.LocalIntRef;

import io.github.velridex.puremetal.scale.GitHubCardDismissal;
import io.github.velridex.puremetal.scale.SodiumNoteWidget;
import io.github.velridex.puremetal.scale.SodiumStarWidget;

import net.caffeinemc.mods.sodium.client.config.structure.ModOptions;
import net.caffeinemc.mods.sodium.client.config.structure.Page;
import net.caffeinemc.mods.sodium.client.gui.widgets.OptionListWidget;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(value = OptionListWidget.class, remap = false)
public abstract class OptionListWidgetMixin {
    /**
     * The note is placed one entry row below the current running height.
     */
    @Shadow
    private int entryHeight;

    /**
     * The hook fires just after the first addRenderableChild call. With require = 0, a missing
     * call site skips the hook without failing.
     */
    @Inject(
            method = "renderAllPages",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/caffeinemc/mods/sodium/client/gui/widgets/OptionListWidget;addRenderableChild(Lnet/minecraft/client/gui/components/events/GuiEventListener;)Lnet/minecraft/client/gui/components/events/GuiEventListener;",
                    ordinal = 0,
                    shift = At.Shift.AFTER
            ),
            require = 0
    )
    private void puremetal$addNote(
            Screen screen,
            int x,
            int y,
            int width,
            CallbackInfoReturnable<Integer> callback,
            @Local(index = 7) ModOptions option,
            @Local(index = 5) LocalIntRef height
    ) {
        if (!"puremetal".equals(option.configId()))
            return;

        SodiumNoteWidget note = SodiumNoteWidget.create(
                (OptionListWidget) (Object) this,
                x,
                y + height.get() + entryHeight,
                width
        );

        ((AbstractParentWidgetInvoker) this).puremetal$addRenderableChild(note);
        // Growing the captured height is what stops later entries from overlapping the note.
        height.set(height.get() + note.height());
    }

    @Inject(
            method = "renderAllPages",
            at = @At(
                    value = "NEW",
                    target = "net/caffeinemc/mods/sodium/client/gui/widgets/OptionListWidget$SectionInfo"
            ),
            require = 0
    )
    private void puremetal$addStarCard(
            Screen screen,
            int x,
            int y,
            int width,
            CallbackInfoReturnable<Integer> callback,
            @Local(index = 7) ModOptions option,
            @Local(index = 12) Page page,
            @Local(index = 5) LocalIntRef height
    ) {
        if (!"puremetal".equals(option.configId()) || GitHubCardDismissal.hidden())
            return;

        // The identity check against the last page restricts the card to that page.
        if (option.pages().get(option.pages().size() - 1) != page)
            return;

        SodiumStarWidget card = SodiumStarWidget.create(
                (OptionListWidget) (Object) this,
                screen,
                x,
                y + height.get() + 4,
                width,
                option.theme()
        );

        ((AbstractParentWidgetInvoker) this).puremetal$addRenderableChild(card.closeButton());
        ((AbstractParentWidgetInvoker) this).puremetal$addRenderableChild(card);
        // The increment adds the card's height plus the same 4 used as a gap when placing it. For
        // example, at height 100 a card 60 high moves the next row to 164.
        height.set(height.get() + card.getHeight() + 4);
    }
}
