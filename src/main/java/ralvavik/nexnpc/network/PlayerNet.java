/*
 * Carries the player editor's traffic as one NBT payload type in both directions, with each
 * message told apart by its "action" string. The client's requests arrive through register into
 * handle. handle answers "advancements" and "list" directly. Any other action edits an online
 * target player and is answered with that player's full state from detail. openHub starts the flow
 * from the server side with a "hub" action.
 */
package ralvavik.nexnpc.network;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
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
import ralvavik.nexnpc.dialog.Dialogs;
import ralvavik.nexnpc.faction.Factions;
import ralvavik.nexnpc.quest.Quests;

/** Player editing: list players, view/edit one player's quests, dialogs and
 * factions. Gated by the {@code players} perm, except the advancement list. */
public final class PlayerNet {
    private PlayerNet() {}

    /**
     * Crosses the wire as a byte array made by Network.zip and read back by Network.unzip; every
     * message here, either way, uses this one type.
     */
    public record Data(CompoundTag data) implements CustomPacketPayload {
        public static final Type<Data> TYPE = new Type<>(NexNPC.id("player_data"));
        /**
         * The byte array codec caps the array at 4,194,304 bytes, so a larger encoded tag fails on
         * the wire.
         */
        public static final StreamCodec<ByteBuf, Data> CODEC = ByteBufCodecs.byteArray(4_194_304)
                .map(b -> new Data(Network.unzip(b)), d -> Network.zip(d.data));
        @Override public Type<Data> type() { return TYPE; }
    }

    /** Tell the client to open the hub for the given NPC. */
    public static void openHub(ServerPlayer player, int npc) {
        CompoundTag tag = new CompoundTag();
        tag.putString("action", "hub");
        tag.putInt("npc", npc);
        PacketDistributor.sendToPlayer(player, new Data(tag));
    }

    /**
     * Starts every list entry in the replies; callers add extra keys such as times, color or
     * points to it.
     */
    private static CompoundTag entry(int id, String name) {
        CompoundTag e = new CompoundTag();
        e.putInt("id", id);
        e.putString("name", name);
        return e;
    }

    private static ListTag names(Map<Integer, String> map) {
        ListTag list = new ListTag();
        map.forEach((id, name) -> list.add(entry(id, name)));
        return list;
    }

    /**
     * Quest names come from the server's quest list and dialog names from the server's dialogs,
     * with "#" plus the id as fallback, so a quest 7 that no longer exists shows as "#7". Every
     * server faction is listed with the target's points. The full quest and dialog name lists let
     * the client offer ids the target has not touched.
     */
    private static CompoundTag detail(ServerPlayer admin, ServerPlayer target) {
        CompoundTag tag = new CompoundTag();
        tag.putString("action", "player");
        tag.putUUID("uuid", target.getUUID());
        tag.putString("name", target.getGameProfile().getName());
        Quests all = Quests.of(admin.server);
        var data = Quests.data(target);
        ListTag active = new ListTag();
        for (int id : data.active.keySet()) {
            var q = all.get(id);
            active.add(entry(id, q == null ? "#" + id : q.name));
        }
        ListTag done = new ListTag();
        for (var d : data.done.values()) {
            var q = all.get(d.quest());
            CompoundTag e = entry(d.quest(), q == null ? "#" + d.quest() : q.name);
            e.putInt("times", d.times());
            done.add(e);
        }
        var dialogNames = Dialogs.names(admin.server);
        ListTag read = new ListTag();
        for (int id : target.getData(Factions.READ_DIALOGS)) read.add(entry(id, dialogNames.getOrDefault(id, "#" + id)));
        ListTag factions = new ListTag();
        for (var f : Factions.of(admin.server).list()) {
            CompoundTag e = entry(f.id(), f.name());
            e.putInt("color", f.color());
            e.putInt("points", Factions.points(target, f));
            factions.add(e);
        }
        tag.put("active", active);
        tag.put("done", done);
        tag.put("read", read);
        tag.put("factions", factions);
        tag.put("all_quests", names(Quests.names(admin.server)));
        tag.put("all_dialogs", names(dialogNames));
        return tag;
    }

