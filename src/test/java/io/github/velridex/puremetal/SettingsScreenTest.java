package io.github.velridex.puremetal;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 8, 22 and 23: the settings screen from Video Settings, the F3 line, Metal 4. */
class SettingsScreenTest {
    /**
     * Console script that goes from Video Settings to the Pure Metal screen; tests add their own
     * clicks after it.
     */
    private static final String OPEN = "open video\nclick Pure Metal Settings\n";

    @TempDir
    Path dir;

    private static void assertHas(StandInClient.Run run, String... texts) {
        for (String text : texts) {
            // The message is a supplier, so the full log is built only when a check fails.
            assertTrue(run.log().contains(text), () -> "missing \"" + text + "\" in\n" + run.log());
        }
    }

    @Test
    void settingsAreSavedAndReadBack() throws Exception {
        var run = StandInClient.withConsole(dir, OPEN + "set Render Scale 70\nclick Auto Render Scale\nclick Upscaler\n",
                "--frames", "1");
        // These rows show the defaults as the screen first opens, before the scripted changes.
        assertHas(run, "-- Pure Metal --", "[Render Scale: Native]", "[Terrain LOD: ON]", "[Smooth Frame Pacing: OFF]");
        String saved = Files.readString(dir.resolve("config/puremetal.properties"));
        assertTrue(saved.contains("renderScale=70") && saved.contains("renderScaleAuto=true")
                && saved.contains("upscaler=METALFX"), saved);

        // A new run in the same directory shows the saved scale as greyed out now that auto scale
        // is on, and the upscaler as MetalFX Spatial.
        assertHas(StandInClient.withConsole(dir, OPEN, "--frames", "1"),
                "[Render Scale: 70%] (greyed out)", "[Auto Render Scale: ON]", "[Upscaler: MetalFX Spatial]");
    }

    @Test
    void f3ShowsTheBackendAndTheScale() throws Exception {
        assertHas(StandInClient.withConsole(dir, "f3\n", "--frames", "1"),
                "Pure Metal: Metal 3 | Stand-in Apple M1 | Native 100%");
    }

    @Test
    void metal4IsLockedBelowMacOs26AndOptIn() throws Exception {
        // On macOS 15.0 the Metal 4 row is greyed out and stays off when clicked.
        assertHas(StandInClient.withConsole(dir, OPEN + "click Metal 4\n", "--macos", "15.0", "--frames", "1"),
                "[Metal 4 (Experimental): OFF] (greyed out)", "Metal 4 (Experimental) is greyed out");
        assertHas(StandInClient.withConsole(dir, OPEN + "click Metal 4\n", "--frames", "1"),
                "[Metal 4 (Experimental): ON]", "shader compiler: Metal 4 (set by Video Settings)");
        // The property takes effect in its own directory, where no saved setting exists, and the
        // log names the property as the source.
        assertHas(StandInClient.start(dir.resolve("session"), "-Dpuremetal.metal4=true", "--frames", "1"),
                "command encoding: Metal 4 (set by -Dpuremetal.metal4)");
    }
}
