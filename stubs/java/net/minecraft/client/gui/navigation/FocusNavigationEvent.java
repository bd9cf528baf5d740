// Stand-in for Minecraft's GUI focus navigation event (net.minecraft.client.gui.navigation.FocusNavigationEvent), for building and running Pure Metal here.
package net.minecraft.client.gui.navigation;

public interface FocusNavigationEvent {
}
