package io.github.velridex.puremetal;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 1: Metal is offered first when supported, with a logged reason when not. */
class BackendChoiceTest {
    /**
     * JUnit gives each test its own fresh game directory.
     */
    @TempDir
    Path dir;

    /**
     * Being off means the reason sentence is logged and the Metal backend line is absent; the
     * whole log is the failure message so the client's output shows on failure.
     */
    private static void assertOff(StandInClient.Run run, String reason) {
        assertTrue(run.log().contains("Pure Metal is off because " + reason), run.log());
        assertFalse(run.log().contains("Using graphics backend Metal"), run.log());
    }

    @Test
    void metalIsTriedFirstOnAnAppleSiliconMac() throws Exception {
        var run = StandInClient.start(dir, "--frames", "1");
        assertTrue(run.log().contains("Applied mixin puremetal.mixins.json:PreferredGraphicsApiMixin"), run.log());
        assertTrue(run.log().contains("[Metal, OpenGL]"), run.log());
        assertTrue(run.log().contains("Using graphics backend Metal"), run.log());
    }

    @Test
    void thisMachineIsNoMac() throws Exception {
        var run = StandInClient.start(dir, "--host", "--frames", "1");
        assertOff(run, "this isn't macOS; using Minecraft's own renderer");
        assertTrue(run.log().contains("the stand-in client has no OpenGL renderer"), run.log());
    }

    @Test
    void theDisablePropertyComesFirst() throws Exception {
        // The disable property is combined with --host and its reason is the one expected, which
        // shows that it is checked before the platform.
        assertOff(StandInClient.start(dir, "--host", "-Dpuremetal.disable=true", "--frames", "1"),
                "it was turned off with -Dpuremetal.disable=true");
    }

    @Test
    void incompatibleModsAreNamed() throws Exception {
        // The incompatibleMods property lists sodium, so the Sodium mod is reported by display
        // name and id.
        assertOff(StandInClient.start(dir, "--mods", "sodium", "-Dpuremetal.incompatibleMods=sodium", "--frames", "1"),
                "Sodium (sodium) is installed and draws with OpenGL directly");
        // A separate subdirectory is used because dir already holds the first run's game files.
        assertOff(StandInClient.start(dir.resolve("dh"), "--mods", "distanthorizons", "--frames", "1"),
                "Distant Horizons is installed but Pure Metal's support for it is off or can't be used");
    }

    @Test
    void anOlderGpuIsRefused() throws Exception {
        assertOff(StandInClient.start(dir, "--gpuName", "Stand-in Apple A13", "--frames", "1"),
                "the GPU (Stand-in Apple A13) isn't Apple7 (M1) or newer");
    }
}
