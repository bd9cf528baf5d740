/*
 * Runs StandInClient twice for each mod setting, once as started and once with a console script
 * that turns Terrain LOD off, and compares the vertices drawn in each run's last frame, as read
 * from the stop line in its log.
 */
package io.github.velridex.puremetal;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.io.TempDir;

/** Job 11: distant sections are meshed coarse on both paths, and the setting turns it off. */
class TerrainLodTest {
    private static final Pattern VERTICES = Pattern.compile("Stopping after \\d+ frames; the last drew \\d+ terrain draws, (\\d+) vertices");

    @TempDir
    Path dir;

    private long vertices(StandInClient.Run run) {
        Matcher m = VERTICES.matcher(run.log());
        assertTrue(m.find(), run.log());
        return Long.parseLong(m.group(1));
    }

    @ParameterizedTest
    @ValueSource(strings = {"", "sodium"})
    void coarseUntilTheSettingTurnsItOff(String mods) throws Exception {
        Files.writeString(dir.resolve("options.txt"), "enableVsync:false\nmaxFps:260\n");
        var coarse = StandInClient.start(dir, "--mods", mods, "--frames", "600");

        var off = StandInClient.withConsole(dir, "open video\nclick Pure Metal Settings\nclick Terrain LOD\nframes 1200\n",
                "--mods", mods, "--frames", "600");
        assertTrue(off.log().contains("[Terrain LOD: OFF]"), off.log());
        // Full detail must draw over a quarter more vertices: with 1000 coarse vertices, 1000 * 5
        // / 4 is 1250, so the run with LOD off must report 1251 or more.
        assertTrue(vertices(off) > vertices(coarse) * 5 / 4, "full detail draws more vertices than coarse");
    }
}
