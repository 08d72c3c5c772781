// Working replacement for Minecraft's FormattedText: text that can be laid out; here it exposes its plain string.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();
}
