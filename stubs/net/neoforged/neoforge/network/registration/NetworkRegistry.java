// Stand-in for NeoForge's NetworkRegistry: the codec and per-direction handlers of each registered payload type.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    private static final Map<CustomPacketPayload.Type<?>, Entry<?>> ENTRIES = new ConcurrentHashMap<>();

    private NetworkRegistry() {
    }

    static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> toClient, IPayloadHandler<T> toServer) {
        if (ENTRIES.putIfAbsent(type, new Entry<>(codec, toClient, toServer)) != null) {
            throw new IllegalStateException("Payload " + type.id() + " is already registered");
        }
    }

    /** The registration of a payload type, or null if it was never registered. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> Entry<T> get(CustomPacketPayload.Type<T> type) {
        return (Entry<T>) ENTRIES.get(type);
    }

    public record Entry<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> toClient, IPayloadHandler<T> toServer) {
        /** The handler for the given direction, or null if the payload can't travel that way. */
        public IPayloadHandler<T> handler(PacketFlow flow) {
            return flow == PacketFlow.CLIENTBOUND ? toClient : toServer;
        }
    }
}
