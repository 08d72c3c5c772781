package ralvavik.nexnpc.network;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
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
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import ralvavik.nexnpc.NexNPC;
import ralvavik.nexnpc.Perms;
import ralvavik.nexnpc.client.ClientHooks;
import ralvavik.nexnpc.dialog.Dialogs;
import ralvavik.nexnpc.quest.NpcIndex;
import ralvavik.nexnpc.quest.Quest;
import ralvavik.nexnpc.quest.Quests;

/**
 * Quest networking: player-facing state, target and notice packets, track and abandon actions, and
 * the manager's edit channel. The edit channel is gated by the quests perm and mirrored to every
 * open manager.
 */
public final class QuestNet {
    /** Quest action ids carried by {@link Action}. */
    public static final int TRACK = 0;
    public static final int ABANDON = 1;

    /** Managers subscribed to live quest changes - broadcast an edit to them. */
    private static final Set<UUID> VIEWERS = new HashSet<>();

    private QuestNet() {}

    // ---- shared (de)serialization through the quest list codec

    public static Tag encode(List<Quest> list, HolderLookup.Provider provider) {
        // Throws if the list cannot be encoded, so a partial list is never sent.
        return Quest.LIST_CODEC.encodeStart(provider.createSerializationContext(NbtOps.INSTANCE), list).getOrThrow();
    }

    public static List<Quest> decode(Tag tag, HolderLookup.Provider provider) {
        // A missing tag and a list that fails to parse both yield an empty list, so the caller
        // then stores nothing.
        if (tag == null) return List.of();
        return Quest.LIST_CODEC.parse(provider.createSerializationContext(NbtOps.INSTANCE), tag).result().orElse(List.of());
    }

    /**
     * Each map entry becomes an {id, name} compound, in the map's iteration order.
     */
    public static ListTag names(Map<Integer, String> map) {
        ListTag list = new ListTag();
        map.forEach((id, name) -> {
            CompoundTag e = new CompoundTag();
            e.putInt("id", id);
            e.putString("name", name);
            list.add(e);
        });
        return list;
    }

    /**
     * Payload for opening the manager on the Quests tab: the faction payload
     * plus the full server quest list, the dialog names, the structure ids and
     * the NPC names.
     */
    public static CompoundTag managerTag(MinecraftServer server) {
        // Starts from the faction payload, so the Quests tab also carries all faction data.
        CompoundTag tag = Network.factionsTag(server);
        tag.put("quests", encode(Quests.of(server).list(), server.registryAccess()));
        tag.put("dialogs", names(Dialogs.names(server)));
        ListTag structures = new ListTag();
        // Structure ids are sorted by their string form, so the editor gets the same order every
        // time.
        server.registryAccess().registryOrThrow(Registries.STRUCTURE).keySet().stream()
                .map(Object::toString).sorted().forEach(id -> structures.add(StringTag.valueOf(id)));
        tag.put("structures", structures);
        // NPC names for the editors
        ListTag npcs = new ListTag();
        NpcIndex.of(server).names().forEach(n -> npcs.add(StringTag.valueOf(n)));
        tag.put("npcs", npcs);
        return tag;
    }

    /** Drop a manager from the live-update subscribers (they closed). */
    public static void forget(UUID id) {
        VIEWERS.remove(id);
    }

    /** Add a manager to the live-update subscribers (opened by /npcpao quests). */
    public static void watch(UUID id) {
        VIEWERS.add(id);
    }

    /** Push an edit to every live manager; the author only gets created quests. */
    private static void broadcast(MinecraftServer server, ServerPlayer author, List<Quest> updated, int deleted,
                                  int created) {
        // For deleted and created, -1 means none, and the key is then left out of the tag.
        CompoundTag tag = new CompoundTag();
        tag.put("update", encode(updated, server.registryAccess()));
        if (deleted >= 0) tag.putInt("deleted", deleted);
        if (created >= 0) tag.putInt("created", created);
        // Iterates a copy because offline viewers are removed from VIEWERS inside the loop.
        for (UUID id : List.copyOf(VIEWERS)) {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            if (p == null) {
                VIEWERS.remove(id);
                continue;
            }
            // Each viewer gets its own copy, since "mine" differs per recipient.
            CompoundTag t = tag.copy();
            t.putBoolean("mine", p == author);
            // the author already has its own edit, except the id of a created quest
            if (p == author && created < 0) continue;
            PacketDistributor.sendToPlayer(p, new Data(t));
        }
    }

