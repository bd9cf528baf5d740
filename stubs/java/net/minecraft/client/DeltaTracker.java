// Stand-in for Minecraft's frame timing source (net.minecraft.client.DeltaTracker), for building and running Pure Metal here.
package net.minecraft.client;

/** Handed through the frame; the stand-in's frame code reads nothing from it yet. */
public class DeltaTracker {
}
