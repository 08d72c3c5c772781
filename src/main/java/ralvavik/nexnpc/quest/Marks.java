/*
 * Keeps the per-group quest mark config in world saved data and works out, for one player, which
 * mark each nearby NexNpc should show. tick collects eligible NPCs within RADIUS and asks state
 * for each one. state merges three sources: the quests the NPC's conversations start or complete
 * (rel), the quests naming it as turn-in target (receivers), and the player's open talk, deliver
 * or trainer objectives. It then picks the first State, in enum order, whose mark group configures
 * a non-NONE type. The static caches follow the Dialogs and Quests version counters. SENT
 * suppresses packets whose encoded marks match the last ones sent to that player.
 */
package ralvavik.nexnpc.quest;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;

import ralvavik.nexnpc.dialog.Conversation;
import ralvavik.nexnpc.dialog.Dialogs;
import ralvavik.nexnpc.entity.NexNpc;
import ralvavik.nexnpc.entity.NpcSettings;
import ralvavik.nexnpc.network.MarkNet;

/** Server-side quest mark logic plus the per-group mark config. */
public final class Marks extends SavedData {
    /**
     * Half-size of the search box: the unit box at the player's block grows 48 blocks on each
     * side.
     */
    private static final int RADIUS = 48;

    /** Priority-ordered states; the first one that has a mark configured wins. */
    public enum State implements NpcSettings.Labeled {
        /**
         * Declaration order is the priority order, and state packs the ordinal into the low four
         * bits, so at most 16 states can be encoded.
         */
        READY, OBJECTIVE, AVAILABLE, REPEATABLE, ACTIVE, LOCKED, COMPLETED;
        @Override public String group() { return "mark"; }
    }

    /** Mark icon shown above an NPC, or none. */
    public enum Type implements NpcSettings.Labeled {
        NONE, EXCLAMATION, QUESTION, POINTER, SKULL, CROSS, STAR;
        @Override public String group() { return "mark_type"; }
        /**
         * Unknown or empty names fall back to NONE, which state treats as no mark configured.
         */
        public static Type of(String name) {
            for (Type t : values()) if (t.getSerializedName().equals(name)) return t;
            return NONE;
        }
    }

    private static final SavedData.Factory<Marks> FACTORY = new SavedData.Factory<>(Marks::new, Marks::load, null);
    /**
     * In-memory only: the last encoded mark key sent to each player, by UUID.
     */
    private static final Map<UUID, String> SENT = new HashMap<>();

    /** Quests a set of dialog conversations starts or completes, cached per dialog version. */
    private record Rel(Set<Integer> starts, Set<Integer> completes) {}
    /**
     * Keyed by an immutable copy of an NPC's dialog id list; cleared whenever Dialogs.version
     * differs from dialogVersion.
     */
    private static final Map<List<Integer>, Rel> DIALOG_REL = new HashMap<>();
    /**
     * Plain turn-in name to quest ids, rebuilt in full when Quests.version differs from
     * questVersion.
     */
    private static final Map<String, Set<Integer>> RECEIVERS = new HashMap<>();
    private static int dialogVersion = -1, questVersion = -1;

    /**
     * Raw config as loaded or set; it may still be in the pre-group shape until normalize runs.
     */
    private CompoundTag config = new CompoundTag();
    /**
     * Normalized copy read by type(); null means it must be rebuilt, which setConfig forces.
     */
    private CompoundTag cache;

    public static Marks of(MinecraftServer server) {
        // Stored in the overworld's data storage, so one instance serves every dimension.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, "nexnpc_marks");
    }

