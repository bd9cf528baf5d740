// Stand-in for the player's mouse and keyboard: a text console of the stand-in client, for running Pure Metal here.
package net.minecraft.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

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

/**
 * Frames and console: the client first renders its --frames N frames. Then, if standard input
 * already holds input (a pipe or a file; a terminal or an empty input counts as none, so the
 * client never waits), it reads one command a line and runs it between frames: a command renders
 * no frame by itself, {@code frames n} renders n more. EOF or {@code quit} ends the console, and the
 * client stops. Each command is echoed as "> command" on standard output (the log goes to standard
 * error), followed by its result:
 *   open video          open the video settings (over the open screen)
 *   click LABEL         left-click the widget at its centre
 *   set LABEL VALUE     a slider to a number, a cycling button to the value shown as (or named) VALUE
 *   tooltip LABEL       print the widget's tooltip, one line each
 *   back                close the open screen (as Esc or Done)
 *   f3                  show or hide the F3 screen, printing its lines when shown
 *   frames N            render N more frames
 *   quit                stop
 * LABEL is a widget's caption or shown text, ignoring case; a unique start of one will do. After
 * open, click, set and back the open screen is printed: "== title ==", then one line per row:
 * headers as "-- header --", text as drawn, widgets as "[label: value]" with " (greyed out)" when
 * inactive.
 */
public final class Console {
    private final Minecraft minecraft;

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
        switch (verb) {
            case "open" -> {
                if (!arg.equalsIgnoreCase("video")) {
                    System.out.println("cannot open \"" + arg + "\"; open video");
                    return;
                }
                minecraft.gui.setScreen(new VideoSettingsScreen(minecraft.gui.screen(), minecraft.options));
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
            case "quit" -> minecraft.stop();
            default -> System.out.println("unknown command \"" + verb + "\"; commands: open video, click LABEL, "
                    + "set LABEL VALUE, tooltip LABEL, back, f3, frames N, quit");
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
