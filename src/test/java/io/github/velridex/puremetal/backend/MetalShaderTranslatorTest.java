/*
 * Compiles GLSL to Vulkan SPIR-V with shaderc, passes it to MetalShaderTranslator with a fixed
 * uniform list, and checks the MSL that comes back. Resource slots follow each uniform's place
 * among its own kind. A push-constant block goes to buffer 15, a specialization constant is kept,
 * a point-size output appears only when asked for, and a resource missing from the list fails.
 */
package io.github.velridex.puremetal.backend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.lwjgl.util.shaderc.Shaderc.*;

import com.mojang.renderpearl.api.pipeline.BindGroupLayout.UniformDescription;
import com.mojang.renderpearl.api.pipeline.ShaderType;
import com.mojang.renderpearl.api.pipeline.UniformType;
import com.mojang.renderpearl.backend.api.BackendRenderPipeline.CreateInfo;

import java.nio.ByteBuffer;
import java.util.List;

import org.lwjgl.system.MemoryUtil;
import org.junit.jupiter.api.Test;

/** Job 4: host SPIR-V becomes MSL with the resource indices the render pass binds. */
class MetalShaderTranslatorTest {
    /**
     * Uniform buffers and samplers are counted separately in this order. Globals is buffer 0 and
     * Fog is buffer 1, while Sampler0 is slot 0 and Sampler1 is slot 1, whatever binding numbers
     * the GLSL gives them.
     */
    private static final MetalPipeline.Bindings BINDINGS = MetalPipeline.Bindings.of(List.of(
            new UniformDescription("Globals", UniformType.UNIFORM_BUFFER),
            new UniformDescription("Sampler0", UniformType.COMBINED_IMAGE_SAMPLER),
            new UniformDescription("Fog", UniformType.UNIFORM_BUFFER),
            new UniformDescription("Sampler1", UniformType.COMBINED_IMAGE_SAMPLER)));

    /**
     * Compiles one stage for Vulkan 1.2 and copies the SPIR-V into native memory before the
     * finally block releases the result. The release calls run even when the status assertion
     * fails.
     */
    private static CreateInfo.Shader shader(ShaderType type, String glsl) {
        long compiler = shaderc_compiler_initialize();
        long options = shaderc_compile_options_initialize();
        shaderc_compile_options_set_target_env(options, shaderc_target_env_vulkan, shaderc_env_version_vulkan_1_2);
        long result = shaderc_compile_into_spv(compiler, glsl,
                type == ShaderType.VERTEX ? shaderc_vertex_shader : shaderc_fragment_shader, "test", "main", options);
        try {
            assertEquals(shaderc_compilation_status_success, shaderc_result_get_compilation_status(result),
                    shaderc_result_get_error_message(result));
            ByteBuffer spirv = MemoryUtil.memAlloc((int) shaderc_result_get_length(result));
            spirv.put(shaderc_result_get_bytes(result)).flip();
            return new CreateInfo.Shader("test", new CreateInfo.ShaderModule(type, spirv));
        } finally {
            shaderc_result_release(result);
            shaderc_compile_options_release(options);
            shaderc_compiler_release(compiler);
        }
    }

    @Test
    void resourcesFollowTheUniformOrder() {
        // The GLSL binds Fog at 2 and Sampler1 at 3, but both are the second of their kind in
        // BINDINGS, so the expected index is 1 for each.
        var msl = MetalShaderTranslator.translate(shader(ShaderType.FRAGMENT, """
                #version 450
                layout(std140, binding = 2) uniform Fog { vec4 FogColor; };
                layout(binding = 3) uniform sampler2D Sampler1;
                layout(push_constant) uniform Push { vec4 Tint; };
                layout(constant_id = 77) const bool EARLY_OUT = false;
                layout(location = 0) in vec2 uv;
                layout(location = 0) out vec4 color;
                void main() { color = EARLY_OUT ? Tint : texture(Sampler1, uv) * FogColor * Tint; }
                """), BINDINGS, false);
        assertEquals("main0", msl.entryPoint());
        // The block's variable name is generated, so the regex accepts any identifier. The (?s)
        // flag lets .* match across lines.
        assertTrue(msl.source().matches("(?s).*constant Fog& \\w+ \\[\\[buffer\\(1\\)\\]\\].*"), msl.source());
        assertTrue(msl.source().contains("Sampler1 [[texture(1)]]"), msl.source());
        // The combined sampler is split in two: the texture keeps its name and the sampler takes
        // the Smplr suffix, both at index 1.
        assertTrue(msl.source().contains("Sampler1Smplr [[sampler(1)]]"), msl.source());
        // Push is not in BINDINGS; the push-constant block is expected at buffer index 15.
        assertTrue(msl.source().matches("(?s).*constant Push& \\w+ \\[\\[buffer\\(15\\)\\]\\].*"), msl.source());
        // Constant 77 must stay a Metal function constant with the same id rather than be folded
        // to its default of false.
        assertTrue(msl.source().contains("function_constant(77)"), msl.source());
    }

    @Test
    void pointSizeOnlyForPointPipelines() {
        String glsl = """
                #version 450
                layout(location = 0) in vec3 Position;
                void main() { gl_Position = vec4(Position, 1.0); }
                """;
        // The same vertex shader is translated twice; only the last argument, the point-pipeline
        // flag, differs.
        assertTrue(MetalShaderTranslator.translate(shader(ShaderType.VERTEX, glsl), BINDINGS, true).source()
                .contains("[[point_size]]"));
        assertFalse(MetalShaderTranslator.translate(shader(ShaderType.VERTEX, glsl), BINDINGS, false).source()
                .contains("[[point_size]]"));
    }

    @Test
    void aResourceWithoutItsUniformFails() {
        var shader = shader(ShaderType.FRAGMENT, """
                #version 450
                layout(binding = 7) uniform sampler2D Detail;
                layout(location = 0) out vec4 color;
                void main() { color = texture(Detail, vec2(0.5)); }
                """);
        // Detail at binding 7 has no entry in BINDINGS, so translation is expected to throw rather
        // than pick a slot.
        assertThrows(RuntimeException.class, () -> MetalShaderTranslator.translate(shader, BINDINGS, false));
    }
}