    /**
     * Highest existing id plus one; an empty catalog starts at 0. Ids {0, 3, 5} give 6. Deleting
     * the highest quest lets its id be handed out again.
     */
    private static int nextId(Quests quests) {
        return quests.list().stream().mapToInt(q -> q.id).max().orElse(-1) + 1;
    }

    static void register(PayloadRegistrar r) {
        // a player's quest states
        r.playToClient(State.TYPE, State.CODEC,
                (p, c) -> ClientHooks.questState(p.data()));
        // the quest this player is supposed to go to next (empty pos = clear)
        r.playToClient(Target.TYPE, Target.CODEC,
                (p, c) -> ClientHooks.questTarget(p.quest(), p.pos(), p.ready()));
        // quest notices for the player
        r.playToClient(Notice.TYPE, Notice.CODEC,
                (p, c) -> ClientHooks.questNotice(p.kind(), p.quest(), p.name(), p.text()));
        // track / abandon a quest
        r.playToServer(Action.TYPE, Action.CODEC, (p, c) -> {
            // Action values other than TRACK and ABANDON are ignored.
            ServerPlayer player = (ServerPlayer) c.player();
            if (p.action() == TRACK) Quests.track(player, p.id());
            else if (p.action() == ABANDON) Quests.abandon(player, p.id());
        });
        r.playBidirectional(Data.TYPE, Data.CODEC, (p, c) -> {
            if (c.flow() == PacketFlow.CLIENTBOUND) {
                ClientHooks.openQuests(p.data());
                return;
            }
            // Every serverbound payload from a player without the quests perm is dropped with no
            // reply.
            if (!(c.player() instanceof ServerPlayer player) || !Perms.QUESTS.allows(player)) return;
            Quests quests = Quests.of(player.server);
            CompoundTag d = p.data();
            // Keys are checked in this order and the first match wins. A payload with none of them
            // is treated as a full save of "quests".
            if (d.getBoolean("request")) {
                // first payload: add the manager to the live-update subscribers
                // and answer the request asker with the full dump
                VIEWERS.add(player.getUUID());
                CompoundTag reply = managerTag(player.server);
                if (d.contains("npc")) reply.putInt("npc", d.getInt("npc")); // echoed back to the asker
                PacketDistributor.sendToPlayer(player, new Data(reply));
                return;
            }
            if (d.getBoolean("close")) {
                VIEWERS.remove(player.getUUID());
                return;
            }
            if (d.contains("create")) {
                // fresh quest at the next free id, sent to every manager
                int id = nextId(quests);
                // The number shown is id + 1, so base name "Quest" with id 4 gives "Quest 5".
                Quest q = Quest.create(id, d.getString("create") + " " + (id + 1),
                        d.getString("category"), d.getInt("x"), d.getInt("y"));
                quests.put(q);
                broadcast(player.server, player, List.of(q), -1, id);
                return;
            }
            if (d.contains("duplicate")) {
                // copy with a new id, a shifted position and no next-quest link
                Quest src = quests.get(d.getInt("duplicate"));
                if (src == null) return;
                Quest q = src.copy();
                // The copy's id is the highest existing id plus one, so it never collides with a
                // stored quest.
                q.id = nextId(quests);
                q.name = q.name + " (2)";
                q.x += 20;
                q.y += 20;
                q.rules.next = -1;
                quests.put(q);
                broadcast(player.server, player, List.of(q), -1, q.id);
                return;
            }
            if (d.contains("layout")) {
                // from the graph layout: positions and the next-quest links only
                List<Quest> changed = new ArrayList<>();
                // 10 is the NBT compound type id; elements of any other type make the list read as
                // empty.
                ListTag layout = d.getList("layout", 10);
                for (int i = 0; i < layout.size(); i++) {
                    CompoundTag e = layout.getCompound(i);
                    Quest q = quests.get(e.getInt("id"));
                    // Unknown ids are skipped and left out of the broadcast.
                    if (q == null) continue;
                    q.x = e.getInt("x");
                    q.y = e.getInt("y");
                    int next = e.getInt("next");
                    // A link is kept only when it points at an existing quest; a negative or
                    // unknown id clears it to -1.
                    q.rules.next = next >= 0 && quests.get(next) != null ? next : -1;
                    quests.put(q);
                    changed.add(q);
                }
                broadcast(player.server, player, changed, -1, -1);
                return;
            }
            if (d.contains("rename_category")) {
                // catalog-wide rename: rewrite the category of every quest
                // that has it, push the changed ones to every manager
                String from = d.getString("rename_category");
                // A blank target name falls back to "General"; quests in other categories are
                // untouched.
                String to = d.getString("to").trim().isEmpty() ? "General" : d.getString("to").trim();
                List<Quest> changed = new ArrayList<>();
                for (Quest q : quests.list()) {
                    if (!q.category.equals(from)) continue;
                    q.category = to;
                    quests.put(q);
                    changed.add(q);
                }
                broadcast(player.server, player, changed, -1, -1);
                return;
            }
            if (d.contains("delete")) {
                int id = d.getInt("delete");
                // The deleted id goes out as "deleted". The update list holds only the quests
                // whose link was cleared.
                quests.remove(id);
                // chain cleanup: a deleted quest must not keep a dangling
                // "next" link - collect every quest that pointed at it too
                List<Quest> changed = new ArrayList<>();
                for (Quest q : quests.list()) {
                    if (q.rules.next != id) continue;
                    q.rules.next = -1;
                    quests.put(q);
                    changed.add(q);
                }
                broadcast(player.server, player, changed, id, -1);
                return;
            }
            // Full save: each decoded quest is stored with put. A payload that fails to decode
            // stores nothing, but managers still receive an empty update.
            List<Quest> saved = decode(d.get("quests"), player.server.registryAccess());
            saved.forEach(quests::put);
            broadcast(player.server, player, saved, -1, -1);
        });
    }

