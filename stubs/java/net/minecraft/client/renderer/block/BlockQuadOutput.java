// Stand-in for Minecraft's block quad sink (net.minecraft.client.renderer.block.BlockQuadOutput), for building and running Pure Metal here.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.QuadInstance;

import net.minecraft.client.resources.model.geometry.BakedQuad;

/** Receives a lit quad placed at (x, y, z) in section-local block units. */
@FunctionalInterface
public interface BlockQuadOutput {
    void put(float x, float y, float z, BakedQuad quad, QuadInstance instance);
}
