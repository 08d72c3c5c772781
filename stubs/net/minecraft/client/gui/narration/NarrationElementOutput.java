// Stand-in for Minecraft's NarrationElementOutput: narration text is accepted and dropped.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

public interface NarrationElementOutput {
    void add(NarratedElementType type, Component contents);
}
