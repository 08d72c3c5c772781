// Stand-in for Minecraft's Gui (the HUD): holds the chat.
package net.minecraft.client.gui;

import java.util.List;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

public class Gui {
    private final ChatComponent chat;

    // Stand-in constructor: the list that records every chat message.
    public Gui(List<Component> chatLog) {
        this.chat = new ChatComponent(chatLog);
    }

    public ChatComponent getChat() {
        return chat;
    }
}
