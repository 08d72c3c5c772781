// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection (vanilla packets go nowhere but a stop-sound to the twin client).
package net.minecraft.server.network;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Unlike the game's listener, send drops every packet except a stop-sound, which stops matching
 * sounds on the twin client directly.
 */
public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final MinecraftServer server;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public void send(Packet<?> packet) {
        Minecraft mc = Minecraft.getInstance();
        if (packet instanceof ClientboundStopSoundPacket stop && mc.player != null && mc.player.getUUID().equals(player.getUUID())) {
            for (SoundInstance s : List.copyOf(mc.getSoundManager().played())) {
                if (s.getLocation().equals(stop.getName())) mc.getSoundManager().stop(s);
            }
        }
    }
}
