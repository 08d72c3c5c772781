/*
 * Defines one client-bound payload that pairs an entity id with an NBT compound. register binds
 * its type and codec on the given registrar, and on arrival the handler passes both fields
 * straight to ClientHooks.cine without any checks.
 */
package ralvavik.nexnpc.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import ralvavik.nexnpc.NexNPC;
import ralvavik.nexnpc.client.ClientHooks;

/** Server → client cinematic data for an entity, handed to the client hooks. */
public final class CineNet {
    private CineNet() {}

    static void register(PayloadRegistrar r) {
        r.playToClient(Cine.TYPE, Cine.CODEC,
                (p, c) -> ClientHooks.cine(p.entity(), p.data()));
    }

    public record Cine(int entity, CompoundTag data) implements CustomPacketPayload {
        public static final Type<Cine> TYPE = new Type<>(NexNPC.id("cine"));
        /**
         * The id is written as a VarInt and then the compound, and both are read back in that
         * order into the constructor, so both sides must use the same field order.
         */
        public static final StreamCodec<ByteBuf, Cine> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Cine::entity,
                ByteBufCodecs.COMPOUND_TAG, Cine::data, Cine::new);
        @Override public Type<Cine> type() { return TYPE; }
    }
}
