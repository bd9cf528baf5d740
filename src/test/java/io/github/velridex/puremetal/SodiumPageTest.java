/*
 * Checks Pure Metal's page inside Sodium's options and that it saves to puremetal.properties, and
 * that without Sodium only the Video Settings button remains.
 */
package io.github.velridex.puremetal;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 9: Pure Metal's page in Sodium's options, through Sodium's config entry point. */
class SodiumPageTest {
    @TempDir
    Path dir;

    @Test
    void pageIsListedAndSavesItsValues() throws Exception {
        var run = StandInClient.withConsole(dir, "open sodium\nset Render Scale 70\nclick Auto Render Scale\nset Full Detail Range 65\n",
                "--mods", "sodium", "--frames", "1");
        // 70% of the 854 by 480 window gives 597.8 by 336, shown as 598×336.
        for (String row : new String[] {"-- Resolution --", "-- Terrain --", "-- World Loading --", "-- Experimental --",
                "[Render Scale: Native]", "[Render Scale: 70% (598×336)] (greyed out)", "[Full Detail Range: 65%]"}) {
            assertTrue(run.log().contains(row), () -> "missing " + row + " in\n" + run.log());
        }
        String saved = Files.readString(dir.resolve("config/puremetal.properties"));
        assertTrue(saved.contains("renderScale=70") && saved.contains("renderScaleAuto=true")
                && saved.contains("terrainLodRatio=65"), saved);
    }

    @Test
    void withoutSodiumThereIsNoPage() throws Exception {
        // Without the mod the console reports that Sodium is missing, and the Video Settings
        // button is still there.
        var run = StandInClient.withConsole(dir, "open sodium\nopen video\n", "--frames", "1");
        assertTrue(run.log().contains("Sodium is not installed"), run.log());
        assertTrue(run.log().contains("[Pure Metal Settings...]"), run.log());
    }
}
