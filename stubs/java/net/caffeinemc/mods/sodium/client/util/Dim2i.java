// Stand-in for Sodium's rectangle (net.caffeinemc.mods.sodium.client.util.Dim2i), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.client.util;

public record Dim2i(int x, int y, int width, int height) {}
