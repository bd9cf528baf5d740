// Stand-in for Minecraft's mouse button event (net.minecraft.client.input.MouseButtonEvent), for building and running Pure Metal here.
package net.minecraft.client.input;

/** A mouse button press at GUI coordinates; buttons are numbered as SDL numbers them (1 = left). */
public record MouseButtonEvent(double x, double y, int button) {
}
