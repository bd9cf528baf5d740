// Stand-in for Minecraft's shared text constants (net.minecraft.network.chat.CommonComponents), for building and running Pure Metal here.
package net.minecraft.network.chat;

public final class CommonComponents {
    public static final Component OPTION_ON = Component.translatableWithFallback("options.on", "ON");
    public static final Component OPTION_OFF = Component.translatableWithFallback("options.off", "OFF");

    private CommonComponents() {
    }
}
