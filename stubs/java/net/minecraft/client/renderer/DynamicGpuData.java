// Stand-in for Minecraft's per-frame terrain draw data (net.minecraft.client.renderer.DynamicGpuData), for building and running Pure Metal here.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.buffers.TransientMemory;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.CompiledSectionMesh;

import org.jspecify.annotations.Nullable;

/**
 * One frame's terrain: the sections drawn (a draw's baseInstance indexes them), each layer's indexed draws, and the
 * per-section uniform slices the renderer uploaded for them.
 */
public final class DynamicGpuData {
    /** Bytes of one indexed indirect command: indexCount, instanceCount, firstIndex, baseVertex, baseInstance. */
    public static final int COMMAND_STRIDE = 20;

    /** A section's block origin. */
    public record ChunkSectionInfo(int x, int y, int z) {}

    public record IndexedDraw(int indexCount, int instanceCount, int firstIndex, int baseVertex, int baseInstance) {}

    private final @Nullable TransientMemory memory;
    private final List<ChunkSectionInfo> sections = new ArrayList<>();
    private final List<CompiledSectionMesh> meshes = new ArrayList<>();
    private final EnumMap<ChunkSectionLayer, List<IndexedDraw>> drawGroups = new EnumMap<>(ChunkSectionLayer.class);
    private GpuBufferSlice @Nullable [] sectionUniforms;

    /** {@code memory} receives this frame's indirect commands; null when only direct draws are prepared. */
    public DynamicGpuData(@Nullable TransientMemory memory) { this.memory = memory; }

    public void clear() {
        sections.clear();
        meshes.clear();
        drawGroups.clear();
        sectionUniforms = null;
    }

    /** Adds a section; returns its index (the baseInstance of its draws). */
    public int addSection(ChunkSectionInfo info, CompiledSectionMesh mesh) {
        sections.add(info);
        meshes.add(mesh);
        return sections.size() - 1;
    }

    public List<ChunkSectionInfo> sections() { return sections; }

    public CompiledSectionMesh mesh(int section) { return meshes.get(section); }

    public EnumMap<ChunkSectionLayer, List<IndexedDraw>> drawGroups() { return drawGroups; }

    /** Uniform slices by section index, as uploaded by the renderer for this frame. */
    public void setSectionUniforms(GpuBufferSlice[] uniforms) { this.sectionUniforms = uniforms; }

    public GpuBufferSlice @Nullable [] sectionUniforms() { return sectionUniforms; }

    /** Uploads the draws as indirect commands to this frame's transient GPU memory. */
    public GpuBufferSlice uploadCommands(List<IndexedDraw> draws) {
        if (memory == null) throw new IllegalStateException("No transient memory for indirect commands");
        return memory.uploadGpu(List.of(writeCommands(draws)), 4L, GpuBuffer.USAGE_INDIRECT, draws.size() * (long) COMMAND_STRIDE, COMMAND_STRIDE);
    }

    /** The draws as indirect commands, little-endian, {@link #COMMAND_STRIDE} bytes each. */
    public static ByteBuffer writeCommands(List<IndexedDraw> draws) {
        ByteBuffer out = ByteBuffer.allocateDirect(draws.size() * COMMAND_STRIDE).order(ByteOrder.LITTLE_ENDIAN);
        for (IndexedDraw d : draws) {
            out.putInt(d.indexCount()).putInt(d.instanceCount()).putInt(d.firstIndex()).putInt(d.baseVertex()).putInt(d.baseInstance());
        }
        return out.flip();
    }
}
