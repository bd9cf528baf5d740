// Stand-in for Minecraft's atlas sprite (net.minecraft.client.renderer.texture.TextureAtlasSprite), for building and running Pure Metal here.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

/** A rectangle of pixels in an atlas, with its normalised texture coordinates. */
public class TextureAtlasSprite {
    private final Identifier name;
    private final int x, y, width, height;
    private final float u0, v0, u1, v1;

    public TextureAtlasSprite(Identifier name, int x, int y, int width, int height, int atlasWidth, int atlasHeight) {
        this.name = name;
        this.x = x; this.y = y; this.width = width; this.height = height;
        this.u0 = (float) x / atlasWidth;
        this.v0 = (float) y / atlasHeight;
        this.u1 = (float) (x + width) / atlasWidth;
        this.v1 = (float) (y + height) / atlasHeight;
    }

    public Identifier name() { return name; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int width() { return width; }
    public int height() { return height; }

    public float getU0() { return u0; }
    public float getV0() { return v0; }
    public float getU1() { return u1; }
    public float getV1() { return v1; }

    /** U at {@code f} (0..1) across the sprite. */
    public float getU(float f) { return u0 + (u1 - u0) * f; }

    public float getV(float f) { return v0 + (v1 - v0) * f; }

    @Override public String toString() { return "TextureAtlasSprite{" + name + " at " + x + "," + y + "}"; }
}
