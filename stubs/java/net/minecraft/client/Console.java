// Stand-in for the player's mouse and keyboard: a text console of the stand-in client, for running Pure Metal here.
package net.minecraft.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.caffeinemc.mods.sodium.client.config.structure.Option;
import net.caffeinemc.mods.sodium.client.gui.SodiumOptionsScreen;
import net.caffeinemc.mods.sodium.client.gui.widgets.OptionListWidget;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.client.gui.screens.options.VideoSettingsScreen;
import net.minecraft.client.input.MouseButtonEvent;

import org.jspecify.annotations.Nullable;
import org.lwjgl.sdl.SDLError;
import org.lwjgl.sdl.SDLVideo;

/**
 * Frames and console: the client first renders its --frames N frames. Then, if standard input
 * already holds input (a pipe or a file; a terminal or an empty input counts as none, so the
 * client never waits), it reads one command a line and runs it between frames: a command renders
 * no frame by itself, {@code frames n} renders n more. EOF or {@code quit} ends the console, and the
 * client stops. Each command is echoed as "> command" on standard output (the log goes to standard
 * error), followed by its result:
 *   open video          open the video settings (over the open screen)
 *   open sodium         open Sodium's options (when Sodium is installed); click, set and tooltip
 *                       then work on its options, whose rows print as the widgets' do
 *   click LABEL         left-click the widget at its centre
 *   set LABEL VALUE     a slider to a number, a cycling button to the value shown as (or named) VALUE
 *   tooltip LABEL       print the widget's tooltip, one line each
 *   back                close the open screen (as Esc or Done)
 *   f3                  show or hide the F3 screen, printing its lines when shown
 *   frames N            render N more frames
 *   resize W H          resize the window to W x H pixels (as the player dragging its corner; seen from the next frame)
 *   quit                stop
 * LABEL is a widget's caption or shown text, ignoring case; a unique start of one will do. After
 * open, click, set and back the open screen is printed: "== title ==", then one line per row:
 * headers as "-- header --", text as drawn, widgets as "[label: value]" with " (greyed out)" when
 * inactive.
 */
public final class Console {
    private final Minecraft minecraft;
    private final boolean sodium = FabricLoader.getInstance().isModLoaded("sodium");

