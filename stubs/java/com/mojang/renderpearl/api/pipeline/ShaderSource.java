// Stand-in for Minecraft's shader source provider (com.mojang.renderpearl.api.pipeline.ShaderSource), for building and running Pure Metal here.
package com.mojang.renderpearl.api.pipeline;

import java.nio.ByteBuffer;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.util.shaderc.ShadercIncludeResult;

/** GLSL text of shaders and of the files they #include. */
public interface ShaderSource {
    @Nullable String getShader(Identifier id, ShaderType type);

    @Nullable CachedIncludeSource getInclude(Identifier id);

    /** An include's text held in a native shaderc_include_result, handed to shaderc as is. */
    final class CachedIncludeSource implements AutoCloseable {
        private final String name;
        private final String content;
        private @Nullable ByteBuffer nameBytes;
        private @Nullable ByteBuffer contentBytes;
        private @Nullable ShadercIncludeResult result;

        public CachedIncludeSource(String name, String content) {
            this.name = name;
            this.content = content;
            // Null-terminated allocations; the lengths handed to shaderc leave the terminator out.
            nameBytes = MemoryUtil.memUTF8(name);
            contentBytes = MemoryUtil.memUTF8(content);
            result = ShadercIncludeResult.calloc()
                    .source_name(nameBytes.slice(0, nameBytes.remaining() - 1))
                    .content(contentBytes.slice(0, contentBytes.remaining() - 1));
        }

        public String name() {
            return name;
        }

        public String content() {
            return content;
        }

        /** Address of the shaderc_include_result, 0 once closed. */
        public long includeResultPtr() {
            return result == null ? 0L : result.address();
        }

        @Override
        public void close() {
            if (result != null) {
                MemoryUtil.memFree(nameBytes);
                MemoryUtil.memFree(contentBytes);
                result.free();
                result = null;
                nameBytes = contentBytes = null;
            }
        }
    }
}
