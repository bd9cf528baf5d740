// Stand-in for Sodium's draw context (net.caffeinemc.mods.sodium.client.gpu.device.context.DrawContext), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.client.gpu.device.context;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.TransientMemory;
import com.mojang.renderpearl.api.commands.RenderPass;

import java.nio.ByteBuffer;
import java.util.List;

import org.lwjgl.system.MemoryStack;

/** Where terrain draws go: a render pass with the terrain pipeline and the shared index buffer set. */
public final class DrawContext {
    private final RenderPass pass;
    private final TransientMemory memory;
    private final int uniformAlignment;

    public DrawContext(RenderPass pass, TransientMemory memory, int uniformAlignment) {
        this.pass = pass;
        this.memory = memory;
        this.uniformAlignment = uniformAlignment;
    }

    public RenderPass pass() { return pass; }

    /** Binds a region's vertex buffer and its origin relative to the camera (uniform RegionOffset). */
    public void bindRegion(GpuBuffer vertexData, float offsetX, float offsetY, float offsetZ) {
        pass.setVertexBuffer(0, vertexData.slice());
        try (MemoryStack stack = MemoryStack.stackPush()) {
            ByteBuffer offset = stack.malloc(16).putFloat(0, offsetX).putFloat(4, offsetY).putFloat(8, offsetZ).putFloat(12, 0.0F);
            pass.setUniform("RegionOffset", memory.uploadGpu(List.of(offset), uniformAlignment, GpuBuffer.USAGE_UNIFORM, 16, 16));
        }
    }
}
