// Stand-in for Sodium's alpha cutoff parameter (net.caffeinemc.mods.sodium.client.render.chunk.terrain.material.parameters.AlphaCutoffParameter), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.client.render.chunk.terrain.material.parameters;

public enum AlphaCutoffParameter {
    ZERO(0.0f), ONE_TENTH(0.1f), HALF(0.5f), ONE(1.0f);

    private final float cutoff;

    AlphaCutoffParameter(float cutoff) { this.cutoff = cutoff; }

    public float cutoff() { return cutoff; }
}
