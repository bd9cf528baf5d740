package io.github.velridex.puremetal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 7: render scale with each upscaler, changed while frames run, and auto scale. */
class RenderScaleTest {
    @TempDir
    Path dir;

    @Test
    void eachUpscalerRunsAtTheSetScale() throws Exception {
        // After each change the frames command lets the setting take effect before the F3 line is
        // logged; capture=6 saves a frame from this scripted run.
        var run = StandInClient.withConsole(dir, """
                open video
                click Pure Metal Settings
                set Render Scale 70
                frames 2
                f3
                set Upscaler MetalFX Spatial
                frames 2
                f3
                f3
                set Upscaler MetalFX Temporal
                frames 3
                f3
                f3
                """, "--frames", "1", "-Dpuremetal.capture=6", "-Dpuremetal.debug=true");
        // Each upscaler must appear at 70%, in the F3 line form backend, GPU and then the scaling
        // path.
        for (String path : new String[] {"Bilinear 70%", "Spatial 70%", "Temporal 70%"}) {
            assertTrue(run.log().contains("Pure Metal: Metal 3 | Stand-in Apple M1 | " + path), run.log());
        }
        var capture = ImageIO.read(run.file("puremetal-capture.png").toFile());
        // The world is rendered at 70% but the capture is at the 854 by 480 window size.
        assertEquals(854, capture.getWidth(), "the world is upscaled into the window");
        assertEquals(480, capture.getHeight());
    }

    @Test
    void autoScaleStepsDownOnASlowGpuAndBackUpWhenTheWindowShrinks() throws Exception {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("options.txt"), "renderDistance:4\n");
        Files.writeString(dir.resolve("config/puremetal.properties"), "renderScaleAuto=true\n");
        var run = StandInClient.withConsole(dir, "frames 300\nf3\nf3\nresize 320 180\nframes 300\nf3\n",
                "--frames", "100", "--gpuCost", "5");
        var lines = Pattern.compile("Stand-in Apple M1 \\| (.*)").matcher(run.log());
        assertTrue(lines.find(), run.log());
        // Any path name followed by one of the stepped scales 85, 70 or 60 percent passes.
        assertTrue(lines.group(1).matches("\\w+ Auto (85|70|60)%"), lines.group());
        assertTrue(lines.find(), run.log());
        // After the window is resized to 320 by 180 and 300 more frames run, auto scale is back at
        // native 100%.
        assertEquals("Native Auto 100%", lines.group(1));
    }
}
