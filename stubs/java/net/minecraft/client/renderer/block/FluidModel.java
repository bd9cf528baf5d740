// Stand-in for Minecraft's fluid model (net.minecraft.client.renderer.block.FluidModel), for building and running Pure Metal here.
package net.minecraft.client.renderer.block;

import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.resources.model.Material;

import org.jspecify.annotations.Nullable;

/** Sprites, layer and tint of a fluid's surfaces. */
public record FluidModel(Material stillMaterial, Material flowingMaterial, ChunkSectionLayer layer, @Nullable BlockTintSource tintSource) {}
