/*
 * Wraps one Metal render pipeline. compile translates each shader to MSL, compiles the vertex and
 * fragment functions through the device, and builds an int descriptor of the vertex layout and
 * color targets. Native pipeline states are created lazily for each depth attachment format and
 * fragment variant, then cached, and a failed combination is remembered so it is not rebuilt. A
 * second fragment variant, with the early-out constant specialised to 0, exists only when the
 * fragment source declares function constant 77 and a bench A/B run is requested. close releases
 * every cached state, the depth state and the functions once.
 */
package io.github.velridex.puremetal.backend;

import com.mojang.logging.LogUtils;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PolygonMode;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.ShaderType;
import com.mojang.renderpearl.api.pipeline.UniformType;
import com.mojang.renderpearl.backend.api.BackendRenderPipeline;

import io.github.velridex.puremetal.Redact;
import io.github.velridex.puremetal.bench.Bench;
import io.github.velridex.puremetal.lod.LodTextureRepeat;
import io.github.velridex.puremetal.perf.TerrainProbeScope;
import io.github.velridex.puremetal.perf.TerrainShaderProof;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;

final class MetalPipeline implements BackendRenderPipeline {

    private static final Logger LOGGER = LogUtils.getLogger();

    static final int MAX_UNIFORM_BUFFERS = 15;
    /**
     * Push constants use buffer index 15, one past the last uniform buffer slot, so uniform
     * buffers occupy 0 to 14.
     */
    static final int PUSH_CONSTANT_INDEX = MAX_UNIFORM_BUFFERS;
    static final int MAX_SAMPLERS = 16;
    static final int MAX_TEXTURES = 31;

    /**
     * Stands for the depth format when there is no depth attachment, and also marks the format of
     * an absent color target in the descriptor.
     */
    private static final int NO_DEPTH = -1;

    private final MetalDevice device;
    private final String name;
    private final List<BindGroupLayout.UniformDescription> uniforms;
    private final Bindings bindings;
    private final long vertexFunction;
    private final long fragmentFunction;
    private final long fragmentFunctionOff;
    private final long depthState;
    private final int[] descriptor;
    /**
     * Indexed [variant][depthFormat + 1]. The extra column lets format -1 (no depth) use index 0.
     * Variant 0 uses the normal fragment function and variant 1 the off function.
     */
    private final long[][] states = new long[2][MetalConst.FORMAT_NAMES.size() + 1];
    /**
     * A set flag makes state return the stored 0 without calling native pipeline creation again
     * for that variant and format.
     */
    private final boolean[][] failedStates = new boolean[2][MetalConst.FORMAT_NAMES.size() + 1];

    final int primitive;
    final boolean triangleFan;
    final boolean cull;

    final boolean wireframe;

    final float depthBiasConstant;

    final float depthBiasSlope;

    /**
     * Holds the current terrain shader proof value when the depth, topology and polygon shape is
     * eligible, otherwise 0.
     */
    final int terrainProbeTransform;

    /**
     * True only for a GREATER_THAN or GREATER_THAN_OR_EQUAL depth test, meaning reversed depth.
     */
    final boolean terrainProbeReverse;
    private boolean closed;

