// Stand-in for Minecraft's shader stage (com.mojang.renderpearl.api.pipeline.ShaderType), for building and running Pure Metal here.
package com.mojang.renderpearl.api.pipeline;

public enum ShaderType {
    VERTEX, FRAGMENT
}
