// Stand-in for Minecraft's game-load completion token (net.minecraft.client.GameLoadCookie), for building and running Pure Metal here.
package net.minecraft.client;

/** Handed to the client when loading is done; it carries when loading began. */
public record GameLoadCookie(long startNanos) {
}