    /**
     * Maps each uniform position to its index within its own Metal resource class. -1 means that
     * class does not apply to the uniform.
     */
    record Bindings(
            UniformType[] types,
            int[] buffers,
            int[] textures,
            int[] samplers
    ) {
        int count() {
            return types.length;
        }

        /**
         * A -1 entry is clamped to slot 0, so a uniform of another kind never yields a negative
         * index.
         */
        int bufferIndex(int binding) {
            return Math.max(buffers[binding], 0);
        }

        int textureIndex(int binding) {
            return Math.max(textures[binding], 0);
        }

        int samplerIndex(int binding) {
            return Math.max(samplers[binding], 0);
        }

        /**
         * Counters run separately per class. For example, [UNIFORM_BUFFER, COMBINED_IMAGE_SAMPLER,
         * TEXEL_BUFFER, UNIFORM_BUFFER] gives buffers [0,-1,-1,1], textures [-1,0,1,-1] and
         * samplers [-1,0,-1,-1].
         */
        static Bindings of(List<BindGroupLayout.UniformDescription> uniforms) {
            int n = uniforms.size();
            UniformType[] types = new UniformType[n];
            int[] buffers = new int[n];
            int[] textures = new int[n];
            int[] samplers = new int[n];
            int b = 0;
            int t = 0;
            int s = 0;

            for (int i = 0; i < n; i++) {
                types[i] = uniforms.get(i).type();
                // Types not matched by the switch keep -1 in all three arrays.
                samplers[i] = textures[i] = buffers[i] = -1;
                switch (types[i]) {
                    case UNIFORM_BUFFER -> buffers[i] = b++;
                    case TEXEL_BUFFER -> textures[i] = t++;
                    // A combined image sampler takes both a texture slot and a sampler slot.
                    case COMBINED_IMAGE_SAMPLER -> {
                        textures[i] = t++;
                        samplers[i] = s++;
                    }
                }
            }
            // Thrown before any shader is compiled; compile catches it and returns null.
            if (b > MAX_UNIFORM_BUFFERS || t > MAX_TEXTURES || s > MAX_SAMPLERS) {
                throw new IllegalStateException("Too many bindings for Metal: " + b + " buffers, " + t + " textures, " + s + " samplers");
            }

            return new Bindings(types, buffers, textures, samplers);
        }
    }

    /**
     * Takes ownership of the function handles, which close later releases.
     */
    private MetalPipeline(MetalDevice device, BackendRenderPipeline.CreateInfo info, Bindings bindings, long vertexFunction, long fragmentFunction, long fragmentFunctionOff) {
        this.device = device;
        this.fragmentFunctionOff = fragmentFunctionOff;
        this.name = info.name();
        this.uniforms = List.copyOf(info.uniforms());
        this.bindings = bindings;
        this.vertexFunction = vertexFunction;
        this.fragmentFunction = fragmentFunction;

        DepthStencilState depth = info.depthStencilState();
        // Logging only; it has no effect on the pipeline's state.
        if (TerrainProbeScope.ENABLED && TerrainShaderProof.current() != 0) {
            LOGGER.info("Pure Metal: terrain probe pipeline shape {} proof={} depth={} topology={} polygon={}",
                    name, TerrainShaderProof.current(), depth, info.primitiveTopology(), info.polygonMode());
        }

        terrainProbeReverse = depth != null
                && (depth.depthTest() == CompareOp.GREATER_THAN
                || depth.depthTest() == CompareOp.GREATER_THAN_OR_EQUAL);
        terrainProbeTransform = TerrainShaderProof.eligibleShape(
                depth,
                info.primitiveTopology(),
                info.polygonMode()
        ) ? TerrainShaderProof.current() : 0;
        depthBiasConstant = depth == null ? 0F : depth.depthBiasConstant();
        depthBiasSlope = depth == null ? 0F : depth.depthBiasScaleFactor();
        primitive = MetalConst.primitive(info.primitiveTopology());
        triangleFan = info.primitiveTopology() == PrimitiveTopology.TRIANGLE_FAN;
        cull = info.cull();
        wireframe = info.polygonMode() == PolygonMode.WIREFRAME;
        descriptor = buildDescriptor(info);
        // Without depth state, testing and writing are both disabled. Otherwise testing is enabled
        // with the mapped comparison and the write flag. The handle is released in close.
        depthState = depth == null
                ? device.acquireDepthState(0, 0, 0)
                : device.acquireDepthState(1, MetalConst.compare(depth.depthTest()), depth.writeDepth() ? 1 : 0);
    }

