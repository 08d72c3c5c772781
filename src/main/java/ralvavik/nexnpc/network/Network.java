/*
 * Defines the mod's client-server packets for NPC editing, nearby lists, dialogs and factions, and
 * registers a handler for each. register() passes one shared registrar to the other Net classes,
 * then binds each payload record to its handler. Server-bound handlers first check rights through
 * target() or Perms, then change NPCs, conversations or factions, and reply through
 * PacketDistributor. The dialog manager keeps a shared set of viewer UUIDs: a request adds the
 * sender, a close removes them, and each save, rename or delete is pushed to the other viewers.
 * Bulk manager data travels in DialogData, which gzips its compound on the wire.
 */
package ralvavik.nexnpc.network;

import io.netty.buffer.ByteBuf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import ralvavik.nexnpc.NexNPC;
import ralvavik.nexnpc.Perms;
import ralvavik.nexnpc.client.ClientHooks;
import ralvavik.nexnpc.clone.Backups;
import ralvavik.nexnpc.dialog.Conversation;
import ralvavik.nexnpc.dialog.Dialogs;
import ralvavik.nexnpc.entity.NexNpc;
import ralvavik.nexnpc.entity.NpcSettings;
import ralvavik.nexnpc.entity.NpcStats;
import ralvavik.nexnpc.faction.Faction;
import ralvavik.nexnpc.faction.Factions;
import ralvavik.nexnpc.menu.NpcEquipmentMenu;
import ralvavik.nexnpc.quest.Quests;

/**
 * Every member is static; DIALOG_VIEWERS is the only mutable state, and every handler registered
 * below shares it.
 */
public final class Network {

    /** Sub-action codes carried by {@link NpcAction}. */
    public static final int ACTION_DELETE = 0;
    /**
     * These values travel as VarInts in NpcAction and are matched in the NpcAction handler, so
     * client and server must agree on them; a value with no match makes the handler do nothing.
     */
    public static final int ACTION_EQUIPMENT = 1;
    public static final int ACTION_EDIT = 2;
    public static final int ACTION_GOTO = 3;
    public static final int ACTION_BRING = 4;
    public static final int ACTION_RESTORE = 5;

    /** Nearby-list radius, in blocks. */
    public static final int NEARBY_RADIUS = 64;

    /**
     * Players who currently have a dialog manager open. New or changed
     * conversations are broadcast to them live.
     */
    private static final Set<UUID> DIALOG_VIEWERS = new HashSet<>();

    /** Send a player their nearby NPCs, sorted by distance. */
    public static void sendNearby(ServerPlayer player) {
        // Each entry keeps the NPC's entity id, so the client can name that NPC in a later
        // NpcAction.
        List<NearbyEntry> list = new ArrayList<>();
        // The search box is the player's box grown by the radius on every axis, a cube; its
        // corners are cut off, so only NPCs under the radius that target() allows are listed.
        for (NexNpc npc : player.serverLevel().getEntitiesOfClass(NexNpc.class,
                player.getBoundingBox().inflate(NEARBY_RADIUS),
                n -> n.distanceToSqr(player) < NEARBY_RADIUS * NEARBY_RADIUS)) {
            // The distance is the square root of the squared distance cast to int, so it
            // truncates: 10.9 blocks is listed as 10.
            list.add(new NearbyEntry(npc.getId(), npc.settings().name(),
                    npc.settings().title(), (int) Math.sqrt(npc.distanceToSqr(player))));
        }
        // The sort is ascending on the truncated distance and List.sort is stable, so NPCs at 10.2
        // and 10.8 blocks tie and keep their search order.
        list.sort(Comparator.comparingInt(NearbyEntry::distance));
        // An empty list is still sent, so the client gets a reply even when nothing is near.
        PacketDistributor.sendToPlayer(player, new NearbyList(list));
    }

    private Network() {}

