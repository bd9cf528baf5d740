/*
 * Decides whether a render pipeline uses one of two exact terrain shader setups by checking its
 * defines, its shader identifiers, and SHA-256 digests of the vertex and fragment sources and of
 * every listed include. enter() records the result in a thread-local, read through current(), and
 * close restores the value seen when the scope was built, so scopes nest and must close in reverse
 * order. eligibleShape separately checks that the depth and raster state fit the probe.
 */
package io.github.velridex.puremetal.perf;

import com.mojang.logging.LogUtils;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PolygonMode;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.ShaderSource;
import com.mojang.renderpearl.api.pipeline.ShaderType;

import io.github.velridex.puremetal.lod.LodTextureRepeat;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;

import org.lwjgl.system.MemoryUtil;
import org.lwjgl.util.shaderc.ShadercIncludeResult;

/**
 * Recognises the known vanilla and Sodium terrain shaders by the hashes of their sources and includes.
 * The current proof is 0 when unrecognised, 1 for vanilla and 2 for Sodium.
 */
public final class TerrainShaderProof implements AutoCloseable {
    /**
     * Starts at 0 on every thread.
     */
    private static final ThreadLocal<Integer> CURRENT = ThreadLocal.withInitial(() -> 0);
    /**
     * A field initializer runs before the constructor body, so this captures the outer proof
     * before the constructor overwrites it.
     */
    private final int previous = CURRENT.get();

    public static int current() { return CURRENT.get(); }

    /** Whether the depth, polygon and topology state are ones the terrain probe can handle. */
    public static boolean eligibleShape(DepthStencilState depth, PrimitiveTopology topology, PolygonMode polygonMode) {
        // Needs depth writes, one of the four ordered compares in either direction, no depth bias,
        // filled polygons, and triangles or quads; a null depth state is rejected.
        return depth != null
            && depth.writeDepth()
            && (depth.depthTest() == CompareOp.LESS_THAN
                || depth.depthTest() == CompareOp.LESS_THAN_OR_EQUAL
                || depth.depthTest() == CompareOp.GREATER_THAN
                || depth.depthTest() == CompareOp.GREATER_THAN_OR_EQUAL)
            && depth.depthBiasConstant() == 0.0f
            && depth.depthBiasScaleFactor() == 0.0f
            && polygonMode == PolygonMode.FILL
            && (topology == PrimitiveTopology.TRIANGLES || topology == PrimitiveTopology.QUADS);
    }

    private TerrainShaderProof(int proof) { CURRENT.set(proof); }

    public static TerrainShaderProof enter(RenderPipeline pipeline, ShaderSource sourceProvider) {
        int proof = validate(pipeline, sourceProvider);
        // The property is re-read on each call, and only vertex shaders in the sodium namespace or
        // with terrain in their path are logged.
        if (Boolean.getBoolean("puremetal.terrainOcclusionProbe")) {
            Identifier vertex = pipeline.getShaders().get(ShaderType.VERTEX);
            if (vertex != null && (vertex.getNamespace().equals("sodium") || vertex.getPath().contains("terrain"))) {
                LogUtils.getLogger().info(
                    "Pure Metal: terrain probe shader {} sources={} proof={} defines={}",
                    pipeline.getLocation(), pipeline.getShaders(), proof, pipeline.getShaderDefines());
            }
        }
        return new TerrainShaderProof(proof);
    }

