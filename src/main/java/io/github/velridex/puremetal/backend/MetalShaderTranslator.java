package io.github.velridex.puremetal.backend;

import com.mojang.renderpearl.api.pipeline.UniformType;
import com.mojang.renderpearl.backend.api.BackendRenderPipeline;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.spvc.Spv;
import org.lwjgl.util.spvc.SpvcEntryPoint;
import org.lwjgl.util.spvc.SpvcMslResourceBinding;
import org.lwjgl.util.spvc.SpvcReflectedResource;

import static org.lwjgl.util.spvc.Spvc.*;

/**
 * Translates the host's SPIR-V to MSL with SPIRV-Cross. Every resource is placed explicitly at
 * the slot MetalPipeline.Bindings gives its uniform, so the render pass can bind discrete slots.
 */
final class MetalShaderTranslator {

    // MSL 2.3 (Apple7 and newer run it); 2.1 is the least that has native texture_buffer.
    private static final int MSL_VERSION = 2 * 10000 + 3 * 100;
    // The resource kinds the host's uniforms can arrive as.
    private static final int[] RESOURCE_TYPES = {
            SPVC_RESOURCE_TYPE_UNIFORM_BUFFER,
            SPVC_RESOURCE_TYPE_SAMPLED_IMAGE,
            SPVC_RESOURCE_TYPE_SEPARATE_IMAGE
    };

    record Result(String source, String entryPoint) {
    }

    private MetalShaderTranslator() {
    }