    /**
     * Reads gzipped NBT back into a compound, charging at most 0x1000000 bytes to the accounter
     * while reading. Any IOException, such as input that is not gzip, gives an empty compound
     * instead of failing the packet.
     */
    static CompoundTag unzip(byte[] bytes) {
        try {
            return NbtIo.readCompressed(new ByteArrayInputStream(bytes), NbtAccounter.create(0x1000000L));
        } catch (IOException e) {
            return new CompoundTag();
        }
    }

    /**
     * Gzips a compound for the DialogData wire form; if writing fails it returns an empty array,
     * which unzip() then reads back as an empty compound.
     */
    static byte[] zip(CompoundTag tag) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            NbtIo.writeCompressed(tag, out);
            return out.toByteArray();
        } catch (IOException e) {
            return new byte[0];
        }
    }

    /**
     * Encodes through a registry-aware NBT context, so registry-backed values inside conversations
     * can be written; getOrThrow() throws if the list fails to encode, so one bad entry stops the
     * whole send.
     */
    public static Tag encodeConversations(List<Conversation> list, HolderLookup.Provider provider) {
        return Conversation.LIST_CODEC
                .encodeStart(provider.createSerializationContext(NbtOps.INSTANCE), list)
                .getOrThrow();
    }

    /**
     * A null tag, or one that fails to parse, gives an empty list and never null; the save path
     * below then stores nothing.
     */
    public static List<Conversation> decodeConversations(Tag tag, HolderLookup.Provider provider) {
        if (tag == null) return List.of();
        return Conversation.LIST_CODEC
                .parse(provider.createSerializationContext(NbtOps.INSTANCE), tag)
                .result().orElse(List.of());
    }

    /** The dialog-manager payload: the factions, every conversation on this server and the quest names. */
    public static CompoundTag dialogManagerTag(MinecraftServer server) {
        // Builds on factionsTag(), so the result holds three keys: "list" for factions,
        // "conversations" and "quests".
        CompoundTag tag = factionsTag(server);
        tag.put("conversations", encodeConversations(Dialogs.of(server).list(), server.registryAccess()));
        tag.put("quests", QuestNet.names(Quests.names(server)));
        return tag;
    }

    /** What the editor needs to populate its dialog, quest and faction pickers. */
    public static CompoundTag editorExtra(MinecraftServer server) {
        // Uses the same faction base as the manager tag, but sends dialogs only as id and name
        // pairs, one compound per entry under "dialogs".
        CompoundTag tag = factionsTag(server);
        ListTag names = new ListTag();
        Dialogs.names(server).forEach((id, name) -> {
            CompoundTag e = new CompoundTag();
            e.putInt("id", id);
            e.putString("name", name);
            names.add(e);
        });
        tag.put("dialogs", names);
        tag.put("quests", QuestNet.names(Quests.names(server)));
        return tag;
    }

    /** The world's factions, wrapped in a compound tag. */
    public static CompoundTag factionsTag(MinecraftServer server) {
        return encode(Factions.of(server).list());
    }

    /** Encode a faction list into a compound tag under "list". */
    public static CompoundTag encode(List<Faction> list) {
        CompoundTag tag = new CompoundTag();
        // getOrThrow() turns an encode failure into an exception rather than an empty list.
        tag.put("list", Faction.LIST_CODEC.encodeStart(NbtOps.INSTANCE, list).getOrThrow());
        return tag;
    }

    /** Decode a compound tag back into a faction list. */
    public static List<Faction> decode(CompoundTag tag) {
        // A list that fails to parse comes back empty, so callers cannot tell bad data from no
        // factions; the faction save handler below parses on its own instead of calling this.
        return Faction.LIST_CODEC.parse(NbtOps.INSTANCE, tag.get("list"))
                .result().orElse(List.of());
    }

    /** Drop a player from the dialog broadcast set. */
    public static void forget(UUID id) {
        // The "close" message in the DialogData handler does the same removal; ids left here while
        // their player is offline are pruned on the next broadcast.
        DIALOG_VIEWERS.remove(id);
    }

    /** Add a player to the dialog broadcast set (manager opened by /npcpao dialogs). */
    public static void watch(UUID id) {
        // Adding an id that is already present changes nothing, since the set holds each UUID
        // once.
        DIALOG_VIEWERS.add(id);
    }

    /**
     * Push updated conversations to everyone else with the manager open.
     * {@code deleted} is a conversation id to remove, or -1.
     */
    private static void broadcastDialogs(ServerPlayer author, List<Conversation> updated, int deleted) {
        // One tag is built here and shared by every recipient's packet.
        CompoundTag tag = new CompoundTag();
        tag.put("dialog_update", encodeConversations(updated, author.server.registryAccess()));
        // The key is left out when deleted is negative, so -1 never goes on the wire.
        if (deleted >= 0) tag.putInt("deleted", deleted);

        // The loop runs over a copy because offline ids are removed from the live set inside it,
        // which would otherwise break the HashSet iterator.
        for (UUID id : List.copyOf(DIALOG_VIEWERS)) {
            ServerPlayer p = author.server.getPlayerList().getPlayer(id);
            if (p == null) {
                DIALOG_VIEWERS.remove(id); // offline
                continue;
            }
            // The author is skipped by identity, so only the other viewers receive the update.
            if (p != author) PacketDistributor.sendToPlayer(p, new DialogData(tag));
        }
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // Every payload registered here and by the Net classes shares this one registrar and its
        // version string "1".
        PayloadRegistrar r = event.registrar("1");

        QuestNet.register(r);
        CloneNet.register(r);
        PlayerNet.register(r);
        MarkNet.register(r);
        CineNet.register(r);
        RoleNet.register(r);

        /* ---- NPC editor ---- */
        r.playToClient(OpenEditor.TYPE, OpenEditor.CODEC, (p, c) ->
                ClientHooks.openEditor(p.entityId(), p.settings(), p.stats(), p.factions()));

        // target() returns null for a player without edit rights or for an NPC 64 or more blocks
        // away, and the save is then dropped without a reply.
        r.playToServer(SaveNpc.TYPE, SaveNpc.CODEC, (p, c) -> {
            NexNpc npc = target((ServerPlayer) c.player(), p.entityId());
            if (npc == null) return;
            npc.applyStats(NpcStats.fromTag(p.stats()));
            // Health is reset after applyStats so it fills the maximum set by the new stats; done
            // first, it would take the old maximum.
            npc.setHealth(npc.getMaxHealth());
            npc.apply(NpcSettings.fromTag(p.settings()));
            // The backup is stored last, so it records both the new stats and the new settings.
            Backups.store(npc);
        });

        // Every action goes through target(), so the same edit right and 64-block reach apply to
        // all of them, goto included.
        r.playToServer(NpcAction.TYPE, NpcAction.CODEC, (p, c) -> {
            ServerPlayer player = (ServerPlayer) c.player();
            NexNpc npc = target(player, p.entityId());
            if (npc == null) return;

            if (p.action() == ACTION_DELETE) {
                // The flag is set before discard(), so it is already true while the entity is
                // being removed.
                npc.deleting = true;
                npc.discard();
            } else if (p.action() == ACTION_RESTORE) {
                npc.restore();
            } else if (p.action() == ACTION_GOTO) {
                // The player moves to the NPC's exact coordinates; target() only finds NPCs in the
                // player's own level, so no level change is needed.
                player.teleportTo(npc.getX(), npc.getY(), npc.getZ());
            } else if (p.action() == ACTION_BRING) {
                npc.teleportTo(player.getX(), player.getY(), player.getZ());
                // The NPC's home becomes the player's block position, so the move is kept in its
                // settings and not only in its current position.
                npc.apply(npc.settings().withHome(player.blockPosition()));
            } else if (p.action() == ACTION_EDIT) {
                // The factions field of OpenEditor carries editorExtra(), which holds the faction
                // list plus the dialog and quest names.
                PacketDistributor.sendToPlayer(player, new OpenEditor(
                        npc.getId(), npc.settings().toTag(), npc.stats().toTag(),
                        editorExtra(player.server)));
            } else if (p.action() == ACTION_EQUIPMENT) {
                // Open a menu over the NPC's own equipment slots.
                player.openMenu(new SimpleMenuProvider(
                        (id, inv, pl) -> new NpcEquipmentMenu(id, inv, npc),
                        Component.translatable(NexNPC.key("gui.equipment"))));
            }
        });

        /* ---- Dialogs ---- */
        r.playToClient(DialogShow.TYPE, DialogShow.CODEC, (p, c) ->
                ClientHooks.showDialog(p.npcId(), p.speaker(), p.text(),
                        p.indexes(), p.options(), p.sound(), p.style(), p.theme(), p.color()));

        r.playToClient(NpcSay.TYPE, NpcSay.CODEC, (p, c) ->
                ClientHooks.npcSay(p.entityId(), p.text()));

        r.playToClient(NearbyList.TYPE, NearbyList.CODEC, (p, c) ->
                ClientHooks.showNearby(p.entries()));

        r.playToServer(DialogChoose.TYPE, DialogChoose.CODEC, (p, c) ->
                Dialogs.choose((ServerPlayer) c.player(), p.index()));

        // Both directions share one payload type; the flow decides whether this is the client
        // opening its manager or the server handling a manager message.
        r.playBidirectional(DialogData.TYPE, DialogData.CODEC, (p, c) -> {
            if (c.flow() == PacketFlow.CLIENTBOUND) {
                ClientHooks.openDialogs(p.data());
                return;
            }

            // Messages from players without the dialog permission are dropped before any key is
            // read.
            if (!(c.player() instanceof ServerPlayer player) || !Perms.DIALOGS.allows(player)) return;
            Dialogs dialogs = Dialogs.of(player.server);
            // Keys are checked in a fixed order, close, request, rename_category, delete, then
            // save, and each match returns, so one message makes one kind of change.
            CompoundTag d = p.data();

            // Opening or leaving the manager.
            if (d.getBoolean("close")) {
                DIALOG_VIEWERS.remove(player.getUUID());
                return;
            }

            if (d.getBoolean("request")) {
                // The sender joins the viewer set before the reply is built, so changes other
                // players make from now on reach them.
                DIALOG_VIEWERS.add(player.getUUID());
                CompoundTag reply = dialogManagerTag(player.server);
                // Echo back the context keys the request carried.
                for (String k : new String[]{"npc", "edit", "create"})
                    if (d.contains(k)) reply.put(k, d.get(k).copy());
                PacketDistributor.sendToPlayer(player, new DialogData(reply));
                return;
            }

            if (d.contains("rename_category")) {
                String from = d.getString("rename_category");
                // A blank or whitespace-only target becomes "General": renaming "Town" to "  "
                // moves every "Town" conversation into "General".
                String to = d.getString("to").trim().isEmpty() ? "General" : d.getString("to").trim();
                List<Conversation> changed = new ArrayList<>();
                for (Conversation conv : dialogs.list())
                    if (conv.category.equals(from)) {
                        // Each match is changed in place and put back, so the stored copy holds
                        // the new category.
                        conv.category = to;
                        dialogs.put(conv);
                        changed.add(conv);
                    }
                // Only the changed conversations are broadcast; if none matched, the other viewers
                // still get an empty update.
                broadcastDialogs(player, changed, -1);
                return;
            }

            if (d.contains("delete")) {
                dialogs.remove(d.getInt("delete"));
                // Viewers get an empty update list with the removed id under "deleted".
                broadcastDialogs(player, List.of(), d.getInt("delete"));
                return;
            }

            // Everything past here is a save; an absent or unparseable "conversations" key gives
            // an empty list, so nothing is stored, though an empty broadcast still goes out.
            List<Conversation> saved = decodeConversations(d.get("conversations"), player.server.registryAccess());

            // "New" saves reuse the creator's placeholder id; if that id is
            // already taken, remap it so the copy doesn't overwrite the original.
            if (d.getBoolean("new") && !saved.isEmpty()) {
                // Only the first saved conversation is treated as new and checked for an id clash.
                if (dialogs.get(saved.get(0).id) != null) {
                    int old = saved.get(0).id;
                    // The new id is one past the highest stored id: with ids 0, 3 and 7 stored,
                    // the copy gets 8. Gaps are not reused.
                    int id = dialogs.list().stream().mapToInt(x -> x.id).max().orElse(-1) + 1;
                    saved.get(0).id = id;
                    // The reply carries only the new and old ids, so the creator's client can
                    // relabel its placeholder.
                    CompoundTag reply = new CompoundTag();
                    reply.putInt("assigned", id);
                    reply.putInt("old", old);
                    PacketDistributor.sendToPlayer(player, new DialogData(reply)); // tell the creator
                }
            }
            // The remap runs before storing and broadcasting, so the store and the other viewers
            // both see the final id.
            saved.forEach(dialogs::put);
            broadcastDialogs(player, saved, -1);

            // The first saved conversation, after any remap, is added to the NPC whose entity id
            // is under "assign", but only if its list does not already hold that id.
            if (d.contains("assign") && !saved.isEmpty()) {
                // The entity is looked up in the sender's current level.
                Entity found = player.serverLevel().getEntity(d.getInt("assign"));
                if (found instanceof NexNpc npc) {
                    // The NPC's dialog ids are copied into a mutable list before adding, then
                    // applied back through withDialogs.
                    List<Integer> ids = new ArrayList<>(npc.settings().dialogs());
                    if (!ids.contains(saved.get(0).id)) ids.add(saved.get(0).id);
                    npc.apply(npc.settings().withDialogs(ids));
                }
            }
        });

        /* ---- Factions ---- */
        r.playBidirectional(FactionList.TYPE, FactionList.CODEC, (p, c) -> {
            // As with DialogData, the flow picks between the client side, which opens the sheet,
            // and the server side.
            if (c.flow() == PacketFlow.CLIENTBOUND) {
                ClientHooks.openFactions(p.factions());
                return;
            }

            // Players without the faction permission are ignored, whether they ask to open or to
            // save.
            if (!(c.player() instanceof ServerPlayer player) || !Perms.FACTIONS.allows(player)) return;
            if (p.open()) {
                // An open request gets back the whole faction list with the open flag set, and the
                // client branch above shows it as the sheet.
                CompoundTag reply = factionsTag(player.server);
                // Echo the NPC's entity id back with the list.
                if (p.factions().contains("npc"))
                    reply.putInt("npc", p.factions().getInt("npc"));
                PacketDistributor.sendToPlayer(player, new FactionList(reply, true));
            } else {
                // A sheet that fails to parse changes nothing (decode would make it an empty list,
                // which clears every faction); an empty sheet that parses still clears them.
                Faction.LIST_CODEC.parse(NbtOps.INSTANCE, p.factions().get("list")).result()
                        .ifPresent(Factions.of(player.server)::replaceAll);
            }
        });
    }

    /**
     * Returns the NPC only if the player may edit NPCs, the id names a NexNpc in the player's
     * level, and it is under 64 blocks away; squared distances are compared, so 63.9 blocks passes
     * and 64.0 fails.
     */
    private static NexNpc target(ServerPlayer player, int entityId) {
        if (!NexNpc.canEdit(player)) return null;
        return player.serverLevel().getEntity(entityId) instanceof NexNpc npc
                && npc.distanceToSqr(player) < 64 * 64 ? npc : null;
    }

    /** One row of the nearby list: enough to render and to target an action. */
    public record NearbyEntry(int id, String name, String title, int distance) {
        /**
         * Fields go on the wire in the order listed, id, name, title, distance, and the
         * constructor takes them in the same order.
         */
        public static final StreamCodec<ByteBuf, NearbyEntry> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, NearbyEntry::id,
                ByteBufCodecs.STRING_UTF8, NearbyEntry::name,
                ByteBufCodecs.STRING_UTF8, NearbyEntry::title,
                ByteBufCodecs.VAR_INT, NearbyEntry::distance,
                NearbyEntry::new);
    }

    /** Server -> client: the NPCs near the player, nearest first. */
    public record NearbyList(List<NearbyEntry> entries) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<NearbyList> TYPE =
                new CustomPacketPayload.Type<>(NexNPC.id("nearby"));
        /**
         * A length-prefixed list, with each entry written by the entry codec above.
         */
        public static final StreamCodec<ByteBuf, NearbyList> CODEC =
                NearbyEntry.CODEC.apply(ByteBufCodecs.list()).map(NearbyList::new, NearbyList::entries);
        @Override public Type<NearbyList> type() { return TYPE; }
    }

    /** Server -> client: open the editor with the NPC in hand. */
    public record OpenEditor(int entityId, CompoundTag settings, CompoundTag stats, CompoundTag factions) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<OpenEditor> TYPE =
                new CustomPacketPayload.Type<>(NexNPC.id("open_editor"));
        /**
         * The entity id goes as a VarInt, then the three compounds in order; when sent by the EDIT
         * action, factions holds the editorExtra() tag.
         */
        public static final StreamCodec<ByteBuf, OpenEditor> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, OpenEditor::entityId,
                ByteBufCodecs.COMPOUND_TAG, OpenEditor::settings,
                ByteBufCodecs.COMPOUND_TAG, OpenEditor::stats,
                ByteBufCodecs.COMPOUND_TAG, OpenEditor::factions,
                OpenEditor::new);
        @Override public Type<OpenEditor> type() { return TYPE; }
    }

    /** Client -> server: save the edited settings and stats. */
    public record SaveNpc(int entityId, CompoundTag settings, CompoundTag stats) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<SaveNpc> TYPE =
                new CustomPacketPayload.Type<>(NexNPC.id("save_npc"));
        public static final StreamCodec<ByteBuf, SaveNpc> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, SaveNpc::entityId,
                ByteBufCodecs.COMPOUND_TAG, SaveNpc::settings,
                ByteBufCodecs.COMPOUND_TAG, SaveNpc::stats,
                SaveNpc::new);
        @Override public Type<SaveNpc> type() { return TYPE; }
    }

    /** Client -> server: an action on one NPC; see the ACTION_* codes. */
    public record NpcAction(int entityId, int action) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<NpcAction> TYPE =
                new CustomPacketPayload.Type<>(NexNPC.id("npc_action"));
        /**
         * The entity id comes first, then the action code, both as VarInts.
         */
        public static final StreamCodec<ByteBuf, NpcAction> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, NpcAction::entityId,
                ByteBufCodecs.VAR_INT, NpcAction::action,
                NpcAction::new);
        @Override public Type<NpcAction> type() { return TYPE; }
    }

    /**
     * Faction sheet traffic. Server -> client carries the faction list and
     * opens the sheet; client -> server carries the sheet back to be saved,
     * or {@code open} to request it.
     */
    public record FactionList(CompoundTag factions, boolean open) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<FactionList> TYPE =
                new CustomPacketPayload.Type<>(NexNPC.id("factions"));
        /**
         * The open flag follows the compound; a client-to-server message with open false is
         * handled as a save.
         */
        public static final StreamCodec<ByteBuf, FactionList> CODEC = StreamCodec.composite(
                ByteBufCodecs.COMPOUND_TAG, FactionList::factions,
                ByteBufCodecs.BOOL, FactionList::open,
                FactionList::new);
        @Override public Type<FactionList> type() { return TYPE; }
    }

    /**
     * Server -> client: show one dialog page. {@code options} are the choices;
     * {@code sound} and {@code style}/{@code theme}/{@code color} skin it.
     */
    public record DialogShow(int npcId, String speaker, String text,
                             List<Integer> indexes, List<String> options,
                             String sound, int style, String theme, int color) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<DialogShow> TYPE =
                new CustomPacketPayload.Type<>(NexNPC.id("dialog_show"));
        /**
         * List codecs for the two list fields, used by the hand-written codec below.
         */
        private static final StreamCodec<ByteBuf, List<Integer>> INTS =
                ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list());
        private static final StreamCodec<ByteBuf, List<String>> STRINGS =
                ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list());
        /**
         * The encoder and decoder must handle the nine fields in the same order; Java evaluates
         * constructor arguments left to right, so the decode calls read the buffer in the order
         * written.
         */
        public static final StreamCodec<ByteBuf, DialogShow> CODEC = StreamCodec.of(
                (buf, p) -> {
                    ByteBufCodecs.VAR_INT.encode(buf, p.npcId);
                    ByteBufCodecs.STRING_UTF8.encode(buf, p.speaker);
                    ByteBufCodecs.STRING_UTF8.encode(buf, p.text);
                    INTS.encode(buf, p.indexes);
                    STRINGS.encode(buf, p.options);
                    ByteBufCodecs.STRING_UTF8.encode(buf, p.sound);
                    ByteBufCodecs.VAR_INT.encode(buf, p.style);
                    ByteBufCodecs.STRING_UTF8.encode(buf, p.theme);
                    // The color is a fixed four-byte INT, so a negative value, such as a color
                    // with the high alpha bit set, costs four bytes rather than a VarInt's five.
                    ByteBufCodecs.INT.encode(buf, p.color);
                },
                buf -> new DialogShow(
                        ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.STRING_UTF8.decode(buf),
                        ByteBufCodecs.STRING_UTF8.decode(buf), INTS.decode(buf),
                        STRINGS.decode(buf), ByteBufCodecs.STRING_UTF8.decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.STRING_UTF8.decode(buf),
                        ByteBufCodecs.INT.decode(buf)));
        @Override public Type<DialogShow> type() { return TYPE; }
    }

    /** Server -> client: a line spoken by an NPC. */
    public record NpcSay(int entityId, Component text) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<NpcSay> TYPE =
                new CustomPacketPayload.Type<>(NexNPC.id("npc_say"));
        /**
         * Uses RegistryFriendlyByteBuf because the component stream codec needs registry access.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, NpcSay> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, NpcSay::entityId,
                ComponentSerialization.STREAM_CODEC, NpcSay::text,
                NpcSay::new);
        @Override public Type<NpcSay> type() { return TYPE; }
    }

    /** Client -> server: the player picked option {@code index} on their current page. */
    public record DialogChoose(int index) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<DialogChoose> TYPE =
                new CustomPacketPayload.Type<>(NexNPC.id("dialog_choose"));
        /**
         * The index is a single VarInt, mapped to and from the record.
         */
        public static final StreamCodec<ByteBuf, DialogChoose> CODEC =
                ByteBufCodecs.VAR_INT.map(DialogChoose::new, DialogChoose::index);
        @Override public Type<DialogChoose> type() { return TYPE; }
    }

    /**
     * Dialog manager sync, zipped. Both directions: the server sends the list
     * when the manager opens and pushes updates to other viewers; the client
     * sends requests, saves, category renames and deletes ({@code delete}
     * removes one conversation).
     */
    public record DialogData(CompoundTag data) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<DialogData> TYPE =
                new CustomPacketPayload.Type<>(NexNPC.id("dialog_data"));
        /**
         * The zipped byte array is capped at 0x800000 bytes; once unzipped, the NBT is limited by
         * the accounter quota in unzip().
         */
        public static final StreamCodec<ByteBuf, DialogData> CODEC = ByteBufCodecs.byteArray(0x800000)
                .map(b -> new DialogData(Network.unzip(b)), d -> Network.zip(d.data));
        @Override public Type<DialogData> type() { return TYPE; }
    }
}
