// Stand-in for Minecraft's launch configuration (net.minecraft.client.main.GameConfig), for building and running Pure Metal here.
package net.minecraft.client.main;

import java.io.File;

import net.minecraft.client.PreferredGraphicsApi;

import org.jspecify.annotations.Nullable;

public class GameConfig {
    public final DisplayData display;
    public final FolderData location;
    public final GameData game;

    public GameConfig(DisplayData display, FolderData location, GameData game) {
        this.display = display;
        this.location = location;
        this.game = game;
    }

    public static class DisplayData {
        public final int width;
        public final int height;

        public DisplayData(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public static class FolderData {
        public final File gameDirectory;

        public FolderData(File gameDirectory) {
            this.gameDirectory = gameDirectory;
        }
    }

    public static class GameData {
        /** A graphics API named on the command line; it overrides the setting for this run. */
        public final @Nullable PreferredGraphicsApi forcedGraphicsApi;

        public GameData(@Nullable PreferredGraphicsApi forcedGraphicsApi) {
            this.forcedGraphicsApi = forcedGraphicsApi;
        }
    }
}