    static Result translate(BackendRenderPipeline.CreateInfo.Shader shader, MetalPipeline.Bindings bindings, boolean pointSize) {
        ByteBuffer bytes = shader.module().spirv().duplicate().order(ByteOrder.nativeOrder());
        IntBuffer words = bytes.asIntBuffer();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            PointerBuffer out = stack.mallocPointer(1);
            check(0, spvc_context_create(out), "context");
            long context = out.get(0);
            try {
                // The words are copied into the context, so the host's buffer is not kept.
                check(context, spvc_context_parse_spirv(context, words, words.remaining(), out), "parse");
                long ir = out.get(0);
                check(context, spvc_context_create_compiler(context, SPVC_BACKEND_MSL, ir, SPVC_CAPTURE_MODE_TAKE_OWNERSHIP, out), "compiler");
                long compiler = out.get(0);

                check(context, spvc_compiler_create_compiler_options(compiler, out), "options");
                long options = out.get(0);
                spvc_compiler_options_set_uint(options, SPVC_COMPILER_OPTION_MSL_PLATFORM, SPVC_MSL_PLATFORM_MACOS);
                spvc_compiler_options_set_uint(options, SPVC_COMPILER_OPTION_MSL_VERSION, MSL_VERSION);
                spvc_compiler_options_set_bool(options, SPVC_COMPILER_OPTION_MSL_ARGUMENT_BUFFERS, false);
                spvc_compiler_options_set_bool(options, SPVC_COMPILER_OPTION_MSL_TEXTURE_BUFFER_NATIVE, true);
                // Only a vertex function of a POINTS pipeline writes [[point_size]]; the default
                // (1.0) fills it in when the shader leaves gl_PointSize unwritten.
                spvc_compiler_options_set_bool(options, SPVC_COMPILER_OPTION_MSL_ENABLE_POINT_SIZE_BUILTIN, pointSize);
                spvc_compiler_options_set_bool(options, SPVC_COMPILER_OPTION_MSL_ENABLE_POINT_SIZE_DEFAULT, pointSize);
                check(context, spvc_compiler_install_compiler_options(compiler, options), "options");

                int stage = spvc_compiler_get_execution_model(compiler);
                remap(context, compiler, stage, bindings, stack);

                // Push constants sit at the same buffer slot in both stages.
                SpvcMslResourceBinding push = SpvcMslResourceBinding.calloc(stack);
                spvc_msl_resource_binding_init(push);
                push.stage(stage).desc_set(SPVC_MSL_PUSH_CONSTANT_DESC_SET).binding(SPVC_MSL_PUSH_CONSTANT_BINDING)
                        .msl_buffer(MetalPipeline.PUSH_CONSTANT_INDEX);
                check(context, spvc_compiler_msl_add_resource_binding(compiler, push), "push constants");

                check(context, spvc_compiler_compile(compiler, out), "compile");
                String source = out.getStringUTF8(0);
                return new Result(source, entryPoint(context, compiler, stack));
            } finally {
                spvc_context_destroy(context);
            }
        }
    }

    /**
     * Binding number i of a resource is the uniform's position in CreateInfo.uniforms(), which is
     * how Bindings is indexed; each resource the entry point uses is mapped to that uniform's slot.
     */
    private static void remap(long context, long compiler, int stage, MetalPipeline.Bindings bindings, MemoryStack stack) {
        PointerBuffer out = stack.mallocPointer(1);
        check(context, spvc_compiler_get_active_interface_variables(compiler, out), "reflect");
        long active = out.get(0);
        check(context, spvc_compiler_create_shader_resources_for_active_variables(compiler, out, active), "reflect");
        long resources = out.get(0);
        PointerBuffer count = stack.mallocPointer(1);
        SpvcMslResourceBinding binding = SpvcMslResourceBinding.calloc(stack);

        for (int type : RESOURCE_TYPES) {
            check(context, spvc_resources_get_resource_list_for_type(resources, type, out, count), "reflect");
            for (SpvcReflectedResource resource : SpvcReflectedResource.create(out.get(0), (int) count.get(0))) {
                int set = spvc_compiler_get_decoration(compiler, resource.id(), Spv.SpvDecorationDescriptorSet);
                int i = spvc_compiler_get_decoration(compiler, resource.id(), Spv.SpvDecorationBinding);
                String name = resource.nameString() + " (binding " + i + ")";
                if (i < 0 || i >= bindings.count()) {
                    throw new IllegalStateException("Shader resource " + name + " has no uniform at that position");
                }
                // A buffer block must meet a UNIFORM_BUFFER uniform, an image a texel buffer or a
                // combined image sampler.
                UniformType kind = bindings.types()[i];
                if ((type == SPVC_RESOURCE_TYPE_UNIFORM_BUFFER) != (kind == UniformType.UNIFORM_BUFFER)) {
                    throw new IllegalStateException("Shader resource " + name + " does not match uniform type " + kind);
                }
                spvc_msl_resource_binding_init(binding);
                binding.stage(stage).desc_set(set).binding(i)
                        .msl_buffer(bindings.bufferIndex(i))
                        .msl_texture(bindings.textureIndex(i))
                        .msl_sampler(bindings.samplerIndex(i));
                check(context, spvc_compiler_msl_add_resource_binding(compiler, binding), "remap " + name);
            }
        }
    }

    /** The entry point's name as written in the MSL (main becomes main0). */
    private static String entryPoint(long context, long compiler, MemoryStack stack) {
        PointerBuffer out = stack.mallocPointer(1);
        PointerBuffer count = stack.mallocPointer(1);
        check(context, spvc_compiler_get_entry_points(compiler, out, count), "entry point");
        if (count.get(0) == 0) {
            throw new IllegalStateException("Shader has no entry point");
        }
        SpvcEntryPoint entry = SpvcEntryPoint.create(out.get(0), (int) count.get(0)).get(0);
        return spvc_compiler_get_cleansed_entry_point_name(compiler, entry.nameString(), entry.execution_model());
    }

    private static void check(long context, int result, String step) {
        if (result != SPVC_SUCCESS) {
            String message = context != 0 ? spvc_context_get_last_error_string(context) : null;
            throw new IllegalStateException("SPIR-V to MSL failed (" + step + "): " + (message != null && !message.isEmpty() ? message : "error " + result));
        }
    }
}