    private Console(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public static void run(Minecraft minecraft) {
        try {
            if (System.in.available() <= 0) {
                return;
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            Console console = new Console(minecraft);
            String line;
            while (minecraft.isRunning() && (line = in.readLine()) != null) {
                line = line.strip();
                if (!line.isEmpty() && !line.startsWith("#")) {
                    System.out.println("> " + line);
                    console.execute(line);
                }
            }
        } catch (IOException e) {
            System.out.println("console: cannot read standard input: " + e.getMessage());
        }
    }

    private void execute(String line) {
        int space = line.indexOf(' ');
        String verb = (space < 0 ? line : line.substring(0, space)).toLowerCase(Locale.ROOT);
        String arg = space < 0 ? "" : line.substring(space + 1).strip();
        if (minecraft.gui.screen() instanceof SodiumOptionsScreen screen && List.of("click", "set", "tooltip").contains(verb)) {
            sodium(screen, verb, arg);
            return;
        }
        switch (verb) {
            case "open" -> {
                if (arg.equalsIgnoreCase("sodium") && !sodium) {
                    System.out.println("Sodium is not installed");
                    return;
                } else if (arg.equalsIgnoreCase("sodium")) {
                    minecraft.gui.setScreen(new SodiumOptionsScreen(minecraft.gui.screen()));
                } else if (arg.equalsIgnoreCase("video")) {
                    minecraft.gui.setScreen(new VideoSettingsScreen(minecraft.gui.screen(), minecraft.options));
                } else {
                    System.out.println("cannot open \"" + arg + "\"; open video" + (sodium ? " or open sodium" : ""));
                    return;
                }
                print();
            }
            case "click" -> {
                AbstractWidget widget = find(arg);
                if (widget != null && usable(widget)) {
                    widget.mouseClicked(new MouseButtonEvent(widget.getX() + widget.getWidth() / 2.0,
                            widget.getY() + widget.getHeight() / 2.0, 1), false);
                    print();
                }
            }
            case "set" -> set(arg);
            case "tooltip" -> {
                AbstractWidget widget = find(arg);
                Tooltip tooltip = widget == null ? null : widget.getTooltip();
                if (widget != null) {
                    System.out.println(tooltip == null ? widget.getLabel().getString() + " has no tooltip"
                            : "tooltip of " + widget.getLabel().getString() + ":\n  "
                                    + tooltip.message().getString().replace("\n", "\n  "));
                }
            }
            case "back" -> {
                Screen screen = minecraft.gui.screen();
                if (screen != null) {
                    screen.onClose();
                }
                print();
            }
            case "f3" -> {
                minecraft.gui.debugOverlay.toggleOverlay();
                boolean shown = minecraft.gui.debugOverlay.showDebugScreen();
                System.out.println(shown ? "F3 screen shown:" : "F3 screen hidden");
                if (shown) {
                    minecraft.gui.debugOverlay.lines().forEach(l -> System.out.println("  " + l));
                }
            }
            case "frames" -> {
                int n;
                try {
                    n = Integer.parseInt(arg);
                } catch (NumberFormatException e) {
                    System.out.println("frames needs a whole number, not \"" + arg + "\"");
                    return;
                }
                int done = 0;
                for (; done < n && minecraft.isRunning(); done++) {
                    minecraft.runTick(true);
                }
                System.out.println("rendered " + done + " frames");
            }
            case "resize" -> {
                String[] size = arg.split("\\s+");
                if (size.length != 2 || !size[0].matches("[1-9]\\d{0,4}") || !size[1].matches("[1-9]\\d{0,4}")) {
                    System.out.println("resize needs a width and a height in pixels, not \"" + arg + "\"");
                } else if (!SDLVideo.SDL_SetWindowSize(minecraft.getWindow().handle(), Integer.parseInt(size[0]), Integer.parseInt(size[1]))) {
                    System.out.println("the window cannot be resized: " + SDLError.SDL_GetError());
                } else {
                    System.out.println("window resized to " + size[0] + "x" + size[1]);
                }
            }
            case "quit" -> minecraft.stop();
            default -> System.out.println("unknown command \"" + verb + "\"; commands: open video, "
                    + (sodium ? "open sodium, " : "") + "click LABEL, "
                    + "set LABEL VALUE, tooltip LABEL, back, f3, frames N, resize W H, quit");
        }
    }

    /** "LABEL VALUE": the longest start of arg naming a widget is the label, the rest the value. */
    private void set(String arg) {
        for (int cut = arg.lastIndexOf(' '); cut > 0; cut = arg.lastIndexOf(' ', cut - 1)) {
            AbstractWidget widget = match(arg.substring(0, cut).strip());
            if (widget == null) {
                continue;
            }
            String value = arg.substring(cut + 1).strip();
            if (!usable(widget)) {
                return;
            }
            boolean done;
            if (widget instanceof OptionInstance.SliderButton slider) {
                try {
                    slider.setValue(Integer.parseInt(value.endsWith("%") ? value.substring(0, value.length() - 1) : value));
                    done = true;
                } catch (NumberFormatException e) {
                    done = false;
                }
            } else {
                done = widget instanceof OptionInstance.CycleButton<?> cycle && cycle.select(value);
            }
            if (done) {
                print();
            } else {
                System.out.println(widget.getLabel().getString() + " cannot be set to \"" + value + "\"");
            }
            return;
        }
        System.out.println("set needs a widget's label and a value; no widget matches \"" + arg + "\"");
    }

    /** click, set and tooltip on Sodium's options: its rows are Sodium's widgets, clicked as a mouse would. */
    private void sodium(SodiumOptionsScreen screen, String verb, String arg) {
        OptionListWidget.OptionWidget row = null;
        String value = "";
        for (int cut = arg.lastIndexOf(' '); verb.equals("set") && row == null && cut > 0; cut = arg.lastIndexOf(' ', cut - 1)) {
            row = sodiumRow(screen, arg.substring(0, cut).strip());
            value = arg.substring(cut + 1).strip();
        }
        row = verb.equals("set") ? row : sodiumRow(screen, arg);
        if (row == null) {
            System.out.println("no single option called \"" + arg + "\" on this screen");
            return;
        }
        Option<?> option = row.option();
        String name = option.name().getString();
        if (verb.equals("tooltip")) {
            System.out.println("tooltip of " + name + ":\n  " + option.tooltip().getString().replace("\n", "\n  "));
            return;
        } else if (!row.enabled()) {
            System.out.println(name + " is greyed out");
            return;
        }
        OptionListWidget list = screen.list();
        list.setScrollAmount(list.getScrollAmount() + row.getY() - list.getY());
        double x = row.getX() + row.getWidth() / 2.0, y = row.getY() + row.getHeight() / 2.0;
        String start = option.formatValue().getString();
        boolean done;
        if (verb.equals("click")) {
            done = screen.mouseClicked(new MouseButtonEvent(x, y, 1), false);
        } else if (option instanceof Option.IntegerOption slider) {
            int wanted = value.matches("\\d+%?") ? Integer.parseInt(value.replace("%", "")) : Integer.MIN_VALUE;
            done = wanted >= slider.min() && wanted <= slider.max()
                    && screen.mouseClicked(new MouseButtonEvent(row.xFor(slider, wanted), y, 1), false);
        } else {
            // a switch or a choice moves on by one a click, so clicking round finds the value or comes back
            done = start.equalsIgnoreCase(value);
            for (int clicks = 0; !done && (clicks == 0 || !option.formatValue().getString().equals(start)); clicks++) {
                screen.mouseClicked(new MouseButtonEvent(x, y, 1), false);
                done = option.formatValue().getString().equalsIgnoreCase(value);
            }
        }
        if (done) {
            print();
        } else {
            System.out.println(name + " cannot be set to \"" + value + "\"");
        }
    }

    /** The Sodium option row called label, else the only one whose name starts with it, ignoring case. */
    private static OptionListWidget.@Nullable OptionWidget sodiumRow(SodiumOptionsScreen screen, String label) {
        List<OptionListWidget.OptionWidget> rows = screen.list().children().stream().filter(OptionListWidget.OptionWidget.class::isInstance)
                .map(OptionListWidget.OptionWidget.class::cast).filter(row -> row.option().name().getString().toLowerCase(Locale.ROOT)
                        .startsWith(label.toLowerCase(Locale.ROOT))).toList();
        return rows.stream().filter(row -> row.option().name().getString().equalsIgnoreCase(label)).findFirst()
                .orElse(rows.size() == 1 && !label.isEmpty() ? rows.getFirst() : null);
    }

    private static boolean usable(AbstractWidget widget) {
        if (!widget.active) {
            System.out.println(widget.getLabel().getString() + " is greyed out");
        }
        return widget.active;
    }

    private @Nullable AbstractWidget find(String label) {
        AbstractWidget widget = match(label);
        if (widget == null) {
            System.out.println("no single widget called \"" + label + "\" on this screen");
        }
        return widget;
    }

    /** The widget whose label or shown text is label, else the only one starting with it, ignoring case. */
    private @Nullable AbstractWidget match(String label) {
        String wanted = label.toLowerCase(Locale.ROOT);
        List<AbstractWidget> starting = new ArrayList<>();
        for (AbstractWidget widget : widgets()) {
            String name = widget.getLabel().getString().toLowerCase(Locale.ROOT);
            String shown = widget.getMessage().getString().toLowerCase(Locale.ROOT);
            if (name.equals(wanted) || shown.equals(wanted)) {
                return widget;
            }
            if (!wanted.isEmpty() && (name.startsWith(wanted) || shown.startsWith(wanted))) {
                starting.add(widget);
            }
        }
        return starting.size() == 1 ? starting.getFirst() : null;
    }

    /** The open screen's widgets, laid out as a frame lays them out: its list rows first. */
    private List<AbstractWidget> widgets() {
        List<AbstractWidget> widgets = new ArrayList<>();
        Screen screen = minecraft.gui.screen();
        if (screen == null) {
            return widgets;
        }
        screen.extractRenderState(new GuiGraphicsExtractor(), -1, -1, 0F);
        if (screen instanceof OptionsSubScreen options) {
            for (OptionsList.AbstractEntry entry : options.optionsList().children()) {
                for (GuiEventListener child : entry.children()) {
                    if (child instanceof AbstractWidget widget) {
                        widgets.add(widget);
                    }
                }
            }
        }
        widgets.addAll(screen.widgets());
        return widgets;
    }

    private void print() {
        Screen screen = minecraft.gui.screen();
        if (screen == null) {
            System.out.println("== no screen ==");
            return;
        }
        System.out.println("== " + screen.getTitle().getString() + " ==");
        List<AbstractWidget> widgets = widgets();
        if (screen instanceof SodiumOptionsScreen sodium) {
            for (GuiEventListener child : sodium.list().children()) {
                if (child instanceof OptionListWidget.HeaderWidget header) {
                    System.out.println("  -- " + header.text().getString() + " --");
                } else if (child instanceof OptionListWidget.OptionWidget row) {
                    System.out.println("  [" + row.option().name().getString() + ": " + row.option().formatValue().getString() + "]"
                            + (row.enabled() ? "" : " (greyed out)"));
                }
            }
        }
        if (screen instanceof OptionsSubScreen options) {
            for (OptionsList.AbstractEntry entry : options.optionsList().children()) {
                if (entry instanceof OptionsList.HeaderEntry header) {
                    System.out.println("  -- " + header.title.getString() + " --");
                } else if (entry.children().isEmpty()) {
                    GuiGraphicsExtractor drawn = new GuiGraphicsExtractor();
                    entry.extractContent(drawn, -1, -1, false, 0F);
                    List<String> text = drawn.elements().stream().map(GuiGraphicsExtractor.Element::text)
                            .filter(t -> t != null && !t.isEmpty()).toList();
                    System.out.println("  " + String.join(" ", text));
                }
                for (GuiEventListener child : entry.children()) {
                    if (child instanceof AbstractWidget widget) {
                        System.out.println("  " + line(widget));
                        widgets.remove(widget);
                    }
                }
            }
        }
        widgets.forEach(widget -> System.out.println("  " + line(widget)));
    }

    private static String line(AbstractWidget widget) {
        return "[" + widget.getMessage().getString() + "]" + (widget.active ? "" : " (greyed out)");
    }
}
