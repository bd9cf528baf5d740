// Stand-in for Sodium's camera transform (net.caffeinemc.mods.sodium.client.render.chunk.CameraTransform), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.client.render.chunk;

/** The camera position in world coordinates. */
public record CameraTransform(double x, double y, double z) {}