    private static boolean hashMatches(String text, String expected) throws Exception {
        // A null source never matches; otherwise its UTF-8 bytes are hashed and compared as
        // lowercase hex.
        return text != null && HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
            .digest(text.getBytes(StandardCharsets.UTF_8))).equals(expected);
    }

    private static int validate(RenderPipeline pipeline, ShaderSource sourceProvider) {
        try {
            // Sources and includes are read from the provider that LodTextureRepeat.originalSource
            // returns.
            ShaderSource source = LodTextureRepeat.originalSource(sourceProvider);
            // No valued defines are allowed, and the flags must be a subset of the four listed.
            if (!pipeline.getShaderDefines().values().isEmpty()
                || !Set.of("MULTIDRAW_TERRAIN", "USE_FOG", "USE_VERTEX_COMPRESSION", "VULKAN").containsAll(pipeline.getShaderDefines().flags())) return 0;
            Identifier vertex = pipeline.getShaders().get(ShaderType.VERTEX);
            // The vertex identifier picks the digest table: the Sodium opaque block layer, which
            // also needs the vertex compression flag, or vanilla core/terrain; anything else gives
            // 0.
            boolean sodium = Identifier.fromNamespaceAndPath("sodium", "blocks/block_layer_opaque").equals(vertex);
            if (sodium && !pipeline.getShaderDefines().flags().contains("USE_VERTEX_COMPRESSION")) return 0;
            if (!sodium && !Identifier.fromNamespaceAndPath("minecraft", "core/terrain").equals(vertex)) return 0;
            if (!hashMatches(source.getShader(vertex, ShaderType.VERTEX), sodium
                ? "eb663f22c1be14a3a1e391601e466a77b420f8e087f2edf2b06c0c9e64342ce8"
                : "001120e03dd7b9d690d3c98a1563334497c465f79ce14dc557d3d4caa02299a0")) return 0;
            // The fragment shader must share the vertex shader's identifier and match its own
            // digest.
            if (!vertex.equals(pipeline.getShaders().get(ShaderType.FRAGMENT))
                || !hashMatches(source.getShader(vertex, ShaderType.FRAGMENT), sodium
                    ? "380c49c7463bed6382cb993e39a55e4a07e4c00462f8980fc020b66e29bd27a1"
                    : "e440d13f0c3c3aa0ae584a7e006410e4318922c5bc3c94a7a1be28b89b221bf9")) return 0;
            for (var entry : (sodium ? SODIUM : VANILLA).entrySet()) {
                var include = source.getInclude(Identifier.parse(entry.getKey()));
                if (include == null || include.includeResultPtr() == 0L) return 0;
                // The include is read as a shaderc include result in native memory; its content
                // pointer must be nonzero and its length between 1 byte and 1 MiB before the bytes
                // are decoded as UTF-8 and hashed.
                ShadercIncludeResult result = ShadercIncludeResult.create(include.includeResultPtr());
                long length = result.content_length();
                long address = MemoryUtil.memGetAddress(result.address() + ShadercIncludeResult.CONTENT);
                if (address == 0L || length <= 0L || length > 1_048_576L) return 0;
                ByteBuffer bytes = MemoryUtil.memByteBuffer(address, (int) length);
                if (bytes == null || !hashMatches(StandardCharsets.UTF_8.decode(bytes).toString(), entry.getValue())) return 0;
            }
            return sodium ? 2 : 1;
        } catch (Exception e) {
            // Any exception thrown during the checks counts as unrecognised.
            return 0;
        }
    }

    /**
     * Restores the value captured at construction, not 0.
     */
    @Override public void close() { CURRENT.set(previous); }
    /**
     * Expected SHA-256 digests of the vanilla includes, keyed by include identifier; every entry
     * must resolve and match.
     */
    private static final Map<String, String> VANILLA = Map.of(
        "minecraft:chunksection.glsl", "8bcd0bc9365f6d5cf44254a27247737ed88637b9a917ebf9a574ab8fdd9af4ae",
        "minecraft:terrainglobals.glsl", "92fce71e096e2bab975c192b0b52c433a1fe2694c13259e2d4654bde3814aac9",
        "minecraft:sample_lightmap.glsl", "a9304edbf7f4cae659177dc47b813a5b8a715c9cb3e4a16214273a871eb508e9",
        "minecraft:projection.glsl", "54ad58fcd6b3811992a9432628dba49900b2d9d33e075424224b0e7f0603818e",
        "minecraft:globals.glsl", "85784f154ace14501ff33310a69b48e6d01f3af30b52444ce6192b9049be1060",
        "minecraft:fog.glsl", "c96edf62b3dca66b2dc314516b0cd74f2e12fbe7514342e28a5440ad8dfc49be",
        "minecraft:texture_sampling.glsl", "ffd52a2ed71dc43f83295c71ba7648e20b5b81d3ae43b8d64b027b1881c55c7b",
        "minecraft:oit.glsl", "d90c5f454fffff35e81673b9806531d468d9597557a2bf7d9e37ed5cd7c18989");
    /**
     * The same for the Sodium pipeline; the oit include digest is the same as in the vanilla
     * table.
     */
    private static final Map<String, String> SODIUM = Map.of(
        "sodium:chunk_vertex.glsl", "58f051273c13a4eab5658ff74a1e9725b419bbe92b3b1461520ac675a17fd5e1",
        "sodium:fog.glsl", "48bf6249e3e8131e67504f4147122041efa871be20725525744f7c717e8898b4",
        "sodium:globals.glsl", "59ab558e82d31ea2a0a2b2d95b6a63e4cf960d676cc73c309b7c17e47d02d057",
        "sodium:chunk_material.glsl", "456e00dc7904a2e003fe4e1f06b2023bc3189cb7259fec77ba3e854fc4f7a452",
        "minecraft:oit.glsl", "d90c5f454fffff35e81673b9806531d468d9597557a2bf7d9e37ed5cd7c18989");
}
