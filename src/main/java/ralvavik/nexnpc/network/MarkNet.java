package ralvavik.nexnpc.network;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import ralvavik.nexnpc.NexNPC;
import ralvavik.nexnpc.Perms;
import ralvavik.nexnpc.client.ClientHooks;

/** Quest mark packets: per-entity mark states and the shared mark config. Config
 * is bidirectional — the client either asks to {@code open} it (the server replies
 * with the current config) or sends a new config to save, which is broadcast with
 * {@code !open}. */
public final class MarkNet {
    private MarkNet() {}

    /** Quest marks as parallel lists of entity ids and their states. */
    public record Marks(List<Integer> ids, List<Integer> states) implements CustomPacketPayload {
        public static final Type<Marks> TYPE = new Type<>(NexNPC.id("quest_marks"));
        private static final StreamCodec<ByteBuf, List<Integer>> INTS =
                ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list());
        public static final StreamCodec<ByteBuf, Marks> CODEC = StreamCodec.composite(
                INTS, Marks::ids, INTS, Marks::states, Marks::new);
        @Override public Type<Marks> type() { return TYPE; }
    }

    public record Config(CompoundTag data, boolean open) implements CustomPacketPayload {
        public static final Type<Config> TYPE = new Type<>(NexNPC.id("mark_config"));
        public static final StreamCodec<ByteBuf, Config> CODEC = StreamCodec.composite(
                ByteBufCodecs.COMPOUND_TAG, Config::data,
                ByteBufCodecs.BOOL, Config::open, Config::new);
        @Override public Type<Config> type() { return TYPE; }
    }

    static void register(PayloadRegistrar r) {
        r.playToClient(Marks.TYPE, Marks.CODEC, (p, c) -> ClientHooks.questMarks(p.ids, p.states));
        r.playBidirectional(Config.TYPE, Config.CODEC, (p, c) -> {
            if (c.flow() == PacketFlow.CLIENTBOUND) { ClientHooks.markConfig(p.data, p.open); return; }
            if (!(c.player() instanceof ServerPlayer sp)
                    || !Perms.QUESTS.allows(sp)) return;
            ralvavik.nexnpc.quest.Marks m = ralvavik.nexnpc.quest.Marks.of(sp.server);
            if (p.open) {
                PacketDistributor.sendToPlayer(sp, new Config(m.config(), true));
                return;
            }
            m.setConfig(p.data);
            // Broadcast the new config to everyone, then forget each online player's marks.
            PacketDistributor.sendToAllPlayers(new Config(m.config(), false));
            for (ServerPlayer other : sp.server.getPlayerList().getPlayers()) {
                ralvavik.nexnpc.quest.Marks.forget(other.getUUID());
            }
        });
    }
}
