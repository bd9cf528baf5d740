// Stand-in for Minecraft's screenshot writer (net.minecraft.client.Screenshot), for building and running Pure Metal here.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.GpuTexture;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

import org.lwjgl.stb.STBImageWrite;
import org.lwjgl.system.MemoryUtil;

/**
 * Reads a render target's color back from the GPU and writes it as a PNG under screenshots/ in the
 * game directory, averaging each downscale x downscale block into one opaque pixel. Rows are stored
 * bottom row first on the GPU, so they are written in reverse.
 */
public final class Screenshot {
    private Screenshot() {
    }

    public static void grab(File gameDirectory, String name, RenderTarget target, int downscale,
            Consumer<Component> messageConsumer) {
        GpuTexture texture = target.getColorTexture();
        if (texture == null || texture.getFormat() != GpuFormat.RGBA8_UNORM) {
            messageConsumer.accept(Component.literal("Couldn't save screenshot: the target has no RGBA8 color texture"));
            return;
        }
        int width = texture.getWidth(0);
        int height = texture.getHeight(0);
        int step = Math.max(1, downscale);
        File file = new File(new File(gameDirectory, "screenshots"), name);
        GpuDevice device = RenderSystem.getDevice();
        GpuBuffer buffer = device.createBuffer(() -> "Screenshot", GpuBuffer.USAGE_COPY_DST | GpuBuffer.USAGE_MAP_READ,
                (long) width * height * 4);
        CommandEncoder encoder = device.createCommandEncoder();
        encoder.copyTextureToBuffer(texture, buffer, 0, () -> {
            try (GpuBufferSlice.MappedView view = encoder.mapBuffer(buffer.slice(), true, false)) {
                File dir = file.getParentFile();
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IllegalStateException("cannot create " + dir);
                }
                int outW = Math.max(1, width / step);
                int outH = Math.max(1, height / step);
                ByteBuffer out = MemoryUtil.memAlloc(outW * outH * 4);
                try {
                    shrink(view.data(), width, height, step, out, outW, outH);
                    if (!STBImageWrite.stbi_write_png(file.getPath(), outW, outH, 4, out, outW * 4)) {
                        throw new IllegalStateException("the PNG could not be written");
                    }
                } finally {
                    MemoryUtil.memFree(out);
                }
                // Both the success and the failure message are plain literal text in this stub,
                // while Minecraft sends translatable messages and makes the saved file name a
                // clickable link.
                messageConsumer.accept(Component.literal("Saved screenshot as " + file.getName()));
            } catch (RuntimeException e) {
                messageConsumer.accept(Component.literal("Couldn't save screenshot: " + e.getMessage()));
            } finally {
                buffer.close();
            }
        }, 0);
        encoder.submit();
    }

    private static void shrink(ByteBuffer src, int width, int height, int step, ByteBuffer out, int outW, int outH) {
        for (int oy = 0; oy < outH; oy++) {
            for (int ox = 0; ox < outW; ox++) {
                int r = 0, g = 0, b = 0, n = 0;
                for (int y = oy * step; y < Math.min(height, (oy + 1) * step); y++) {
                    for (int x = ox * step; x < Math.min(width, (ox + 1) * step); x++) {
                        int i = (y * width + x) * 4;
                        r += src.get(i) & 0xFF;
                        g += src.get(i + 1) & 0xFF;
                        b += src.get(i + 2) & 0xFF;
                        n++;
                    }
                }
                int o = ((outH - 1 - oy) * outW + ox) * 4;
                out.put(o, (byte) (r / n)).put(o + 1, (byte) (g / n)).put(o + 2, (byte) (b / n)).put(o + 3, (byte) 0xFF);
            }
        }
    }
}
