// Stand-in for Sodium's terrain material (net.caffeinemc.mods.sodium.client.render.chunk.terrain.material.Material), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.client.render.chunk.terrain.material;

import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.material.parameters.AlphaCutoffParameter;

/** A pass plus the per-vertex material bits (alpha cutoff in bits 0-1, mipmapping in bit 2). */
public class Material {
    public final TerrainRenderPass pass;
    public final AlphaCutoffParameter alphaCutoff;
    public final boolean mipped;
    private final int bits;

    public Material(TerrainRenderPass pass, AlphaCutoffParameter alphaCutoff, boolean mipped) {
        this.pass = pass;
        this.alphaCutoff = alphaCutoff;
        this.mipped = mipped;
        this.bits = alphaCutoff.ordinal() | (mipped ? 1 << 2 : 0);
    }

    public int bits() { return bits; }

    public boolean isTranslucent() { return pass.isTranslucent(); }
}
