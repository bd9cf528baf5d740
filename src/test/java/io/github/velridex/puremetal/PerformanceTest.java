package io.github.velridex.puremetal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 12 to 16: frame pacing, the generation FPS cap, palette scratch buffers, callback caches, the Sodium arena trim. */
class PerformanceTest {
    /**
     * The client's closing summary line; two runs of the same world drew the same thing when these
     * lines are equal.
     */
    private static final Pattern DRAWN = Pattern.compile("Stopping after \\d+ frames; the last drew .*");

    @TempDir
    Path dir;

    /**
     * Creates dir/name/config, writes options.txt next to config and puremetal.properties inside
     * it, and returns the game directory dir/name.
     */
    private Path game(String name, String options, String settings) throws Exception {
        Path game = Files.createDirectories(dir.resolve(name).resolve("config"));
        Files.writeString(game.resolveSibling("options.txt"), options);
        Files.writeString(game.resolve("puremetal.properties"), settings);
        return game.getParent();
    }

    /**
     * Fails the test if the summary line is missing, otherwise returns the full matched text for
     * comparison.
     */
    private static String drawn(StandInClient.Run run) {
        Matcher m = DRAWN.matcher(run.log());
        assertTrue(m.find(), run.log());
        return m.group();
    }

    @Test
    void smoothPacingReachesThePresents() throws Exception {
        var run = StandInClient.start(game("paced", "enableVsync:true\n", "smoothFramePacing=true\n"),
                "--frames", "130", "-Dpuremetal.debug=true");
        assertTrue(run.log().contains("paced=true"), run.log());
    }

    @Test
    void generationCapHoldsTheFrameRateUntilTheWorldIsLoaded() throws Exception {
        String options = "maxFps:260\nrenderDistance:8\n";
        var capped = StandInClient.start(game("capped", options, "generationFpsCap=true\n"), "--frames", "200");
        // With maxFps 260 the cap holds the limit at 120 from the first frame.
        assertTrue(capped.log().contains("Frame rate limit 120 fps from frame 1"), capped.log());
        // [1-9]\d+ requires the cap to be lifted at frame 10 or later, e.g. frame 9 fails and
        // frame 57 matches, so the cap held for a while.
        assertTrue(capped.log().matches("(?s).*Frame rate limit unlimited from frame [1-9]\\d+ .*"), capped.log());

        var free = StandInClient.start(game("free", options, "generationFpsCap=false\n"), "--frames", "50");
        assertTrue(free.log().contains("Frame rate limit unlimited from frame 1"), free.log());
        // With the cap off the limit is unlimited from frame 1, and no capped line appears at all.
        assertFalse(free.log().contains("fps from frame"), free.log());
    }

    @Test
    void paletteScratchMeshesTheSameWorld() throws Exception {
        // Vsync off and a high limit keep frames from being held back during the 300 frames.
        String options = "enableVsync:false\nmaxFps:260\nrenderDistance:8\n";
        var scratch = StandInClient.start(game("scratch", options, ""), "--frames", "300");
        // The palette mixin must have been applied, so the scratch run really used it.
        assertTrue(scratch.log().contains("Applied mixin puremetal.mixins.json:perf.PalettedContainerMixin"), scratch.log());
        var plain = StandInClient.start(game("plain", options, ""), "--frames", "300", "-Dpuremetal.disablePaletteScratch=true");
        // The run with the scratch buffers turned off must draw the same last frame.
        assertEquals(drawn(plain), drawn(scratch));
    }

    @Test
    void callbackCachesMeshTheSameWorld() throws Exception {
        String options = "enableVsync:false\nmaxFps:260\nrenderDistance:8\n";
        var cached = StandInClient.start(game("cached", options, ""), "--mods", "sodium,fabric-rendering-fluids-v1", "--frames", "400");
        assertTrue(cached.log().contains("fluid scope carrier cache enabled"), cached.log());
        assertTrue(cached.log().contains("Sodium block callback cache enabled"), cached.log());
        // Both caches are turned off by their own properties; the same game name is reused under a
        // new dir, so it does not clash with other tests.
        var plain = StandInClient.start(game("plain", options, ""), "--mods", "sodium,fabric-rendering-fluids-v1", "--frames", "400",
                "-Dpuremetal.disableFluidCallbacks=true", "-Dpuremetal.disableSodiumBlockCallbacks=true");
        assertFalse(plain.log().contains("cache enabled"), plain.log());
        // The runs with and without the caches must end on the same drawn line.
        assertEquals(drawn(plain), drawn(cached));
    }

    @Test
    void idleSodiumArenaBuffersCloseAfterTenSeconds() throws Exception {
        // Loading leaves regions' outgrown buffers in the pool; then 120 frames at 10 fps idle it
        // for 12 s, far short of the stand-in's own 600-frame expiry.
        var run = StandInClient.withConsole(game("arena", "enableVsync:false\nmaxFps:260\nrenderDistance:4\n", ""),
                "f3\nf3\nopen video\nset Max Framerate 10\nback\nframes 120\nf3\nquit\n", "--mods", "sodium", "--frames", "200");
        // The first match is read from the first F3 view after loading, the second from the F3
        // view after the idle frames.
        Matcher pool = Pattern.compile("Sodium arena pool: (\\d+) free buffers").matcher(run.log());
        assertTrue(pool.find() && Integer.parseInt(pool.group(1)) > 0, run.log());
        // After the idle frames the pool must be empty.
        assertTrue(pool.find() && pool.group(1).equals("0"), run.log());
    }
}
