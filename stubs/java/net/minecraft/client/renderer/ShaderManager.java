// Stand-in for Minecraft's shader manager (net.minecraft.client.renderer.ShaderManager), for building and running Pure Metal here.
package net.minecraft.client.renderer;

import com.mojang.logging.LogUtils;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.ShaderSource;
import com.mojang.renderpearl.api.pipeline.ShaderType;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * GLSL of shaders ({@code assets/<ns>/shaders/<path>.vsh|.fsh}) and includes ({@code shaders/include/<path>}):
 * from the resource packs in the game directory's {@code resourcepacks/} folder (folders, in name order, the first
 * that has the file wins), then from the game's own resources. Compiles the game's pipelines with them.
 */
public class ShaderManager implements ShaderSource, AutoCloseable {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final List<Path> packs;
    private final Map<Identifier, Optional<CachedIncludeSource>> includes = new HashMap<>();

    public ShaderManager(Path gameDirectory) {
        Path dir = gameDirectory.resolve("resourcepacks");
        try (Stream<Path> entries = Files.isDirectory(dir) ? Files.list(dir) : Stream.empty()) {
            packs = entries.filter(Files::isDirectory).sorted().toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        packs.forEach(pack -> LOGGER.info("Resource pack {}", pack.getFileName()));
    }

    /** Compiles every pipeline; one that fails is logged (its draws are then skipped) and the others go on. */
    public void compilePipelines(GpuDevice device, List<RenderPipeline> pipelines) {
        for (RenderPipeline pipeline : pipelines) {
            boolean valid = device.compilePipeline(pipeline, this).isValid();
            if (valid) {
                LOGGER.info("Compiled pipeline {}", pipeline);
            } else {
                LOGGER.error("Pipeline {} did not compile; what it draws is left out", pipeline);
            }
        }
    }

    @Override
    public @Nullable String getShader(Identifier id, ShaderType type) {
        return read(id.getNamespace(), "shaders/" + id.getPath() + (type == ShaderType.VERTEX ? ".vsh" : ".fsh"));
    }

    @Override
    public synchronized @Nullable CachedIncludeSource getInclude(Identifier id) {
        return includes.computeIfAbsent(id, key -> Optional.ofNullable(read(key.getNamespace(), "shaders/include/" + key.getPath()))
                .map(text -> new CachedIncludeSource(key.toString(), text))).orElse(null);
    }

    private @Nullable String read(String namespace, String path) {
        String resource = "assets/" + namespace + "/" + path;
        try {
            for (Path pack : packs) {
                Path file = pack.resolve(resource);
                if (Files.isRegularFile(file)) {
                    return Files.readString(file);
                }
            }
            try (InputStream in = ShaderManager.class.getResourceAsStream("/" + resource)) {
                return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            LOGGER.error("Couldn't read {}: {}", resource, e.toString());
            return null;
        }
    }

    @Override
    public synchronized void close() {
        includes.values().forEach(include -> include.ifPresent(CachedIncludeSource::close));
        includes.clear();
    }
}