    /**
     * Denied requests are dropped without a reply: the advancement list needs the dialogs or
     * quests perm, everything else needs the players perm.
     */
    private static void handle(ServerPlayer admin, CompoundTag d) {
        String action = d.getString("action");
        if (action.equals("advancements")) {
            if (!(Perms.DIALOGS.allows(admin) || Perms.QUESTS.allows(admin))) return;
        } else if (!Perms.PLAYERS.allows(admin)) return;
        if (action.equals("advancements")) {
            // Every advancement the server knows about that has a display,
            // unlocked or not.
            CompoundTag reply = new CompoundTag();
            reply.putString("action", "advancements");
            ListTag list = new ListTag();
            // Advancements without a display are skipped; titles go as JSON text, and an icon only
            // when its stack is not empty.
            for (AdvancementHolder h : admin.server.getAdvancements().getAllAdvancements()) {
                var display = h.value().display();
                if (display.isEmpty()) continue;
                CompoundTag e = new CompoundTag();
                e.putString("id", h.id().toString());
                e.putString("title", Component.Serializer
                        .toJson(display.get().getTitle(), admin.registryAccess()));
                if (!display.get().getIcon().isEmpty())
                    e.put("icon", display.get().getIcon().save(admin.registryAccess()));
                list.add(e);
            }
            reply.put("list", list);
            PacketDistributor.sendToPlayer(admin, new Data(reply));
            return;
        }
        if (action.equals("list")) {
            CompoundTag reply = new CompoundTag();
            reply.putString("action", "list");
            ListTag players = new ListTag();
            for (ServerPlayer p : admin.server.getPlayerList().getPlayers()) {
                CompoundTag e = new CompoundTag();
                e.putUUID("uuid", p.getUUID());
                e.putString("name", p.getGameProfile().getName());
                players.add(e);
            }
            reply.put("players", players);
            PacketDistributor.sendToPlayer(admin, new Data(reply));
            return;
        }
        // Edits name the target by uuid; a request without one, or for an offline player, gets no
        // reply.
        if (!d.hasUUID("uuid")) return;
        UUID uuid = d.getUUID("uuid");
        ServerPlayer target = admin.server.getPlayerList().getPlayer(uuid);
        if (target == null) return; // must be online to edit
        // A missing id reads as 0, so an edit without one applies to id 0.
        int id = d.getInt("id");
        switch (action) {
            case "quest_start" -> Quests.start(target, id);
            case "quest_complete" -> Quests.adminComplete(target, id);
            case "quest_reset" -> Quests.reset(target, id);
            case "dialog_read", "dialog_unread" -> {
                // Removing by Integer.valueOf removes the value, not an index; removing before
                // adding keeps each id at most once, so marking dialog 5 read twice leaves a
                // single 5.
                List<Integer> read = new ArrayList<>(target.getData(Factions.READ_DIALOGS));
                read.remove(Integer.valueOf(id));
                if (action.equals("dialog_read")) read.add(id);
                target.setData(Factions.READ_DIALOGS, read);
            }
            case "faction_set" -> {
                var f = Factions.of(admin.server).get(id);
                Factions.setPoints(target, f, d.getInt("value"));
            }
            default -> {}
        }
        // Every action that gets here, unknown ones included, is answered with the target's
        // refreshed detail.
        PacketDistributor.sendToPlayer(admin, new Data(detail(admin, target)));
    }

    static void register(PayloadRegistrar r) {
        // Clientbound data goes to the client hooks; serverbound data is handled only when the
        // sender is a server player.
        r.playBidirectional(Data.TYPE, Data.CODEC, (p, c) -> {
            if (c.flow() == PacketFlow.CLIENTBOUND) {
                ClientHooks.playerData(p.data());
                return;
            }
            if (c.player() instanceof ServerPlayer player) handle(player, p.data());
        });
    }
}
