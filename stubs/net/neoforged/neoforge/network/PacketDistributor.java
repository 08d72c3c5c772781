// Stand-in for NeoForge's PacketDistributor: encodes each payload with its registered StreamCodec, decodes it and runs the
// other side's handler: the server's at once, the client's on the client's next tick.
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PacketDistributor {
    private static final Logger LOGGER = LoggerFactory.getLogger("PacketDistributor");

    private PacketDistributor() {
    }

    /** Client to server: handled with the ServerPlayer that has the local player's UUID. */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        LocalPlayer local = Minecraft.getInstance().player;
        if (server == null || local == null) return;
        ServerPlayer player = server.getPlayerList().getPlayer(local.getUUID());
        for (CustomPacketPayload p : all(payload, payloads)) {
            CustomPacketPayload copy = roundTrip(p, PacketFlow.SERVERBOUND, server.registryAccess());
            if (player != null) deliver(copy, player, PacketFlow.SERVERBOUND);
        }
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (CustomPacketPayload p : all(payload, payloads)) toClient(player, p);
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) sendToPlayer(player, payload, payloads);
    }

    /** Every player in the entity's level other than the entity itself. */
    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (Player p : entity.level().players()) {
            if (p != entity && p instanceof ServerPlayer player) sendToPlayer(player, payload, payloads);
        }
    }

    private static void toClient(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload copy = roundTrip(payload, PacketFlow.CLIENTBOUND, player.server.registryAccess());
        Minecraft mc = Minecraft.getInstance();
        // As over the wire: that player's client handles the payload at the start of its next tick, so one
        // sent at login arrives once the client has joined, and one sent before a logout never does.
        mc.execute(() -> {
            LocalPlayer local = mc.player;
            if (local != null && local.serverPlayer() == player) deliver(copy, local, PacketFlow.CLIENTBOUND);
        });
    }

    private static CustomPacketPayload[] all(CustomPacketPayload payload, CustomPacketPayload[] more) {
        CustomPacketPayload[] out = new CustomPacketPayload[more.length + 1];
        out[0] = payload;
        System.arraycopy(more, 0, out, 1, more.length);
        return out;
    }

    private static <T extends CustomPacketPayload> NetworkRegistry.Entry<T> entry(T payload, PacketFlow flow) {
        @SuppressWarnings("unchecked")
        CustomPacketPayload.Type<T> type = (CustomPacketPayload.Type<T>) payload.type();
        NetworkRegistry.Entry<T> entry = NetworkRegistry.get(type);
        if (entry == null || entry.handler(flow) == null) {
            throw new UnsupportedOperationException("Payload " + type.id() + " is not registered to be sent " + flow);
        }
        return entry;
    }

    /** Encodes the payload into a fresh buffer and decodes it back, as the wire would. */
    private static <T extends CustomPacketPayload> T roundTrip(T payload, PacketFlow flow, RegistryAccess access) {
        NetworkRegistry.Entry<T> entry = entry(payload, flow);
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), access);
        entry.codec().encode(buf, payload);
        return entry.codec().decode(buf);
    }

    private static <T extends CustomPacketPayload> void deliver(T payload, Player receiver, PacketFlow flow) {
        IPayloadHandler<T> handler = entry(payload, flow).handler(flow);
        IPayloadContext context = new Context(receiver, flow);
        try {
            handler.handle(payload, context);
        } catch (RuntimeException e) {
            LOGGER.error("Failed to handle payload {} ({})", payload.type().id(), flow, e);
        }
    }

    private record Context(Player player, PacketFlow flow) implements IPayloadContext {
    }
}
