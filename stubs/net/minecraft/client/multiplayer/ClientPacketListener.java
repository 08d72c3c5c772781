// Stand-in for Minecraft's ClientPacketListener: a command typed by the local player runs at once as its server twin.
package net.minecraft.client.multiplayer;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;

public class ClientPacketListener {
    private final LocalPlayer player;

    // Stand-in constructor: the player whose commands this connection sends.
    public ClientPacketListener(LocalPlayer player) {
        this.player = player;
    }

    public void sendCommand(String command) {
        ServerPlayer twin = player.serverPlayer();
        twin.server.getCommands().performPrefixedCommand(twin.createCommandSourceStack(), command);
    }
}
