// Stand-in for Minecraft's client entry point (net.minecraft.client.main.Main), for building and running Pure Metal here.
package net.minecraft.client.main;

import com.mojang.logging.LogUtils;

import java.io.File;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.PreferredGraphicsApi;

import org.jspecify.annotations.Nullable;
import org.lwjgl.system.Platform;
import org.slf4j.Logger;

/**
 * Starts the client. Options: --gameDir DIR (default "run"), --frames N (default 3), --width W and
 * --height H (default 854x480), --graphicsBackend API (default|opengl: overrides the setting for this
 * run), --macos VERSION (default 26.0) and --host. By default the client plays an Apple-silicon Mac
 * running that macOS version; --host runs it as this machine instead.
 */
public final class Main {
    private static final Logger LOGGER = LogUtils.getLogger();

    private Main() {
    }

    public static void main(String[] args) {
        File gameDir = new File("run");
        int frames = 3;
        int width = 854;
        int height = 480;
        String macos = "26.0";
        boolean host = false;
        @Nullable PreferredGraphicsApi forced = null;
        try {
            for (int i = 0; i < args.length; i++) {
                String arg = args[i];
                switch (arg) {
                    case "--host" -> host = true;
                    case "--gameDir" -> gameDir = new File(value(args, ++i, arg));
                    case "--frames" -> frames = count(value(args, ++i, arg), arg, 0);
                    case "--width" -> width = count(value(args, ++i, arg), arg, 1);
                    case "--height" -> height = count(value(args, ++i, arg), arg, 1);
                    case "--macos" -> macos = value(args, ++i, arg);
                    case "--graphicsBackend" -> forced = api(value(args, ++i, arg));
                    default -> LOGGER.warn("Ignoring unknown argument {}", arg);
                }
            }
        } catch (IllegalArgumentException e) {
            LOGGER.error("Bad command line: {}", e.getMessage());
            return;
        }

        if (host) {
            LOGGER.info("Running as this machine: {} {} on {}", System.getProperty("os.name"),
                    System.getProperty("os.version"), System.getProperty("os.arch"));
        } else {
            // LWJGL fixes the platform and architecture it loads natives for on first use; ask it
            // first so it keeps this machine's natives, then let everything else see a Mac.
            Platform.get();
            Platform.getArchitecture();
            System.setProperty("os.name", "Mac OS X");
            System.setProperty("os.arch", "aarch64");
            System.setProperty("os.version", macos);
            LOGGER.info("Playing an Apple-silicon Mac: macOS {} on aarch64 (--host runs as this machine)", macos);
        }

        File dir = gameDir.getAbsoluteFile();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            LOGGER.error("Cannot create the game directory {}", dir);
            return;
        }
        LOGGER.info("Game directory {}", dir);
        GameConfig config = new GameConfig(new GameConfig.DisplayData(width, height), new GameConfig.FolderData(dir),
                new GameConfig.GameData(forced));

        Minecraft minecraft;
        try {
            minecraft = new Minecraft(config);
        } catch (Minecraft.StartupException e) {
            LOGGER.error("The client cannot start: {}; it exits", e.getMessage());
            return;
        }
        minecraft.run(frames);
    }

    private static String value(String[] args, int i, String option) {
        if (i >= args.length) {
            throw new IllegalArgumentException(option + " needs a value");
        }
        return args[i];
    }

    private static int count(String text, String option, int min) {
        try {
            int n = Integer.parseInt(text);
            if (n >= min) {
                return n;
            }
        } catch (NumberFormatException ignored) {
            // reported below
        }
        throw new IllegalArgumentException(option + " needs a whole number of at least " + min + ", not " + text);
    }

    private static PreferredGraphicsApi api(String name) {
        for (PreferredGraphicsApi api : PreferredGraphicsApi.values()) {
            if (api.name().equalsIgnoreCase(name)) {
                return api;
            }
        }
        throw new IllegalArgumentException("--graphicsBackend takes one of "
                + java.util.Arrays.stream(PreferredGraphicsApi.values()).map(a -> a.name().toLowerCase(Locale.ROOT)).toList()
                + ", not " + name);
    }
}
