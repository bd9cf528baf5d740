// Stand-in for Minecraft's sampler filter (com.mojang.renderpearl.api.textures.FilterMode), for building and running Pure Metal here.
package com.mojang.renderpearl.api.textures;

public enum FilterMode {
    NEAREST, LINEAR
}