    /**
     * Returns null on any RuntimeException after releasing whatever has been compiled so far, so a
     * caller never receives a half-built pipeline.
     */
    static @Nullable MetalPipeline compile(MetalDevice device, BackendRenderPipeline.CreateInfo info) {
        long vertexFunction = 0;
        long fragmentFunction = 0;
        long fragmentFunctionOff = 0;
        MetalPipeline pipeline = null;
        try {
            Bindings bindings = Bindings.of(info.uniforms());
            // The points flag is passed to the translator only for the vertex stage.
            boolean points = info.primitiveTopology() == PrimitiveTopology.POINTS;
            for (BackendRenderPipeline.CreateInfo.Shader shader : info.shaders()) {
                MetalShaderTranslator.Result msl = MetalShaderTranslator.translate(
                        shader,
                        bindings,
                        points && shader.module().type() == ShaderType.VERTEX
                );
                String label = info.name() + " (" + shader.name() + ") " + shader.module().type();
                // Fragment shaders exposing function constant 77 get it specialised (1 = on, 0 = off)
                int constant = shader.module().type() != ShaderType.VERTEX
                        && msl.source().contains("function_constant(77)")
                        ? LodTextureRepeat.EARLY_OUT_CONSTANT_ID : -1;
                // When the constant is present, the main function is specialised with 1, which is
                // the on variant.
                long function = constant >= 0
                        ? device.compileFunction(msl, label, constant, 1)
                        : device.compileFunction(msl, label);
                // A later shader of the same stage replaces an earlier one, and the earlier handle
                // is released first.
                if (shader.module().type() == ShaderType.VERTEX) {
                    device.releaseFunction(vertexFunction);
                    vertexFunction = function;
                } else {
                    device.releaseFunction(fragmentFunction);
                    fragmentFunction = function;
                }
                if (constant >= 0 && Bench.abRequested()) {
                    device.releaseFunction(fragmentFunctionOff);
                    // Zeroed before recompiling so that, if compileFunction throws, the catch
                    // block does not release the same handle a second time.
                    fragmentFunctionOff = 0;
                    fragmentFunctionOff = device.compileFunction(msl, label, constant, 0);
                    LOGGER.info("Pure Metal: RGSS early-out A/B variants built for {}", info.name());
                }
            }
            // The fragment function may still be 0 here, but a vertex function is required.
            if (vertexFunction == 0) {
                throw new IllegalStateException("no vertex shader");
            }
            // From here on, failures are cleaned up through close, which also frees the functions,
            // rather than by releasing them directly.
            pipeline = new MetalPipeline(device, info, bindings, vertexFunction, fragmentFunction, fragmentFunctionOff);
            int d32 = MetalConst.format(GpuFormat.D32_FLOAT);
            // Builds one variant, or two when an off function exists. With depth state only the
            // D32 slot is built; without it both the no-depth slot and the D32 slot are built. A
            // failure here does not throw: the slot is flagged and holds 0.
            for (int variant = 0; variant < (fragmentFunctionOff != 0 ? 2 : 1); variant++) {
                pipeline.state(info.depthStencilState() != null ? d32 : NO_DEPTH, variant);
                if (info.depthStencilState() == null) {
                    pipeline.state(d32, variant);
                }
            }
            return pipeline;
        } catch (RuntimeException e) {
            LOGGER.error("Pure Metal couldn't compile pipeline {}: {}", info.name(), Redact.home(e.getMessage()));
            if (pipeline != null) {
                pipeline.close();
            } else {
                device.releaseFunction(vertexFunction);
                device.releaseFunction(fragmentFunction);
                device.releaseFunction(fragmentFunctionOff);
            }
            return null;
        }
    }

