// Stand-in for Sodium's alpha cutoff parameter (net.caffeinemc.mods.sodium.client.render.chunk.terrain.material.parameters.AlphaCutoffParameter), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.client.render.chunk.terrain.material.parameters;

public enum AlphaCutoffParameter {
    ZERO, ONE_TENTH, HALF, ONE
}
