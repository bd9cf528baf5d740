// Stand-in for Minecraft's prepared terrain draws (net.minecraft.client.renderer.chunk.ChunkSectionsToRender), for building and running Pure Metal here.
package net.minecraft.client.renderer.chunk;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.IndexType;

import java.util.Collection;
import java.util.EnumMap;
import java.util.List;

import net.minecraft.client.renderer.DynamicGpuData;

/** A frame's terrain draws, either one drawIndexed per section or indirect multi-draws, drawn layer by layer. */
public final class ChunkSectionsToRender {
    private final Draws draws;

    public ChunkSectionsToRender(Draws draws) { this.draws = draws; }

    public void renderGroup(ChunkSectionLayer layer, RenderPass pass) { draws.render(pass, layer); }

    public interface Draws {
        void render(RenderPass pass, ChunkSectionLayer layer);
    }

    /** Sections that share a vertex buffer, drawn with one indirect call per batch of commands. */
    public record GpuMultiDrawIndexedIndirect(GpuBufferSlice vertexBuffer, GpuBufferSlice indexBuffer, IndexType indexType,
                                              GpuBufferSlice commands, int drawCount) {}

    /** Per layer, one drawIndexed per section; each draw selects its section's uniform slice. */
    public record DrawSeparate(EnumMap<ChunkSectionLayer, List<RenderPass.Draw<GpuBufferSlice[]>>> draws, GpuBuffer indexBuffer,
                        IndexType indexType, Collection<String> uniformNames) implements Draws {
        @Override public void render(RenderPass pass, ChunkSectionLayer layer) {
            List<RenderPass.Draw<GpuBufferSlice[]>> layerDraws = draws.get(layer);
            if (layerDraws == null || layerDraws.isEmpty()) return;
            pass.drawMultipleIndexed(layerDraws, indexBuffer, indexType, uniformNames, new GpuBufferSlice[1]);
        }
    }

    /** Per layer, groups of indirect commands, issued at most {@code maxDrawsPerCall} per call. */
    public record DrawIndirect(EnumMap<ChunkSectionLayer, List<GpuMultiDrawIndexedIndirect>> groups, int maxDrawsPerCall) implements Draws {
        @Override public void render(RenderPass pass, ChunkSectionLayer layer) {
            List<GpuMultiDrawIndexedIndirect> layerGroups = groups.get(layer);
            if (layerGroups == null || layerGroups.isEmpty()) return;
            int maxPerCall = maxDrawsPerCall;
            long stride = DynamicGpuData.COMMAND_STRIDE;
            GpuBufferSlice boundVertices = null;
            GpuBuffer boundIndices = null;
            int groupCount = layerGroups.size();
            for (int g = 0; g < groupCount; g++) {
                GpuMultiDrawIndexedIndirect group = layerGroups.get(g);
                if (group.vertexBuffer() != boundVertices) {
                    boundVertices = group.vertexBuffer();
                    pass.setVertexBuffer(0, boundVertices);
                }
                if (group.indexBuffer().buffer() != boundIndices) {
                    boundIndices = group.indexBuffer().buffer();
                    pass.setIndexBuffer(boundIndices, group.indexType());
                }
                GpuBufferSlice commands = group.commands();
                long offset = 0;
                GpuBuffer commandBuffer = commands.buffer();
                for (int remaining = group.drawCount(); remaining > 0; ) {
                    int count = Math.min(remaining, maxPerCall);
                    pass.drawIndexedIndirect(new GpuBufferSlice(commandBuffer, commands.offset() + offset, count * stride), count);
                    offset += count * stride;
                    remaining -= count;
                }
            }
        }
    }
}
