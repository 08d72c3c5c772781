// Stand-in for Minecraft's ChatComponent: messages added to chat go to the client's chat log.
package net.minecraft.client.gui.components;

import java.util.List;

import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final List<Component> log;

    // Stand-in constructor: the list that records every chat message.
    public ChatComponent(List<Component> log) {
        this.log = log;
    }

    public void addMessage(Component message) {
        log.add(message);
    }
}
