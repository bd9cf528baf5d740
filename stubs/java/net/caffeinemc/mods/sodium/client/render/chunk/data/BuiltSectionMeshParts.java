// Stand-in for Sodium's built section mesh (net.caffeinemc.mods.sodium.client.render.chunk.data.BuiltSectionMeshParts), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.client.render.chunk.data;

import net.caffeinemc.mods.sodium.client.util.NativeBuffer;

/** A pass's vertices for one section, facing after facing; vertexCounts[facing] says how many each holds. */
public final class BuiltSectionMeshParts {
    private final NativeBuffer vertexData;
    private final int[] vertexCounts;

    public BuiltSectionMeshParts(NativeBuffer vertexData, int[] vertexCounts) {
        this.vertexData = vertexData;
        this.vertexCounts = vertexCounts;
    }

    public NativeBuffer getVertexData() { return vertexData; }

    public int[] getVertexCounts() { return vertexCounts; }
}
