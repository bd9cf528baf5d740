/*
 * Draws a dismissible card inside a Sodium option list that asks the player to star the project on
 * GitHub, and opens a link-confirmation screen when it is activated. The card and its inner close
 * button both take their vertical position from the list's scroll amount, so they move together as
 * the list scrolls. The close button works as a small state machine over its label: it first asks
 * for confirmation, then hides the card and rebuilds the list. Its width animates between labels,
 * and that width drives both the heading fade and where the button sits horizontally.
 */
package io.github.velridex.puremetal.scale;

import java.net.URI;
import java.util.List;

import net.caffeinemc.mods.sodium.client.gui.ColorTheme;
import net.caffeinemc.mods.sodium.client.gui.widgets.AbstractWidget;
import net.caffeinemc.mods.sodium.client.gui.widgets.OptionListWidget;
import net.caffeinemc.mods.sodium.client.gui.widgets.ScrollbarWidget;
import net.caffeinemc.mods.sodium.client.util.Dim2i;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class SodiumStarWidget extends AbstractWidget {
   private final OptionListWidget list;
   private final Screen screen;
   private final CloseButton close;
   private final List<FormattedCharSequence> description;
   private final int accent;

   private SodiumStarWidget(OptionListWidget list, Screen screen, Dim2i dim, List<FormattedCharSequence> description, int accent) {
      super(dim);
      this.list = list;
      this.screen = screen;
      // The close button starts as a 16x16 box that sits 2 pixels in from the card's right edge
      // and 1 pixel below its top.
      this.close = new CloseButton(new Dim2i(dim.x() + dim.width() - 18, dim.y() + 1, 16, 16));
      this.description = description;
      // Sets the top byte to 255 so the theme colour is always drawn fully opaque.
      this.accent = accent | 255 << 24;
   }

   public static SodiumStarWidget create(OptionListWidget list, Screen screen, int x, int y, int width, ColorTheme theme) {
      Font font = Minecraft.getInstance().font;
      List<FormattedCharSequence> lines = font.split(Component.literal("A star on GitHub would mean a lot. Thank you! :D"), Math.max(20, width - 30));
      // Two extra rows leave room for the heading and the action line. For example, two wrapped
      // lines with a lineHeight of 9 give a height of 12 + 4 * 9 = 48.
      int rows = lines.size() + 2;
      return new SodiumStarWidget(list, screen, new Dim2i(x, y, width, 12 + rows * font.lineHeight), lines, theme.themeLighter);
   }

   public AbstractWidget closeButton() {
      return this.close;
   }

   /**
    * Subtracting the list's scroll turns the fixed content position into an on-screen position,
    * and CloseButton does the same so the two stay aligned.
    */
   public int getY() {
      return super.getY() - this.list.getScrollAmount();
   }

   public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
      int x = this.getX();
      int y = this.getY();
      int w = this.getWidth();
      int h = this.getHeight();
      g.fill(x + 3, y, x + w, y + h, 0x70000000);
      if (this.isFocused()) {
         g.fill(x + 3, y, x + w, y + 1, this.accent);
         g.fill(x + 3, y + h - 1, x + w, y + h, this.accent);
         g.fill(x + 3, y, x + 4, y + h, this.accent);
         g.fill(x + w - 1, y, x + w, y + h, this.accent);
      }

      Component heading = Component.literal("★ Enjoying Pure Metal?").withStyle(ChatFormatting.BOLD);
      // The heading fades out while the close button expands over it
      int headingAlpha = Math.round(255.0F * (1.0F - this.close.expansion()));
      // Once the close button has nearly reached full width, the heading is skipped rather than
      // drawn almost invisible.
      if (headingAlpha > 3) {
         // The clip ends just left of the close button's current left edge, so the growing button
         // covers the heading instead of overlapping its text.
         g.enableScissor(x + 3, y, this.close.getX() - 2, y + font.lineHeight + 6);
         g.text(font, heading, x + (w - 18 - font.width(heading)) / 2, y + 4, headingAlpha << 24 | 0xFFFFFF);
         g.disableScissor();
      }

      // Hover only counts while the pointer is also inside the list, so parts of the button
      // scrolled outside the list area are not highlighted.
      boolean closeActive = this.close.isFocused() || this.list.isMouseOver(mouseX, mouseY) && this.close.isMouseOver(mouseX, mouseY);
      String closeLabel = this.close.label();
      // While the button widens, a new label stays hidden until the width can hold it with 6
      // pixels to spare.
      if (this.close.getWidth() >= font.width(closeLabel) + 6) {
         int color = closeLabel.equals("×") ? (closeActive ? -1 : 0xFFAAAAAA) : (closeActive ? -1 : this.accent);
         g.text(
            font,
            Component.literal(closeLabel),
            this.close.getX() + (this.close.getWidth() - font.width(closeLabel)) / 2,
            this.close.getY() + 3,
            color
         );
      }

      if (this.close.isFocused()) {
         g.fill(this.close.getX(), this.close.getY(), this.close.getX() + this.close.getWidth(), this.close.getY() + 1, this.accent);
         g.fill(
            this.close.getX(),
            this.close.getY() + this.close.getHeight() - 1,
            this.close.getX() + this.close.getWidth(),
            this.close.getY() + this.close.getHeight(),
            this.accent
         );
      }

      // The description starts one line below the heading.
      int lineY = y + 4 + font.lineHeight;

      for (FormattedCharSequence line : this.description) {
         g.text(font, line, x + (w - font.width(line)) / 2, lineY, 0xFFCCCCCC);
         lineY += font.lineHeight;
      }

      Component action = Component.literal("Star on GitHub ↗");
      // The action line highlights on focus or hover, but the click is handled by the whole card
      // and not only by this text.
      g.text(font, action, x + (w - font.width(action)) / 2, lineY + 2, this.isFocused() || this.isMouseOver(mouseX, mouseY) ? -1 : this.accent);
   }

   public void updateNarration(NarrationElementOutput output) {
      output.add(NarratedElementType.TITLE, Component.literal("Star Pure Metal on GitHub"));
   }

   public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
      // The click must land inside both the list viewport and the card, so presses on a part
      // scrolled out of view are ignored.
      if (event.button() == 1 && this.list.isMouseOver(event.x(), event.y()) && this.isMouseOver(event.x(), event.y())) {
         this.playClickSound();
         this.open();
         return true;
      } else {
         return false;
      }
   }

   public boolean keyPressed(KeyEvent event) {
      if (this.isFocused() && event.isSelection()) {
         this.open();
         return true;
      } else {
         return false;
      }
   }

   private void open() {
      Minecraft client = Minecraft.getInstance();
      // The link screen needs a parent screen to return to, so nothing opens when no screen is
      // showing.
      if (client.gui.screen() != null) {
         ConfirmLinkScreen.confirmLinkNow(client.gui.screen(), URI.create("https://github.com/example-user/Pure-Metal"));
      }
   }

   private final class CloseButton extends AbstractWidget {
      /**
       * Messages last 5 seconds, and each width change animates over 0.16 seconds.
       */
      private static final long TIMEOUT_NS = 5000000000L;
      private static final long ANIMATION_NS = 160000000L;
      /**
       * A deadline of zero means no timed message is showing.
       */
      private long deadline;
      private long animationStart;
      private float animationFrom = 16.0F;
      private int targetWidth = 16;
      private String label = "×";

      CloseButton(final Dim2i dim) {
         super(dim);
      }

      public int getY() {
         return super.getY() - SodiumStarWidget.this.list.getScrollAmount();
      }

      /**
       * Keeps the right edge fixed at the original box's right edge, so the button grows
       * leftwards. A width of 40 moves the left edge 24 pixels left.
       */
      public int getX() {
         return super.getX() + 16 - this.getWidth();
      }

      public void extractRenderState(final GuiGraphicsExtractor g, final int mouseX, final int mouseY, final float delta) {
      }

      /**
       * Every width read first checks whether the message has expired, so the animation and label
       * fall back without a separate tick.
       */
      public int getWidth() {
         this.updateState();
         float progress = Math.min(1.0F, (float)(System.nanoTime() - this.animationStart) / ANIMATION_NS);
         // Ease-out curve: at half time the width has covered 75% of the distance. Going from 16
         // to 80, it returns 16 + 64 * 0.75 = 64.
         float eased = 1.0F - (1.0F - progress) * (1.0F - progress);
         return Math.round(this.animationFrom + (this.targetWidth - this.animationFrom) * eased);
      }

      String label() {
         this.updateState();
         return this.label;
      }

      float expansion() {
         // The confirmation label is the widest state, so it maps to 1 and the 16-pixel cross maps
         // to 0. The value is clamped to 0..1.
         float widest = Math.max(17, font.width("Are you sure?") + 12);
         return Math.min(1.0F, Math.max(0.0F, (this.getWidth() - 16.0F) / (widest - 16.0F)));
      }

      private void animateTo(String text, long until) {
         // The width is captured before the target changes, so a new animation starts from
         // wherever the old one currently is.
         int currentWidth = this.getWidth();
         this.label = text;
         this.deadline = until;
         this.animationFrom = currentWidth;
         // Text labels get 6 pixels of padding on each side, while the cross keeps the square
         // 16-pixel size.
         this.targetWidth = text.equals("×") ? 16 : font.width(text) + 12;
         this.animationStart = System.nanoTime();
      }

      // Reverts to the plain close label once the current message has timed out
      private void updateState() {
         if (this.deadline != 0L && System.nanoTime() >= this.deadline) {
            this.deadline = 0L;
            // The new animation starts from the old target width, which is where the expired
            // message's animation ended.
            this.animationFrom = this.targetWidth;
            this.targetWidth = 16;
            this.animationStart = System.nanoTime();
            this.label = "×";
         }

      }

      // First activation asks for confirmation; the second hides the card and rebuilds the list
      private void activate() {
         this.updateState();
         // Any label other than the confirmation, including an earlier save failure, first moves
         // to the confirmation step. Expiry is checked just before this, so a confirmation that
         // has timed out does not count as the second press.
         if (!this.label.equals("Are you sure?")) {
            this.animateTo("Are you sure?", System.nanoTime() + TIMEOUT_NS);
         } else if (!GitHubCardDismissal.hide()) {
            this.animateTo("Couldn’t save", System.nanoTime() + TIMEOUT_NS);
         } else {
            // The scroll offset is read before the rebuild and applied again to the first
            // scrollbar child afterwards, keeping the view at the same offset.
            int scroll = SodiumStarWidget.this.list.getScrollAmount();
            SodiumStarWidget.this.list.rebuild(SodiumStarWidget.this.screen);
            SodiumStarWidget.this.list.setFocused(null);
            SodiumStarWidget.this.list.children().stream().filter(ScrollbarWidget.class::isInstance).map(ScrollbarWidget.class::cast).findFirst().ifPresent(bar -> bar.scrollTo(scroll));
         }
      }

      /**
       * Mouse clicks leave the button unfocused, so its accent outline appears only through
       * keyboard focus.
       */
      public boolean shouldTakeFocusAfterInteraction() {
         return false;
      }

      public void updateNarration(final NarrationElementOutput output) {
         // The narrated title follows the confirmation state, so a screen-reader user hears when a
         // second activation will hide the card for good.
         output.add(NarratedElementType.TITLE, Component.literal(this.label.equals("Are you sure?") ? "Confirm permanently hiding GitHub card" : "Hide GitHub card"));
      }

      public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
         if (event.button() == 1 && SodiumStarWidget.this.list.isMouseOver(event.x(), event.y()) && this.isMouseOver(event.x(), event.y())) {
            this.playClickSound();
            this.activate();
            return true;
         } else {
            return false;
         }
      }

      public boolean keyPressed(final KeyEvent event) {
         // Keyboard selection needs focus but skips the viewport check that mouse clicks use.
         if (this.isFocused() && event.isSelection()) {
            this.activate();
            return true;
         }
         return false;
      }
   }
}
