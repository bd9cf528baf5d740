/*
 * Starts one long benchmark for the whole class in @BeforeAll and counts its JFR events by type
 * name, and each test checks a different part of that shared run. The run enables profiling,
 * terrain diagnostics, a screenshot and the frame trace together, all through -D properties. Only
 * the terrain test starts a second benchmark, with Sodium, to check that diagnostics appear on
 * that path too. The benchmark test also starts the client again in the same directory to confirm
 * the saved options still lead to Metal.
 */
package io.github.velridex.puremetal;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Collectors;

import jdk.jfr.consumer.RecordingFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 17 to 20: one benchmark run with its options, JFR profiling, terrain diagnostics and the frame trace. */
class BenchTest {
    /**
     * A fancy preset at render distance 8 lets the test see the benchmark switch to fast and then
     * restore both values in options.txt.
     */
    private static final String OPTIONS = "graphicsPreset:fancy\nrenderDistance:8\n";

    @TempDir
    static Path dir;
    private static StandInClient.Run run;
    private static Map<String, Long> events;

    /**
     * Maps each event type name to its count, e.g. {"puremetal.Frame": n, ...}; missing types are
     * absent rather than zero.
     */
    private static Map<String, Long> events(Path recording) throws Exception {
        return RecordingFile.readAllEvents(recording).stream()
                .collect(Collectors.groupingBy(e -> e.getEventType().getName(), Collectors.counting()));
    }

    /**
     * The options file is written before the client starts so that the benchmark begins from the
     * fancy preset.
     */
    private static StandInClient.Run bench(Path game, String... mods) throws Exception {
        Files.createDirectories(game);
        Files.writeString(game.resolve("options.txt"), OPTIONS);
        // The mods are joined with commas; with no mods the launcher gets an empty --mods value.
        return StandInClient.start(game, "--mods", String.join(",", mods), "--frames", "100000",
                "-XX:StartFlightRecording=filename=" + game.resolve("run.jfr"), "-Dpuremetal.profile=true",
                "-Dpuremetal.bench=4", "-Dpuremetal.benchWarmup=1", "-Dpuremetal.benchGraphics=fast",
                "-Dpuremetal.benchShot=shot", "-Dpuremetal.terrainDiagnostics=true",
                "-Dpuremetal.frameTrace=true", "-Dpuremetal.frameTraceOutput=" + game.resolve("trace.csv"));
    }

    @BeforeAll
    static void runBench() throws Exception {
        run = bench(dir.resolve("vanilla"));
        events = events(run.file("run.jfr"));
    }

    @Test
    void benchmarkReportsRestoresAndStops() throws Exception {
        // (?s) lets .* span lines, so the BENCH summary can appear anywhere in the log.
        assertTrue(run.log().matches("(?s).*BENCH backend=Metal res=854x480 frames=\\d+ avgFps=[\\d.]+ medianMs=.*"), run.log());
        assertTrue(run.log().contains("BENCH graphics preset FANCY -> FAST"), run.log());
        assertTrue(run.log().contains("BENCH graphics preset and 17 options restored to FANCY"), run.log());
        assertTrue(Files.size(run.file("screenshots/shot.png")) > 0);
        String saved = Files.readString(run.file("options.txt"));
        assertTrue(saved.contains("graphicsPreset:fancy") && saved.contains("renderDistance:8"), saved);
        assertTrue(run.log().contains("Stopping after"), run.log());
        // A short second run in the same game directory checks that the restored options still
        // start Metal.
        String next = StandInClient.start(run.gameDir(), "--frames", "2").log();
        assertTrue(next.contains("Using graphics backend Metal"), next);
    }

    @Test
    void profilingRecordsFramesSubmitsAndPresents() {
        for (String type : new String[] {"puremetal.Frame", "puremetal.Submission", "puremetal.Presentation",
                "puremetal.SurfaceConfiguration"}) {
            // getOrDefault treats a type with no events as zero, so every one of the four must
            // occur at least once.
            assertTrue(events.getOrDefault(type, 0L) > 0, type + " in " + events);
        }
    }

    @Test
    void terrainDiagnosticsOnBothPaths() throws Exception {
        assertTrue(events.getOrDefault("puremetal.TerrainDraw", 0L) > 0, events.toString());
        assertTrue(events.getOrDefault("puremetal.TerrainFrame", 0L) > 0, events.toString());
        // The Sodium benchmark uses its own subdirectory and recording.
        var sodium = events(bench(dir.resolve("sodium"), "sodium").file("run.jfr"));
        assertTrue(sodium.getOrDefault("puremetal.TerrainDraw", 0L) > 0, sodium.toString());
        assertTrue(sodium.getOrDefault("puremetal.TerrainFrame", 0L) > 0, sodium.toString());
    }

    @Test
    void frameTraceIsWrittenAtTheReport() throws Exception {
        assertTrue(run.log().contains("FRAMETRACE raw events saved to"), run.log());
        // More than 100 lines shows that the trace holds per-frame events and not just a header.
        assertTrue(Files.readAllLines(run.file("trace.csv")).size() > 100);
    }
}
