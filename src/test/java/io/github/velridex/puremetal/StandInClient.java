package io.github.velridex.puremetal;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the stand-in client with the mod through the README's command (./run-client), so the
 * launcher applies the mixins as in the game. Each start is its own JVM.
 */
final class StandInClient {
    record Run(int exit, String log, Path gameDir) {
        Path file(String name) {
            return gameDir.resolve(name);
        }
    }

    private StandInClient() {
    }

    /** Arguments starting with -D go to the JVM, the rest to the launcher and the game. */
    static Run withConsole(Path gameDir, String console, String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of("./run-client", "--gameDir", gameDir.toString()));
        command.addAll(List.of(args));
        Path log = Files.createTempFile("puremetal-run", ".log");
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(log.toFile()).start();
        try (OutputStream in = process.getOutputStream()) {
            in.write(console.getBytes(StandardCharsets.UTF_8));
        }
        if (!process.waitFor(180, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError("the client did not stop:\n" + Files.readString(log));
        }
        String text = Files.readString(log);
        Files.delete(log);
        return new Run(process.exitValue(), text, gameDir);
    }

    static Run start(Path gameDir, String... args) throws IOException, InterruptedException {
        return withConsole(gameDir, "", args);
    }
}
