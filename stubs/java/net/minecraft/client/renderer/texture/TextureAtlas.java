// Stand-in for Minecraft's texture atlas (net.minecraft.client.renderer.texture.TextureAtlas), for building and running Pure Metal here.
package net.minecraft.client.renderer.texture;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.AddressMode;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.OptionalDouble;

import net.minecraft.util.Mth;

import org.lwjgl.system.MemoryUtil;

/**
 * The block atlas on the GPU. The stand-in has no image files, so each sprite is painted from its name: a colour
 * hashed from the name with a per-pixel speckle. Sprites the game tints (grass, leaves, water) are light grey so the
 * tint gives their colour; water is partly transparent.
 */
public class TextureAtlas implements AutoCloseable {
    private final GpuTexture texture;
    private final GpuTextureView view;
    private final GpuSampler sampler;

    public TextureAtlas(GpuDevice device, Collection<TextureAtlasSprite> sprites, int width, int height) {
        texture = device.createTexture("Block atlas", GpuTexture.USAGE_COPY_DST | GpuTexture.USAGE_TEXTURE_BINDING,
                GpuFormat.RGBA8_UNORM, width, height, 1, 1);
        view = device.createTextureView(texture);
        sampler = device.createSampler(AddressMode.CLAMP_TO_EDGE, AddressMode.CLAMP_TO_EDGE, FilterMode.NEAREST, FilterMode.NEAREST,
                1, OptionalDouble.empty());
        ByteBuffer pixels = MemoryUtil.memCalloc(width * height * 4);
        try {
            for (TextureAtlasSprite sprite : sprites) paint(sprite, pixels, width);
            device.createCommandEncoder().writeToTexture(texture, pixels, 0, 0, 0, 0, width, height);
        } finally {
            MemoryUtil.memFree(pixels);
        }
    }

    private static void paint(TextureAtlasSprite sprite, ByteBuffer pixels, int atlasWidth) {
        String name = sprite.name().getPath();
        int hash = name.hashCode();
        boolean tinted = name.contains("grass") && !name.endsWith("side") || name.contains("leaves") || name.contains("water");
        int r = tinted ? 200 : 96 + (hash & 0x7F), g = tinted ? 200 : 96 + (hash >> 8 & 0x7F), b = tinted ? 200 : 96 + (hash >> 16 & 0x7F);
        for (int y = 0; y < sprite.height(); y++) {
            for (int x = 0; x < sprite.width(); x++) {
                float speckle = 0.85F + (Mth.getSeed(x, hash, y) & 15) / 100.0F;
                int at = ((sprite.getY() + y) * atlasWidth + sprite.getX() + x) * 4;
                pixels.put(at, (byte) (r * speckle)).put(at + 1, (byte) (g * speckle)).put(at + 2, (byte) (b * speckle))
                        .put(at + 3, (byte) (name.contains("water") ? 180 : 255));
            }
        }
    }

    public GpuTextureView view() { return view; }

    public GpuSampler sampler() { return sampler; }

    @Override
    public void close() {
        view.close();
        texture.close();
        sampler.close();
    }
}
