/*
 * Creates one device from PureMetalBackend for all tests and closes it after the last one, then
 * drives it through command encoders. One test writes a mapped buffer, copies its middle into a
 * second buffer and reads that back. The other clears a small texture and copies it into a buffer.
 * Each test submits before it maps a buffer for reading, so the recorded copy has been sent first.
 */
package io.github.velridex.puremetal.backend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.device.GpuDebugOptions;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.GpuTexture;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.loader.impl.FabricLoaderImpl;

import org.joml.Vector4f;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 3 and 5: the device's buffers and textures, copies, clears and submits, on the native stand-in. */
class MetalDeviceTest {
    private static GpuDevice device;

    @BeforeAll
    static void createDevice() throws Exception {
        // The loader instance, with no mods and a fresh temporary directory, is set before the
        // native library loads and the device is created.
        FabricLoaderImpl.INSTANCE = new FabricLoaderImpl(Map.of(), Files.createTempDirectory("puremetal-device"),
                new String[0], MetalDeviceTest.class.getClassLoader());
        MetalNative.load();
        device = new PureMetalBackend().createDevice(new GpuDebugOptions(false));
    }

    @AfterAll
    static void close() {
        device.close();
    }

    @Test
    void bufferWrittenThroughAMapIsReadBackThroughACopy() {
        var encoder = device.createCommandEncoder();
        try (GpuBuffer source = device.createBuffer(() -> "source", GpuBuffer.USAGE_MAP_WRITE | GpuBuffer.USAGE_COPY_SRC, 256);
             GpuBuffer target = device.createBuffer(() -> "target", GpuBuffer.USAGE_MAP_READ | GpuBuffer.USAGE_COPY_DST, 256)) {
            try (var view = encoder.mapBuffer(source.slice(), false, true)) {
                for (int i = 0; i < 256; i++) {
                    view.data().put(i, (byte) i);
                }
            }
            // This copies source bytes 64 to 191 into target bytes 0 to 127. Byte i of the source
            // holds i, so target byte 0 reads 64 and byte 127 reads 191, which is the signed byte
            // -65. Byte 128 of the target was never written and is expected to read 0.
            encoder.copyToBuffer(source.slice(64, 128), target.slice(0, 128));
            encoder.submit();
            try (var view = encoder.mapBuffer(target.slice(), true, false)) {
                assertEquals(64, view.data().get(0));
                assertEquals((byte) 191, view.data().get(127));
                assertEquals(0, view.data().get(128));
            }
        }
    }

    @Test
    void clearedTextureIsReadBackIntoABuffer() {
        var encoder = device.createCommandEncoder();
        // A 4x2 RGBA8 texture takes 4 bytes a texel, so 32 bytes in all, which is the size of the
        // readback buffer.
        GpuTexture texture = device.createTexture("clear", GpuTexture.USAGE_COPY_SRC | GpuTexture.USAGE_RENDER_ATTACHMENT,
                GpuFormat.RGBA8_UNORM, 4, 2, 1, 1);
        try (GpuBuffer readback = device.createBuffer(() -> "readback", GpuBuffer.USAGE_MAP_READ | GpuBuffer.USAGE_COPY_DST, 32)) {
            encoder.clearColorTexture(texture, new Vector4f(1f, 0.5f, 0f, 1f));
            AtomicBoolean copied = new AtomicBoolean();
            encoder.copyTextureToBuffer(texture, readback, 0, () -> copied.set(true), 0);
            encoder.submit();
            try (var view = encoder.mapBuffer(readback.slice(), true, false)) {
                ByteBuffer data = view.data();
                // The last texel starts at byte 7 * 4 = 28, so bytes 28 to 30 are its red, green
                // and blue: 1 becomes 255, 0.5 becomes 127.5 and rounds to 128, and 0 stays 0.
                assertEquals((byte) 255, data.get(28));
                assertEquals((byte) 128, data.get(29), "0.5 rounds to 128");
                assertEquals(0, data.get(30));
            }
            assertTrue(copied.get(), "the copy's callback runs once its submit completes");
        } finally {
            texture.close();
        }
    }
}