    /** A player's quest states as compressed NBT. */
    public record State(CompoundTag data) implements CustomPacketPayload {
        public static final Type<State> TYPE = new Type<>(NexNPC.id("quest_state"));
        /**
         * The cap bounds the zipped byte array read from the wire; a longer array fails to decode.
         */
        public static final StreamCodec<ByteBuf, State> CODEC = ByteBufCodecs.byteArray(8_388_608)
                .map(b -> new State(Network.unzip(b)), d -> Network.zip(d.data));
        @Override public Type<State> type() { return TYPE; }
    }

    /**
     * Where to send the player next: the quest, the target position (empty
     * clears it) and whether it is ready.
     */
    public record Target(int quest, Optional<GlobalPos> pos, boolean ready) implements CustomPacketPayload {
        public static final Type<Target> TYPE = new Type<>(NexNPC.id("quest_target"));
        /**
         * The position is written as an optional, so an empty value reaches the client and clears
         * the target there.
         */
        public static final StreamCodec<ByteBuf, Target> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Target::quest,
                ByteBufCodecs.optional(GlobalPos.STREAM_CODEC), Target::pos,
                ByteBufCodecs.BOOL, Target::ready,
                Target::new);
        @Override public Type<Target> type() { return TYPE; }
    }

    /** A quest notice for the player: its kind, the quest id and name, and a text line. */
    public record Notice(int kind, int quest, String name, Component text) implements CustomPacketPayload {
        public static final Type<Notice> TYPE = new Type<>(NexNPC.id("quest_notice"));
        /**
         * Needs RegistryFriendlyByteBuf because the Component codec reads and writes with registry
         * access.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Notice> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Notice::kind,
                ByteBufCodecs.VAR_INT, Notice::quest,
                ByteBufCodecs.STRING_UTF8, Notice::name,
                ComponentSerialization.STREAM_CODEC, Notice::text,
                Notice::new);
        @Override public Type<Notice> type() { return TYPE; }
    }

    /** A quest action ({@link #TRACK} or {@link #ABANDON}) for the quest {@code id}. */
    public record Action(int action, int id) implements CustomPacketPayload {
        public static final Type<Action> TYPE = new Type<>(NexNPC.id("quest_action"));
        public static final StreamCodec<ByteBuf, Action> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Action::action,
                ByteBufCodecs.VAR_INT, Action::id,
                Action::new);
        @Override public Type<Action> type() { return TYPE; }
    }

    /** Quest manager data crossing the wire as compressed NBT. */
    public record Data(CompoundTag data) implements CustomPacketPayload {
        public static final Type<Data> TYPE = new Type<>(NexNPC.id("quest_data"));
        /**
         * Same 8_388_608-byte cap on the zipped array as State.
         */
        public static final StreamCodec<ByteBuf, Data> CODEC = ByteBufCodecs.byteArray(8_388_608)
                .map(b -> new Data(Network.unzip(b)), d -> Network.zip(d.data));
        @Override public Type<Data> type() { return TYPE; }
    }
}
