// Stand-in for Sodium's per-region render list (net.caffeinemc.mods.sodium.client.render.chunk.lists.ChunkRenderList), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.client.render.chunk.lists;

import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion;

/** The visible sections of one region, by index within the region, nearest first. */
public record ChunkRenderList(RenderRegion region, int[] sections) {}
