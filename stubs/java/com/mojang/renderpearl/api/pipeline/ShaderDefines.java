// Stand-in for Minecraft's shader defines (com.mojang.renderpearl.api.pipeline.ShaderDefines), for building and running Pure Metal here.
package com.mojang.renderpearl.api.pipeline;

import java.util.Map;
import java.util.Set;

/** Preprocessor definitions: values are #define NAME VALUE, flags are #define NAME. */
public record ShaderDefines(Map<String, String> values, Set<String> flags) {
    public static final ShaderDefines EMPTY = new ShaderDefines(Map.of(), Set.of());
}
