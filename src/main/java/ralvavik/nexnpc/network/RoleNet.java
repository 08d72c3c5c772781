/*
 * Carries roles screen data as one compound tag payload in both directions. Tags from the server
 * reach the client through ClientHooks.roleData. Tags from a client go to Roles.handle together
 * with the sending server player.
 */
package ralvavik.nexnpc.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import ralvavik.nexnpc.NexNPC;
import ralvavik.nexnpc.client.ClientHooks;
import ralvavik.nexnpc.role.Roles;

/** Roles screen data in both directions; the server side is handled by
 * {@link Roles#handle}. */
public final class RoleNet {
    private RoleNet() {}

    public record Data(CompoundTag data) implements CustomPacketPayload {
        public static final Type<Data> TYPE = new Type<>(NexNPC.id("role_data"));
        /**
         * The byte array made by Network.zip is capped at 2,097,152 bytes, so a larger encoded tag
         * fails on the wire.
         */
        public static final StreamCodec<ByteBuf, Data> CODEC = ByteBufCodecs.byteArray(2_097_152)
                .map(b -> new Data(Network.unzip(b)), d -> Network.zip(d.data));
        @Override public Type<Data> type() { return TYPE; }
    }

    static void register(PayloadRegistrar r) {
        r.playBidirectional(Data.TYPE, Data.CODEC, (p, c) -> {
            if (c.flow() == PacketFlow.CLIENTBOUND) {
                ClientHooks.roleData(p.data());
                return;
            }
            // Serverbound data whose context holds no server player is dropped.
            if (c.player() instanceof ServerPlayer player) Roles.handle(player, p.data());
        });
    }
}
