// Stand-in for Minecraft's sprite material (net.minecraft.client.resources.model.Material), for building and running Pure Metal here.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** A texture resolved to its sprite in the block atlas. */
public record Material(TextureAtlasSprite sprite) {}