    private static Marks load(CompoundTag tag, HolderLookup.Provider provider) {
        Marks m = new Marks();
        // A missing key yields an empty tag, which normalize turns into a single empty "General"
        // group.
        m.config = tag.getCompound("config");
        return m;
    }

    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        // Saves a copy so later changes to config can't alter the tag being written.
        tag.put("config", config.copy());
        return tag;
    }

    /** Migrates the pre-group config shape (per-state rules at the top) into a single "General" group. */
    public static CompoundTag normalize(CompoundTag in) {
        // Works on a copy so the caller's tag is never changed.
        CompoundTag tag = in.copy();
        if (tag.contains("groups")) return tag;
        CompoundTag general = new CompoundTag();
        general.putInt("id", 0);
        general.putString("name", "General");
        for (State s : State.values())
            if (tag.contains(s.getSerializedName())) general.put(s.getSerializedName(), tag.getCompound(s.getSerializedName()));
        ListTag groups = new ListTag();
        groups.add(general);
        CompoundTag out = new CompoundTag();
        out.put("groups", groups);
        if (tag.contains("scale")) out.putFloat("scale", tag.getFloat("scale"));
        return out;
    }

    /** The group with the given id; falls back to group 0, else the first group, else an empty tag. */
    public static CompoundTag group(CompoundTag config, int id) {
        // 10 is the NBT compound type id, so groups are read as compound entries.
        ListTag groups = config.getList("groups", 10);
        CompoundTag first = null;
        for (int i = 0; i < groups.size(); i++) {
            CompoundTag g = groups.getCompound(i);
            if (g.getInt("id") == id) return g;
            // The fallback is the first group seen unless a group with id 0 turns up. For ids
            // [3,0,5], asking for 7 gives group 0; for [3,5] it gives group 3.
            if (first == null || g.getInt("id") == 0) first = g;
        }
        return first == null ? new CompoundTag() : first;
    }

    /**
     * Hands out a normalized copy, so edits by callers never reach the stored config.
     */
    public CompoundTag config() { return normalize(config); }

    public void setConfig(CompoundTag tag) {
        config = normalize(tag);
        // Drops the cache so type() reads the new groups; setDirty makes the change persist.
        cache = null;
        setDirty();
    }

    private Type type(int group, State s) {
        if (cache == null) cache = normalize(config);
        // A missing group, state entry or type string all end in Type.NONE through empty tags and
        // Type.of.
        return Type.of(group(cache, group).getCompound(s.getSerializedName()).getString("type"));
    }

    /** The quests a conversation declares it starts/completes, across all its nodes. */
    private static Rel rel(List<Integer> dialogs, MinecraftServer server) {
        if (dialogVersion != Dialogs.version) {
            dialogVersion = Dialogs.version;
            DIALOG_REL.clear();
        }
        // Key order matters: [1,2] and [2,1] are cached as separate entries.
        return DIALOG_REL.computeIfAbsent(List.copyOf(dialogs), ids -> {
            Set<Integer> starts = new HashSet<>(), completes = new HashSet<>();
            Dialogs all = Dialogs.of(server);
            for (int id : ids) {
                Conversation c = all.get(id);
                // Dialog ids with no conversation are skipped rather than failing.
                if (c == null) continue;
                for (Conversation.Node n : c.nodes)
                    for (Conversation.Option o : n.options)
                        for (Conversation.Rule<Conversation.ActionType> a : o.actions) {
                            if (a.type == Conversation.ActionType.QUEST_START) starts.add(a.ref);
                            else if (a.type == Conversation.ActionType.QUEST_COMPLETE) completes.add(a.ref);
                        }
            }
            return new Rel(starts, completes);
        });
    }

    /** Quests whose turn-in target is this NPC by name. */
    private static Set<Integer> receivers(String name, Quests quests) {
        if (questVersion != Quests.version) {
            questVersion = Quests.version;
            RECEIVERS.clear();
            for (Quest q : quests.list())
                if (!q.rules.turnIn.isBlank())
                    RECEIVERS.computeIfAbsent(Match.plain(q.rules.turnIn), k -> new HashSet<>()).add(q.id);
        }
        return RECEIVERS.getOrDefault(Match.plain(name), Set.of());
    }

    /** One player's mark for one NPC, encoded as markGroup * 16 + state ordinal, or -1 when none applies. */
    private int state(ServerPlayer p, NexNpc npc, Quests quests) {
        Rel r = rel(npc.settings().dialogs(), p.server);
        Set<Integer> recv = receivers(npc.settings().name(), quests);
        QuestProgress d = Quests.peek(p);
        // Active quests keep the check going even for an NPC with no links, because an objective
        // may still name it.
        if (r.starts.isEmpty() && r.completes.isEmpty() && recv.isEmpty() && d.active.isEmpty()) return -1;
        Map<State, List<Quest>> found = new EnumMap<>(State.class);
        Set<Integer> related = new HashSet<>(r.starts);
        related.addAll(r.completes);
        related.addAll(recv);
        for (int id : related) {
            Quest q = quests.get(id);
            if (q == null) continue;
            Quests.Status st = Quests.status(p, id);
            // The NPC counts as the turn-in target either by name or because one of its dialogs
            // completes the quest.
            boolean receiver = recv.contains(id) || r.completes.contains(id);
            State s;
            // A READY quest shows READY only at its receiver and ACTIVE elsewhere. For a startable
            // quest: REPEATABLE if done before, else AVAILABLE. If it can't be started: COMPLETED
            // if done, else LOCKED. Quests in any other case are skipped.
            if (st == Quests.Status.READY && receiver) s = State.READY;
            else if (st == Quests.Status.ACTIVE || st == Quests.Status.READY) s = State.ACTIVE;
            else if (r.starts.contains(id)) s = Quests.canStart(p, q)
                    ? (d.done.containsKey(id) ? State.REPEATABLE : State.AVAILABLE)
                    : (st == Quests.Status.DONE ? State.COMPLETED : State.LOCKED);
            else if (st == Quests.Status.DONE) s = State.COMPLETED;
            else continue;
            found.computeIfAbsent(s, k -> new ArrayList<>()).add(q);
        }
        String name = npc.settings().name();
        for (int id : d.active.keySet()) {
            Quest q = quests.get(id);
            QuestProgress.Active a = d.active.get(id);
            if (q == null || a == null) continue;
            for (int i = 0; i < q.objectives.size(); i++) {
                Quest.Objective o = q.objectives.get(i);
                // Only talk, deliver and trainer objectives that name this NPC, are currently
                // available and are not yet done add OBJECTIVE.
                if ((o.type == Quest.Type.TALK || o.type == Quest.Type.DELIVER || o.type == Quest.Type.TRAINER)
                        && Match.npc(o.npc, name) && Quests.available(q, a, i) && !QuestText.done(o, a.get(i)))
                    found.computeIfAbsent(State.OBJECTIVE, k -> new ArrayList<>()).add(q);
            }
        }
        // States are tried in ordinal order. Within one state, quests from the first loop come in
        // HashSet iteration order.
        for (State s : State.values()) {
            List<Quest> list = found.get(s);
            if (list == null) continue;
            for (Quest q : list)
                if (type(q.rules.markGroup, s) != Type.NONE) return q.rules.markGroup * 16 + s.ordinal();
        }
        return -1;
    }

    /** Pushes the player's nearby NPC marks when they changed since the last send. */
    public static void tick(ServerPlayer p) {
        Marks marks = of(p.server);
        Quests quests = Quests.of(p.server);
        List<Integer> ids = new ArrayList<>();
        List<Integer> states = new ArrayList<>();
        StringBuilder key = new StringBuilder();
        for (NexNpc npc : p.serverLevel().getEntitiesOfClass(NexNpc.class,
                new AABB(p.blockPosition()).inflate(RADIUS),
                n -> n.questRole == 0 && n.illusion == 0 && !n.hidden())) {
            int mark = marks.state(p, npc, quests);
            // NPCs without a mark are left out of the packet entirely.
            if (mark < 0) continue;
            ids.add(npc.getId());
            states.add(mark);
            // The key lists id:mark pairs in entity query order, for example "12:33;40:0;". A
            // change in that order alone also causes a resend.
            key.append(npc.getId()).append(':').append(mark).append(';');
        }
        String k = key.toString();
        // With no stored entry the comparison fails, so the first tick always sends, even an empty
        // list.
        if (k.equals(SENT.get(p.getUUID()))) return;
        SENT.put(p.getUUID(), k);
        PacketDistributor.sendToPlayer(p, new MarkNet.Marks(ids, states));
    }

    public static void forget(UUID id) {
        // With the entry removed, the next tick sends marks unconditionally.
        SENT.remove(id);
    }

    /** Clears the sent-marks cache and sends the mark config on login. */
    public static void login(ServerPlayer p) {
        // Removing the entry makes the first tick after login resend every mark.
        SENT.remove(p.getUUID());
        PacketDistributor.sendToPlayer(p, new MarkNet.Config(of(p.server).config(), false));
    }
}
