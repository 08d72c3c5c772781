// Working replacement for Minecraft's CommonComponents: shared translated labels.
package net.minecraft.network.chat;

public class CommonComponents {
    public static final Component OPTION_ON = Component.translatableWithFallback("options.on", "ON");
    public static final Component OPTION_OFF = Component.translatableWithFallback("options.off", "OFF");
}
