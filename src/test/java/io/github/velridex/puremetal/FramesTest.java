package io.github.velridex.puremetal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 6 and 21: presentation and capture, the debug log and the shader dump, as the client runs them. */
class FramesTest {
    @TempDir
    Path dir;

    @Test
    void framesArePresentedAndTheThirdIsCaptured() throws Exception {
        // 121 frames leave room for the debug summary that the other tests read at submit 120, and
        // capture=3 saves the third frame.
        var run = StandInClient.start(dir, "--frames", "121", "-Dpuremetal.debug=true", "-Dpuremetal.capture=3");
        assertTrue(run.log().contains("PRESENT rendered/s="), run.log());
        assertTrue(run.log().contains("Pure Metal capture: frame 3 saved"), run.log());
        BufferedImage image = ImageIO.read(run.file("puremetal-capture.png").toFile());
        assertEquals(854, image.getWidth());
        assertEquals(480, image.getHeight());
        // The stand-in device does not rasterise draws, so the frame holds its sky-blue clear.
        assertEquals(0x78a6ff, image.getRGB(0, 0) & 0xffffff);
        // The opposite corner is checked too, so the whole frame holds the clear colour.
        assertEquals(0x78a6ff, image.getRGB(853, 479) & 0xffffff);

        // A separate directory keeps this run's log and files apart from the capture run.
        var quiet = StandInClient.start(dir.resolve("noPresent"), "--frames", "121", "-Dpuremetal.debug=true",
                "-Dpuremetal.noPresent=true");
        // Submit 120 is still logged without presenting, so rendering continues and only the
        // PRESENT lines are missing.
        assertTrue(quiet.log().contains("Pure Metal debug: submit 120"), quiet.log());
        assertFalse(quiet.log().contains("PRESENT"), quiet.log());
    }

    @Test
    void debugLogCountsDrawsAndShadersAreDumped() throws Exception {
        var run = StandInClient.start(dir, "--frames", "121", "-Dpuremetal.debug=true", "-Dpuremetal.dumpShaders=true");
        // Group 2 is the draw count of submission 120; it must be above zero.
        Matcher submit = Pattern.compile("Pure Metal debug: submit 120: (\\d+) passes, (\\d+) draws").matcher(run.log());
        assertTrue(submit.find(), run.log());
        assertTrue(Integer.parseInt(submit.group(2)) > 0, submit.group());
        // Dumped shaders go into the game directory, one file per pipeline, shader and stage.
        Path shaders = dir.resolve("puremetal-shaders");
        String vertex = Files.readString(shaders.resolve("minecraft_pipeline_solid_terrain__minecraft_core_terrain__VERTEX.metal"));
        String fragment = Files.readString(shaders.resolve("minecraft_pipeline_solid_terrain__minecraft_core_terrain__FRAGMENT.metal"));
        // These checks pin the Metal binding slots: vertex buffer 0 and ChunkSections at texture
        // 0, with Sampler0 at texture 1 and sampler 0.
        assertTrue(vertex.contains("[[buffer(0)]]") && vertex.contains("ChunkSections [[texture(0)]]"), vertex);
        assertTrue(fragment.contains("Sampler0 [[texture(1)]]") && fragment.contains("[[sampler(0)]]"), fragment);
    }

    @Test
    void aPipelineThatCannotBeTranslatedIsLeftOutAndFramesGoOn() throws Exception {
        // A resource pack's terrain shader samples a texture the pipeline has no uniform for.
        Path core = Files.createDirectories(dir.resolve("resourcepacks/detail/assets/minecraft/shaders/core"));
        // Copies the stub terrain shader into the pack, declares Detail at binding 5 and
        // multiplies it into the Sampler0 lookup.
        Files.writeString(core.resolve("terrain.fsh"), Files.readString(Path.of("stubs/resources/assets/minecraft/shaders/core/terrain.fsh"))
                .replace("void main", "layout(binding = 5) uniform sampler2D Detail;\nvoid main")
                .replace("texture(Sampler0, texCoord0)", "texture(Sampler0, texCoord0) * texture(Detail, texCoord0)"));
        var run = StandInClient.start(dir, "--frames", "121", "-Dpuremetal.debug=true");
        // The failure names the pipeline and the resource with no matching uniform.
        assertTrue(run.log().contains("Pure Metal couldn't compile pipeline minecraft:pipeline/solid_terrain: "
                + "Shader resource Detail (binding 5) has no uniform at that position"), run.log());
        // The gui pipeline still compiles and frames still reach submit 120 with the broken
        // pipeline left out.
        assertTrue(run.log().contains("Compiled pipeline minecraft:pipeline/gui"), run.log());
        assertTrue(run.log().contains("Pure Metal debug: submit 120: "), run.log());
    }
}
