/*
 * Carries clone-tool NBT both ways over one payload type. The codec zips the compound into a byte
 * array of at most 1 << 22 (4,194,304) bytes and unzips it on read. On the client the tag goes to
 * ClientHooks.cloneData. On the server it is routed by its action string to Backups or Clones,
 * together with the sending player.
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
import ralvavik.nexnpc.clone.Backups;
import ralvavik.nexnpc.clone.Clones;

/** Clone-tool packets, multiplexed by an {@code action} tag. */
public final class CloneNet {
    private CloneNet() {}

    /** Bidirectional clone payload; the NBT rides zipped as a byte array. */
    public record Data(CompoundTag data) implements CustomPacketPayload {
        public static final Type<Data> TYPE = new Type<>(NexNPC.id("clone_data"));
        public static final StreamCodec<ByteBuf, Data> CODEC =
                ByteBufCodecs.byteArray(1 << 22).map(
                        b -> new Data(Network.unzip(b)),
                        d -> Network.zip(d.data));
        @Override public Type<Data> type() { return TYPE; }
    }

    static void register(PayloadRegistrar r) {
        r.playBidirectional(Data.TYPE, Data.CODEC, (p, c) -> {
            if (c.flow() == PacketFlow.CLIENTBOUND) {
                ClientHooks.cloneData(p.data);
                return;
            }
            // A server-bound packet whose context player is not a ServerPlayer is dropped
            // silently, because both handlers need one.
            if (!(c.player() instanceof ServerPlayer sp)) return;
            // An action such as "backup_list" goes to Backups, while every other action, including
            // a tag with no action key, reaches Clones.
            String action = p.data.getString("action");
            // Backup actions go to the backup handler; everything else is a clone action.
            if (action.startsWith("backup")) {
                Backups.handle(sp, p.data);
                return;
            }
            Clones.handle(sp, p.data);
        });
    }
}