    // Layout: header of 5 ints, then 3 per vertex buffer, 4 per attribute and 9 per color target
    private static int[] buildDescriptor(BackendRenderPipeline.CreateInfo info) {
        List<BackendRenderPipeline.CreateInfo.VertexBuffer> buffers = info.vertexBuffers();
        List<BackendRenderPipeline.CreateInfo.AttribBinding> attributes = info.attribBindings();
        List<@Nullable ColorTargetState> colors = info.colorTargetStates();

        // Example: one buffer, two attributes and one color target give 5 + 3 + 8 + 9 = 25 ints.
        // d[1] is a placeholder overwritten with the requested depth format in state.
        int[] d = new int[5 + buffers.size() * 3 + attributes.size() * 4 + colors.size() * 9];
        d[0] = MetalConst.primitive(info.primitiveTopology());
        d[1] = NO_DEPTH;
        d[2] = buffers.size();
        d[3] = attributes.size();
        d[4] = colors.size();

        int c = 5;
        for (BackendRenderPipeline.CreateInfo.VertexBuffer buffer : buffers) {
            d[c++] = buffer.bufferSlot();
            d[c++] = buffer.stride();
            d[c++] = buffer.stepRate();
        }
        for (BackendRenderPipeline.CreateInfo.AttribBinding attribute : attributes) {
            d[c++] = attribute.location();
            d[c++] = attribute.bufferSlot();
            d[c++] = attribute.offset();
            d[c++] = MetalConst.format(attribute.format());
        }

        for (ColorTargetState color : colors) {
            if (color == null) {
                // An absent target puts -1 in its format slot and leaves the remaining eight ints
                // at 0, keeping the 9-int stride.
                d[c] = NO_DEPTH;
                c += 9;
            } else {
                d[c++] = MetalConst.format(color.format());
                d[c++] = color.writeMask();
                if (color.blendFunction().isPresent()) {
                    BlendFunction blend = color.blendFunction().get();
                    // A blend flag of 1 is followed by color source, destination and op, then
                    // alpha source, destination and op. Without blending, the flag is 0 and six
                    // zeros are skipped.
                    d[c++] = 1;
                    d[c++] = MetalConst.blendFactor(blend.color().sourceFactor());
                    d[c++] = MetalConst.blendFactor(blend.color().destFactor());
                    d[c++] = MetalConst.blendOp(blend.color().op());
                    d[c++] = MetalConst.blendFactor(blend.alpha().sourceFactor());
                    d[c++] = MetalConst.blendFactor(blend.alpha().destFactor());
                    d[c++] = MetalConst.blendOp(blend.alpha().op());
                } else {
                    d[c++] = 0;
                    c += 6;
                }
            }
        }
        return d;
    }

    long state(int depthFormat) {
        // Picks variant 1, the off function, only when that function exists and the device's
        // rgssEarlyOut flag is false. Otherwise variant 0 is used.
        return state(depthFormat, fragmentFunctionOff != 0 && !device.rgssEarlyOut ? 1 : 0);
    }

    private long state(int depthFormat, int variant) {
        // Slot 0 holds the state without a depth attachment (depthFormat -1)
        int slot = depthFormat + 1;
        long state = states[variant][slot];
        // Returns the cached state, or 0 for a combination already known to fail.
        if (state != 0 || failedStates[variant][slot]) {
            return state;
        }
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer desc = stack.mallocInt(descriptor.length);
            // The whole descriptor is copied first, then index 1 is overwritten with this slot's
            // depth format.
            desc.put(0, descriptor);
            desc.put(1, depthFormat);
            ByteBuffer label = stack.UTF8(name);
            // A zeroed 1024-byte buffer receives native error text, which is read as UTF-8 only
            // when creation fails.
            ByteBuffer err = stack.calloc(1024);
            state = MetalNative.pipelineCreate(
                    device.handle(),
                    vertexFunction,
                    variant == 1 ? fragmentFunctionOff : fragmentFunction,
                    MemoryUtil.memAddress(desc),
                    MemoryUtil.memAddress(label),
                    MemoryUtil.memAddress(err),
                    err.capacity()
            );
            if (state == 0) {
                failedStates[variant][slot] = true;
                LOGGER.error("Pure Metal couldn't build pipeline {} (depth format {}): {}", name, depthFormat, Redact.home(MemoryUtil.memUTF8(MemoryUtil.memAddress(err))));
            }
        }
        // Even a 0 result is stored; together with the failed flag this stops repeated creation
        // attempts.
        states[variant][slot] = state;
        return state;
    }

    Bindings bindings() {
        return bindings;
    }

    long depthState() {
        return depthState;
    }

    String name() {
        return name;
    }

    List<BindGroupLayout.UniformDescription> uniforms() {
        return uniforms;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        // The closed flag makes a second call do nothing, so handles are never released twice.
        if (closed) {
            return;
        }
        closed = true;
        // Walks every slot of both variants, including slots that were never built and still hold
        // 0.
        for (long[] variantStates : states) {
            for (long state : variantStates) {
                MetalNative.release(state);
            }
        }
        device.releaseDepthState(depthState);
        device.releaseFunction(vertexFunction);
        device.releaseFunction(fragmentFunction);
        device.releaseFunction(fragmentFunctionOff);
    }
}
