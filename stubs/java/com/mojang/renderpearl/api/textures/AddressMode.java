// Stand-in for Minecraft's sampler address mode (com.mojang.renderpearl.api.textures.AddressMode), for building and running Pure Metal here.
package com.mojang.renderpearl.api.textures;

public enum AddressMode {
    REPEAT, CLAMP_TO_EDGE
}
