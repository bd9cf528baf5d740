package io.github.velridex.puremetal;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 2: the startup guard around Minecraft's own crash guard. */
class StartupGuardTest {
    @TempDir
    Path dir;

    @Test
    void defaultIsRestoredAfterAnUncleanStartWithoutMetal() throws Exception {
        // On this machine Metal is refused and the stand-in has no OpenGL renderer, so the start
        // does not finish: it leaves startedCleanly:false and a marker of Default without Metal.
        StandInClient.start(dir, "--host", "--frames", "1");
        Path marker = dir.resolve("config/puremetal-startup.properties");
        assertTrue(Files.readString(marker).contains("metal=false"));
        assertTrue(Files.readString(dir.resolve("options.txt")).contains("startedCleanly:false"));

        var run = StandInClient.start(dir, "--frames", "1");
        assertTrue(run.log().contains("Default is restored"), run.log());
        assertTrue(run.log().contains("Using graphics backend Metal"), run.log());
        assertFalse(Files.exists(marker), "a finished start removes its marker");
        assertTrue(Files.readString(dir.resolve("options.txt")).contains("startedCleanly:true"));
    }

    @Test
    void openGlIsKeptAfterAStartThatDiedInMetal() throws Exception {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/puremetal-startup.properties"),
                "version=2\nid=earlier\npid=999999999\nsetting=DEFAULT\nmetal=true\n");
        Files.writeString(dir.resolve("options.txt"), "startedCleanly:false\npreferredGraphicsBackend:default\n");
        var run = StandInClient.start(dir, "--frames", "1");
        assertTrue(run.log().contains("The last start with Pure Metal did not finish, so Graphics API was left on"), run.log());
        assertFalse(run.log().contains("Using graphics backend Metal"), run.log());
    }
}
