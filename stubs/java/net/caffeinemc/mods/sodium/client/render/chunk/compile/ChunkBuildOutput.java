// Stand-in for Sodium's chunk build output (net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildOutput), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.client.render.chunk.compile;

import java.util.Map;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;
import net.caffeinemc.mods.sodium.client.render.chunk.data.BuiltSectionMeshParts;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;

/** The meshes one build produced for a section, per pass (passes with no geometry are absent). */
public class ChunkBuildOutput {
    public final RenderSection render;
    public final int buildTime;
    public final Map<TerrainRenderPass, BuiltSectionMeshParts> meshes;

    public ChunkBuildOutput(RenderSection render, int buildTime, Map<TerrainRenderPass, BuiltSectionMeshParts> meshes) {
        this.render = render;
        this.buildTime = buildTime;
        this.meshes = meshes;
    }
}
