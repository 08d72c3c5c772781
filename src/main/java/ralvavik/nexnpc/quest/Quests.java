/*
 * Stores quest definitions as saved data on the overworld and runs each player's progress through
 * them, with the progress held in a player attachment. Passive signals such as talking to an NPC,
 * boss kills, read dialogs and trainer wins enter through advance and the on* handlers. The
 * per-player tick polls inventory, zones, exploration, escorts, chases and waves. Both paths lead
 * into bump and afterChange, which may complete the quest or announce that it is ready.
 * Completion, failure and reset remove courier packages and temporary NPCs. Each change marks the
 * player in a static dirty set that flush turns into a full state packet, and the compass target
 * is sent only when it differs from the last one sent.
 */
package ralvavik.nexnpc.quest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import ralvavik.nexnpc.Debug;
import ralvavik.nexnpc.NexNPC;
import ralvavik.nexnpc.dialog.Conversation;
import ralvavik.nexnpc.dialog.Dialogs;
import ralvavik.nexnpc.entity.NexNpc;
import ralvavik.nexnpc.entity.NpcSettings;
import ralvavik.nexnpc.faction.Faction;
import ralvavik.nexnpc.faction.Factions;
import ralvavik.nexnpc.network.QuestNet;

/** Quest definitions (saved with the overworld) and the per-player quest progress logic. */
public final class Quests extends SavedData {

    /**
     * Deferred register for the attachment types under the "nexnpc" namespace; PROGRESS only
     * resolves once this register has been registered with the mod event bus.
     */
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "nexnpc");
    /**
     * getData creates an empty QuestProgress on first access, the codec saves it with the player,
     * and copyOnDeath carries it to the respawned player; failing quests on death is a separate
     * step in onPlayerDeath.
     */
    public static final Supplier<AttachmentType<QuestProgress>> PROGRESS = ATTACHMENTS.register("quests",
            () -> AttachmentType.builder(QuestProgress::new).serialize(QuestProgress.CODEC).copyOnDeath().build());

    /**
     * Kind codes that notice puts into QuestNet.Notice; they are plain ints, so whatever reads the
     * packet must use the same numbering.
     */
    public static final int START = 0;
    public static final int PROGRESS_NOTICE = 1;
    public static final int READY = 2;
    public static final int COMPLETE = 3;
    public static final int FAIL = 4;
    public static final int ABANDON = 5;

    /**
     * Key of the compound inside a package's custom data that holds the quest id and the objective
     * index.
     */
    public static final String PACKAGE_KEY = "nexnpc_package";
    /**
     * One real day in milliseconds, compared with wall-clock time for the DAILY and WEEKLY repeat
     * rules.
     */
    private static final long DAY = 86_400_000L;
    /**
     * Distance in blocks; share compares squared distances, so the limit is 48 * 48 = 2304.
     */
    private static final int PARTY_RADIUS = 48;

    /**
     * No data fixer is given; load is used when a saved file exists, and the no-argument
     * constructor is used otherwise.
     */
    private static final SavedData.Factory<Quests> FACTORY = new SavedData.Factory<>(Quests::new, Quests::load, null);

    /**
     * Players whose full state flush must resend; it is static, so it is shared by the whole
     * server and emptied by flush and, per player, by logout.
     */
    private static final Set<UUID> DIRTY = new HashSet<>();
    /**
     * Each entry is the player's UUID string followed directly by the quest id, built by key(); it
     * is removed whenever the quest stops being ready, completes, fails or is reset, so the toast
     * can fire again on a later readiness.
     */
    private static final Set<String> READY_SENT = new HashSet<>(); // player × quest: the ready toast only once
    /**
     * Each value is the quest id, the position and the ready flag joined by "|"; track and login
     * remove the entry so the next target() call always sends.
     */
    private static final Map<UUID, String> TARGETS = new HashMap<>(); // last target sent: resend only on change

    /**
     * Definitions keyed by quest id in insertion order, so list() and names() return quests in the
     * order they were first added; putting an existing id again keeps its old slot.
     */
    private final Map<Integer, Quest> quests = new LinkedHashMap<>();
    /**
     * Raised on every put and on each remove that actually deleted something; it is static, so it
     * counts edits for the whole server.
     */
    public static int version;
    /**
     * Placeholder that peek returns; status and canStart only read from it, so it stays empty.
     */
    private static final QuestProgress EMPTY = new QuestProgress();

    /** Progress without creating the attachment on players that have none yet. */
    public static QuestProgress peek(ServerPlayer p) { return p.hasData(PROGRESS) ? p.getData(PROGRESS) : EMPTY; }
    /**
     * The data lives in the overworld's storage under "nexnpc_quests", so every dimension sees the
     * same definitions; the first call creates the data through the factory.
     */
    public static Quests of(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, "nexnpc_quests");
    }

    /**
     * If "quests" is missing or fails to parse, result() is empty and the server starts with no
     * quests instead of throwing; when two quests share an id, the later one wins.
     */
    private static Quests load(CompoundTag tag, HolderLookup.Provider p) {
        Quests data = new Quests();
        var ops = p.createSerializationContext(NbtOps.INSTANCE);
        Quest.LIST_CODEC.parse(ops, tag.get("quests")).result().ifPresent(l -> l.forEach(q -> data.quests.put(q.id, q)));
        return data;
    }

    /**
     * The ops are registry-aware so that registry references inside quests can be encoded;
     * getOrThrow makes an encoding failure abort the save instead of writing a partial list.
     */
    @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider p) {
        tag.put("quests", Quest.LIST_CODEC.encodeStart(p.createSerializationContext(NbtOps.INSTANCE), list()).getOrThrow());
        return tag;
    }

    /**
     * Returns a copy, so callers may iterate over it while quests are put or removed.
     */
    public List<Quest> list() { return new ArrayList<>(quests.values()); }
    public Quest get(int id) { return quests.get(id); }
    /**
     * Replaces any quest with the same id, then bumps version and calls setDirty so the overworld
     * save writes the change.
     */
    public void put(Quest q) { quests.put(q.id, q); version++; setDirty(); }
    /**
     * Only a removal that found the id counts as an edit.
     */
    public void remove(int id) { if (quests.remove(id) != null) { version++; setDirty(); } }

    /**
     * Unlike peek, getData attaches a fresh progress when none exists, so the methods that write
     * progress use this one.
     */
    public static QuestProgress data(ServerPlayer p) { return p.getData(PROGRESS); }

    /** Pad: when a quest was edited and given new steps, old progress becomes 0 instead of
        hitting a wall on objective 5 of 3. */
    private static QuestProgress.Active active(ServerPlayer p, Quest q) {
        QuestProgress d = data(p);
        QuestProgress.Active a = d.active.get(q.id);
        // The common case returns at once without copying: the quest has no progress yet, or the
        // array already has one slot per objective.
        if (a == null || a.progress.length == q.objectives.size()) return a;
        // Example: progress [3,1,2] on a quest cut to two objectives becomes [3,1], and on a quest
        // grown to five it becomes [3,1,2,0,0]; the padded copy replaces the map entry so later
        // reads see it.
        a = new QuestProgress.Active(q.id, Arrays.copyOf(a.progress, q.objectives.size()), a.started, a.data);
        d.active.put(q.id, a);
        return a;
    }

    public enum Status { NOT_STARTED, ACTIVE, READY, DONE }

    /**
     * Active is checked before done, so a repeatable quest that is running again shows ACTIVE or
     * READY even though it also has a done entry; here manual steps must be finished as well for
     * READY. A deleted definition falls through to the done and not-started answers.
     */
    public static Status status(ServerPlayer p, int id) {
        QuestProgress d = peek(p);
        Quest q = of(p.server).get(id);
        if (q != null && d.active.containsKey(id)) return ready(q, active(p, q), true) ? Status.READY : Status.ACTIVE;
        return d.done.containsKey(id) ? Status.DONE : Status.NOT_STARTED;
    }

    /** Minecraft day number from the overworld day time. */
    private static long day(ServerPlayer p) { return p.server.overworld().getDayTime() / 24_000L; }

    /**
     * Refuses a null quest, a quest that is already active, and any quest with a failed
     * requirement rule; a quest never done before then passes. Repeats are measured either in
     * Minecraft days of 24000 ticks or in wall-clock milliseconds since the recorded completion
     * time.
     */
    public static boolean canStart(ServerPlayer p, Quest q) {
        QuestProgress d = peek(p);
        if (q == null || d.active.containsKey(q.id)) return false;
        for (Conversation.Rule<Conversation.ConditionType> r : q.rules.requires) if (!Dialogs.test(p, r)) return false;
        QuestProgress.Done done = d.done.get(q.id);
        if (done == null) return true;
        long since = System.currentTimeMillis() - done.time();
        // Example: completed on day 10, MC_DAILY allows a restart from day 11 and MC_WEEKLY from
        // day 17; DAILY needs 86,400,000 ms since completion.
        return switch (q.rules.repeat) {
            case NEVER -> false;
            case ALWAYS -> true;
            case MC_DAILY -> day(p) > done.day();
            case MC_WEEKLY -> day(p) >= done.day() + 7;
            case DAILY -> since >= DAY;
            case WEEKLY -> since >= DAY * 7;
        };
    }

    public static boolean start(ServerPlayer p, int id) {
        Quest q = of(p.server).get(id);
        if (!canStart(p, q)) {
            // The reason is worked out only while debug logging is on, in the order active, then
            // requires, then repeat, which mirrors the checks in canStart.
            if (Debug.on()) Debug.log(p.server, p, "quest_denied", q == null ? "#" + id : q.name,
                    data(p).active.containsKey(id) ? "active"
                    : q != null && q.rules.requires.stream().anyMatch(r -> !Dialogs.test(p, r)) ? "requires" : "repeat");
            return false;
        }
        Debug.log(p.server, p, "quest_start", q.name);
        QuestProgress d = data(p);
        // The new entry has one slot per objective and records the current game time, which the
        // time limit in tick and the "left" value in sync are measured from.
        QuestProgress.Active a = new QuestProgress.Active(id, q.objectives.size(), p.serverLevel().getGameTime());
        d.active.put(id, a);
        // -1 means nothing is tracked, so the first quest started becomes the tracked one.
        if (d.tracked < 0) d.tracked = id;
        // Clears a leftover ready flag from an earlier run of a repeatable quest, so that run's
        // ready toast can show again.
        READY_SENT.remove(key(p, id));
        notice(p, START, q, NpcSettings.colored(q.description));
        // Determine from start: condition is already in inventory -> shows up right away, not only after the next pickup.
        scan(p, q, a);
        // afterChange marks the player dirty so the new quest gets synced, and if the scan already
        // made it ready it may complete right here.
        afterChange(p, q, a);
        return true;
    }

    /**
     * The player UUID string is at the front of the key, and logout relies on that prefix to drop
     * all of a player's entries.
     */
    private static String key(ServerPlayer p, int id) { return p.getStringUUID() + id; }

    // -- progress --

    /** Ordered: earlier objectives block later ones until done. */
    static boolean available(Quest q, QuestProgress.Active a, int i) {
        // Unordered quests allow every objective at any time. Ordered example: with objectives A,
        // B and C where only A is done, i = 2 returns false because j = 1 is not done.
        if (!q.rules.ordered) return true;
        for (int j = 0; j < i; j++) if (!QuestText.done(q.objectives.get(j), a.get(j))) return false;
        return true;
    }

    /**
     * With manualCounts false, MANUAL objectives are skipped, so the quest counts as ready once
     * everything else is done; status passes true, while afterChange, complete, target and sync
     * pass false. A null active entry is never ready.
     */
    public static boolean ready(Quest q, QuestProgress.Active a, boolean manualCounts) {
        if (a == null) return false;
        for (int i = 0; i < q.objectives.size(); i++) {
            Quest.Objective o = q.objectives.get(i);
            if (o.type == Quest.Type.MANUAL && !manualCounts) continue;
            if (!QuestText.done(o, a.get(i))) return false;
        }
        return true;
    }

    /** Single entry for passive signals: pickup, block, arrival, talk. For party quests the
        progress is shared with nearby players working on the same objective. */
    public static void advance(ServerPlayer p, Quest.Type type, Predicate<Quest.Objective> match, int amount) {
        // Without the attachment the player has no active quests; returning here avoids creating
        // one.
        if (!p.hasData(PROGRESS)) return;
        QuestProgress d = data(p);
        if (d.active.isEmpty()) return;
        Quests all = of(p.server);
        // The keys are copied because bump can complete a quest, removing it from the map and
        // possibly starting the next quest of a chain, while this loop runs.
        for (int id : List.copyOf(d.active.keySet())) {
            Quest q = all.get(id);
            if (q == null) continue;
            QuestProgress.Active a = active(p, q);
            for (int i = 0; i < q.objectives.size(); i++) {
                Quest.Objective o = q.objectives.get(i);
                // Every matching objective is bumped, so one signal can advance several objectives
                // in several quests.
                if (o.type == type && available(q, a, i) && !QuestText.done(o, a.get(i)) && match.test(o)) {
                    bump(p, q, a, i, amount);
                    // share only calls bump and never share again, so progress spreads one hop
                    // from the acting player and does not chain.
                    if (q.rules.party) share(p, q, i, amount);
                }
            }
        }
    }

    /**
     * Clamps at the goal. Example: goal 5, progress 4, amount 3 gives 5; a second call then leaves
     * it at 5 and returns with no notice and no afterChange.
     */
    private static void bump(ServerPlayer p, Quest q, QuestProgress.Active a, int i, int amount) {
        Quest.Objective o = q.objectives.get(i);
        int before = a.get(i);
        a.progress[i] = Math.min(o.goal(), before + amount);
        if (a.progress[i] == before) return;
        if (Debug.on()) Debug.log(p.server, p, "quest_progress", q.name, i + 1, o.type.label(), QuestText.count(o, a.progress[i]), o.goal());
        notice(p, PROGRESS_NOTICE, q, QuestText.line(o, a.progress[i]));
        afterChange(p, q, a);
    }

    /**
     * Applies to players in the same level within PARTY_RADIUS who have the quest active, with the
     * objective available and unfinished. The original match predicate is not checked again; the
     * shared objective is picked by index.
     */
    private static void share(ServerPlayer from, Quest q, int i, int amount) {
        for (ServerPlayer o : from.serverLevel().players()) {
            if (o == from || o.distanceToSqr(from) > PARTY_RADIUS * PARTY_RADIUS) continue;
            QuestProgress.Active a = active(o, q);
            if (a != null && available(q, a, i) && !QuestText.done(q.objectives.get(i), a.get(i))) bump(o, q, a, i, amount);
        }
    }

    /**
     * The player is marked dirty before any early return, so every change reaches the client at
     * the next flush.
     */
    private static void afterChange(ServerPlayer p, Quest q, QuestProgress.Active a) {
        DIRTY.add(p.getUUID());
        if (a == null || !data(p).active.containsKey(q.id)) return;
        // Clearing the flag when the quest is not ready lets the ready toast fire again if
        // progress drops, for example when ITEM items leave the inventory, and later comes back.
        if (!ready(q, a, false)) { READY_SENT.remove(key(p, q.id)); return; }
        // A manual step needs the player, so such quests never complete on their own.
        boolean hasManual = q.objectives.stream().anyMatch(o -> o.type == Quest.Type.MANUAL);
        // Only AUTO quests without MANUAL steps complete by themselves; all others get the ready
        // toast once, with the turn-in text if one is set.
        if (q.rules.completion == Quest.Completion.AUTO && !hasManual) complete(p, q);
        else if (READY_SENT.add(key(p, q.id)))
            notice(p, READY, q, Component.translatable(NexNPC.key("quest.ready_to"),
                    q.rules.turnIn.isBlank() ? Component.empty() : NpcSettings.colored(q.rules.turnIn)));
    }

    // -- completion --

    public static boolean complete(ServerPlayer p, Quest q) {
        // Readiness here ignores manual steps, so forceComplete sets them before calling. The
        // order matters: items and packages are taken and temporary NPCs cleaned up while the
        // active entry still exists, then the entry moves to done, rewards are given and the next
        // quest starts.
        QuestProgress d = data(p);
        QuestProgress.Active a = active(p, q);
        if (a == null || !ready(q, a, false)) return false;
        // Items with "take" get collected on handover — matching items may lie anywhere.
        Inventory inv = p.getInventory();
        for (int i = 0; i < q.objectives.size(); i++) {
            Quest.Objective o = q.objectives.get(i);
            // Each ITEM objective marked take removes its goal amount of matching items from
            // wherever they lie; take() removes fewer when fewer are present.
            if (o.type == Quest.Type.ITEM && o.take && !o.item.isEmpty()) take(inv, o.item, o.goal());
        }
        removePackages(p, q.id);
        cleanup(p, q, a);
        d.active.remove(q.id);
        QuestProgress.Done prev = d.done.get(q.id);
        // The completion count grows from the previous done entry, and both wall-clock time and
        // Minecraft day are stored for the repeat rules in canStart.
        d.done.put(q.id, new QuestProgress.Done(q.id, System.currentTimeMillis(), prev == null ? 1 : prev.times() + 1, day(p)));
        READY_SENT.remove(key(p, q.id));
        reward(p, q.rewards);
        Debug.log(p.server, p, "quest_complete", q.name);
        // A negative next means the quest is not part of a chain.
        Quest next = q.rules.next < 0 ? null : of(p.server).get(q.rules.next);
        notice(p, COMPLETE, q, NpcSettings.colored(q.completeText).copy()
                .append(next == null ? "" : "\n")
                .append(next == null ? Component.empty()
                        : Component.translatable(NexNPC.key("quest.unlocked"), next.name)));
        // Tracking is cleared before the next quest starts so that start() can make the chained
        // quest the tracked one.
        if (d.tracked == q.id) d.tracked = -1;
        // The next quest of a chain starts right away.
        if (next != null) start(p, next.id);
        // If nothing was picked up, the first remaining active quest in map order is tracked.
        if (d.tracked < 0 && !d.active.isEmpty()) d.tracked = d.active.keySet().iterator().next();
        DIRTY.add(p.getUUID());
        return true;
    }

    /** Operator: completes a ready quest, counting its manual steps as done. */
    public static boolean forceComplete(ServerPlayer p, int id) {
        // Needs the quest to be ready apart from its manual steps; those steps are then set to 1
        // so the readiness check inside complete passes.
        Quest q = of(p.server).get(id);
        QuestProgress.Active a = q == null ? null : active(p, q);
        if (a == null || !ready(q, a, false)) return false;
        for (int i = 0; i < q.objectives.size(); i++)
            if (q.objectives.get(i).type == Quest.Type.MANUAL) a.progress[i] = 1; // the op is the hand
        return complete(p, q);
    }

    /** Operator: fills every objective (all explore points found) and completes the quest. */
    public static void adminComplete(ServerPlayer p, int id) {
        // Skips readiness entirely: every objective is set to its goal, or to a full point bitmask
        // for point-based EXPLORE, before complete is called.
        Quest q = of(p.server).get(id);
        QuestProgress.Active a = q == null ? null : active(p, q);
        if (a == null) return;
        for (int i = 0; i < q.objectives.size(); i++) {
            Quest.Objective o = q.objectives.get(i);
            // Example: three explore points give (1 << 3) - 1 = 7, binary 111, one bit per point;
            // the cap of 30 keeps the mask a positive int.
            a.progress[i] = o.type == Quest.Type.EXPLORE && !o.points.isEmpty()
                    ? (1 << Math.min(30, o.points.size())) - 1 : o.goal();
        }
        complete(p, q);
    }

    /** Operator: back to its beginning — for broken or finished repeatable quests alike. */
    public static void reset(ServerPlayer p, int id) {
        // Removes both the active and the done entry, so canStart treats the quest as never done;
        // packages and temporary NPCs are only cleaned up while the definition still exists.
        QuestProgress d = data(p);
        Quest q = of(p.server).get(id);
        QuestProgress.Active a = d.active.remove(id);
        if (a != null && q != null) { removePackages(p, id); cleanup(p, q, a); }
        d.done.remove(id);
        // Tracking moves to the first remaining active quest, or to -1 when none remain.
        if (d.tracked == id) d.tracked = d.active.isEmpty() ? -1 : d.active.keySet().iterator().next();
        READY_SENT.remove(key(p, id));
        DIRTY.add(p.getUUID());
    }

    /** The packages are removed, the temporary NPCs disappear, the progress is gone. */
    public static void fail(ServerPlayer p, Quest q, String reason, boolean abandoned) {
        // The active entry is removed first, so failing a quest that is not active does nothing.
        // No done entry is written, so the repeat rules do not block a new start.
        QuestProgress d = data(p);
        QuestProgress.Active a = d.active.remove(q.id);
        if (a == null) return;
        removePackages(p, q.id);
        cleanup(p, q, a);
        READY_SENT.remove(key(p, q.id));
        Debug.log(p.server, p, "quest_fail", q.name, reason);
        // The reason becomes the suffix of the translation key, e.g. "time" gives quest.fail.time.
        notice(p, abandoned ? ABANDON : FAIL, q, Component.translatable(NexNPC.key("quest.fail." + reason)));
        if (d.tracked == q.id) d.tracked = d.active.isEmpty() ? -1 : d.active.keySet().iterator().next();
        DIRTY.add(p.getUUID());
    }

    public static void abandon(ServerPlayer p, int id) {
        Quest q = of(p.server).get(id);
        // Only quests whose rules allow abandoning can be dropped this way.
        if (q != null && q.rules.abandon) fail(p, q, "abandoned", true);
    }

    public static void track(ServerPlayer p, int id) {
        QuestProgress d = data(p);
        // Works as a toggle: tracking the id already tracked, or an id that is not active, clears
        // tracking to -1.
        d.tracked = d.tracked == id || !d.active.containsKey(id) ? -1 : id;
        // Dropping the remembered target forces target() to send a fresh compass packet on the
        // next tick.
        TARGETS.remove(p.getUUID());
        DIRTY.add(p.getUUID());
    }

    /**
     * Each reward stack is copied, so the stack in the definition is never handed out; a stack the
     * inventory cannot take is dropped at the player.
     */
    private static void reward(ServerPlayer p, Quest.Rewards r) {
        for (ItemStack s : r.items) {
            if (s.isEmpty()) continue;
            ItemStack give = s.copy();
            if (!p.getInventory().add(give)) p.drop(give, false);
        }
        if (r.xp > 0) p.giveExperiencePoints(r.xp);
        if (r.faction >= 0 && r.points != 0) {
            Faction f = Factions.of(p.server).get(r.faction);
            // Faction points are added to the player's current standing, so a negative value
            // lowers it.
            Factions.setPoints(p, f, Factions.points(p, f) + r.points);
        }
        // The command runs as the player at permission level 2 with its output hidden, with
        // {player} replaced by the player's name.
        if (!r.command.isBlank())
            p.server.getCommands().performPrefixedCommand(p.createCommandSourceStack()
                    .withPermission(2).withSuppressedOutput(), r.command.replace("{player}", p.getGameProfile().getName()));
    }

    // -- inventory --

    public static int count(Inventory inv, ItemStack want) {
        // Sums matching stacks over every inventory slot, using Match.item to decide what matches.
        int total = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (!s.isEmpty() && Match.item(want, s)) total += s.getCount();
        }
        return total;
    }

    /**
     * Shrinks matching stacks slot by slot until the amount is reached; if fewer items exist, all
     * matching ones are removed and the rest is ignored.
     */
    private static void take(Inventory inv, ItemStack want, int amount) {
        int left = amount;
        for (int i = 0; i < inv.getContainerSize() && left > 0; i++) {
            ItemStack s = inv.getItem(i);
            if (s.isEmpty() || !Match.item(want, s)) continue;
            int n = Math.min(left, s.getCount());
            s.shrink(n);
            left -= n;
        }
        inv.setChanged();
    }

    public static void notice(ServerPlayer p, int kind, Quest q, Component text) {
        // The quest name and id travel with each notice alongside the text.
        PacketDistributor.sendToPlayer(p, new QuestNet.Notice(kind, q.id, q.name, text));
    }

    // -- events from other places --

    /** Talk, delivery and turn-in handling; a temporary chase NPC only reacts to its owner,
        other temporary quest NPCs not at all. */
    public static void onNpcInteract(ServerPlayer p, NexNpc npc) {
        // Order matters: talking, then delivery, then turn-in, so a talk step finished by this
        // click can already make the quest ready for the turn-in check below.
        if (!p.hasData(PROGRESS)) return; // no quest data: nothing to advance
        QuestProgress d = data(p);
        if (d.active.isEmpty()) return;
        String name = npc.settings().name();
        if (npc.questRole == NexNpc.ROLE_CHASE) {
            if (p.getUUID().equals(npc.questOwner)) caught(p, npc);
            return; // only the owner can catch it
        }
        // Role 0 is a regular NPC; temporary escort NPCs and NPCs of other roles reach none of
        // these branches.
        if (npc.questRole == 0) {
            advance(p, Quest.Type.TALK, o -> Match.npc(o.npc, name), 1); // runs through the party bonus
            Quests all = of(p.server);
            // deliver: hand over the matching package
            for (int id : List.copyOf(d.active.keySet())) {
                Quest q = all.get(id);
                if (q == null) continue;
                QuestProgress.Active a = active(p, q);
                for (int i = 0; i < q.objectives.size(); i++) {
                    Quest.Objective o = q.objectives.get(i);
                    // A delivery counts only if the package for this exact quest and objective was
                    // found and removed.
                    if (o.type == Quest.Type.DELIVER && available(q, a, i) && !QuestText.done(o, a.get(i))
                            && Match.npc(o.npc, name) && takePackage(p, q.id, i)) bump(p, q, a, i, 1);
                }
            }
            // turn-in NPC completes the quest
            for (int id : List.copyOf(d.active.keySet())) {
                Quest q = all.get(id);
                // Quests with any MANUAL objective are never turned in here; complete still checks
                // readiness, so talking to the turn-in NPC too early has no effect.
                if (q != null && q.rules.completion == Quest.Completion.NPC
                        && Match.npc(q.rules.turnIn, name) && q.objectives.stream().noneMatch(o -> o.type == Quest.Type.MANUAL))
                    complete(p, q);
            }
        }
    }

    /** Counts a won trainer battle. */
    public static void onTrainerBeaten(ServerPlayer p, NexNpc npc) {
        String name = npc.settings().name();
        // Only trainer objectives naming this NPC advance, through advance, so party sharing
        // applies.
        advance(p, Quest.Type.TRAINER, o -> Match.npc(o.npc, name), 1);
    }

    /** Counts a read dialog. */
    public static void onDialogRead(ServerPlayer p, int dialog) {
        // A dialog objective stores its dialog id in extra.
        advance(p, Quest.Type.DIALOG, o -> o.extra == dialog, 1);
    }

    /** The owner caught a chase NPC: it vanishes and its chase objective advances. */
    public static void caught(ServerPlayer p, NexNpc npc) {
        // The NPC vanishes even when the quest is gone or inactive. Only the objective whose
        // stored chase UUID equals this NPC's UUID advances, and that UUID is cleared so chase()
        // can spawn the next one while the count is unfinished.
        Quest q = of(p.server).get(npc.questId);
        QuestProgress.Active a = q == null ? null : active(p, q);
        npc.vanish();
        if (a == null) return;
        for (int i = 0; i < q.objectives.size(); i++) {
            Quest.Objective o = q.objectives.get(i);
            if (o.type != Quest.Type.CHASE || !npc.getUUID().toString().equals(a.kv("chase" + i))) continue;
            a.put("chase" + i, "");
            bump(p, q, a, i, 1);
        }
    }

    // -- fates from NPC death --

    /** An escorted or defended NPC dying fails the quest; other related NPC deaths fail it
        when the quest is set to. */
    public static void onNpcDeath(NexNpc npc, ServerPlayer killer) {
        // Escort NPCs fail their owner's quest; other temporary roles are ignored. For regular
        // NPCs the killer advances matching BOSS objectives, then every online player's active
        // quests are checked for objectives that name this NPC.
        MinecraftServer server = npc.getServer();
        if (server == null) return;
        String name = npc.settings().name();

        if (npc.questRole == NexNpc.ROLE_ESCORT) {
            if (npc.questOwner == null) return;
            ServerPlayer owner = server.getPlayerList().getPlayer(npc.questOwner);
            Quest q = of(server).get(npc.questId);
            if (owner != null && q != null && data(owner).active.containsKey(q.id))
                fail(owner, q, "escort_died", false);
            return;
        }
        if (npc.questRole != 0) return;

        // the killer advances boss objectives
        if (killer != null) advance(killer, Quest.Type.BOSS, o -> Match.npc(o.npc, name), 1);

        Quests all = of(server);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            QuestProgress d = data(p);
            for (int id : List.copyOf(d.active.keySet())) {
                Quest q = all.get(id);
                if (q == null) continue;
                QuestProgress.Active a = active(p, q);
                boolean defenseHit = false, anyHit = false;
                for (int i = 0; i < q.objectives.size(); i++) {
                    Quest.Objective o = q.objectives.get(i);
                    // BOSS objectives are excluded because killing that NPC is their goal, not a
                    // failure.
                    if (Match.npc(o.npc, name) && o.type != Quest.Type.BOSS) {
                        anyHit = true;
                        // The defended NPC only matters while its defense is running.
                        if (o.type == Quest.Type.DEFEND && !a.kv("wave" + i).isEmpty()
                                && !QuestText.done(o, a.get(i))) defenseHit = true;
                    }
                }
                // A defense failure takes precedence over the general NPC-death rule, so each
                // quest is failed at most once for one death.
                if (defenseHit) fail(p, q, "defend_died", false);
                else if (anyHit && q.rules.fail.contains(Quest.Fail.NPC_DEATH)) fail(p, q, "npc_died", false);
            }
        }
    }

    /**
     * Only quests with the DEATH fail rule are dropped; the progress attachment itself survives
     * death.
     */
    public static void onPlayerDeath(ServerPlayer p) {
        if (!p.hasData(PROGRESS)) return;
        QuestProgress d = data(p);
        Quests all = of(p.server);
        for (int id : List.copyOf(d.active.keySet())) {
            Quest q = all.get(id);
            if (q != null && q.rules.fail.contains(Quest.Fail.DEATH)) fail(p, q, "death", false);
        }
    }

    // -- tick logic: time limit, location, collection, temporary NPCs --

    public static void tick(ServerPlayer p) {
        if (!p.hasData(PROGRESS)) return; // no quest data yet: nothing to track
        QuestProgress d = data(p);
        if (!d.active.isEmpty()) {
            Quests all = of(p.server);
            long now = p.serverLevel().getGameTime();
            for (int id : List.copyOf(d.active.keySet())) {
                Quest q = all.get(id);
                // The definition was deleted, so the orphaned progress is dropped and the change
                // is synced.
                if (q == null) { d.active.remove(id); DIRTY.add(p.getUUID()); continue; }
                QuestProgress.Active a = active(p, q);
                // timeLimit is in seconds, converted at 20 ticks each. Example: 60 gives 1200
                // ticks, so a quest started at game time 1000 fails once the time passes 2200.
                if (q.rules.timeLimit > 0 && now - a.started > q.rules.timeLimit * 20L) {
                    fail(p, q, "time", false);
                    continue;
                }
                scan(p, q, a);
            }
        }
        target(p, d); // every tick; a packet goes out only when the target changed
    }

    private static void scan(ServerPlayer p, Quest q, QuestProgress.Active a) {
        boolean changed = false;
        ServerLevel level = p.serverLevel();
        for (int i = 0; i < q.objectives.size(); i++) {
            // Checked for every objective because a fail during this scan, for example from the
            // wave logic or the zone rule below, removes the quest.
            if (!data(p).active.containsKey(q.id)) return;
            Quest.Objective o = q.objectives.get(i);
            if (!available(q, a, i)) continue;
            switch (o.type) {
                case ITEM -> {
                    // Item progress mirrors the current inventory count, so it can go down when
                    // items are dropped; a notice only goes out when the count rises.
                    int c = Math.min(o.goal(), count(p.getInventory(), o.item));
                    if (c != a.get(i)) {
                        if (c > a.get(i)) notice(p, PROGRESS_NOTICE, q, QuestText.line(o, c));
                        a.progress[i] = c;
                        changed = true;
                    }
                }
                case LOCATION -> {
                    // Reaching the zone once is enough; leaving it later does not undo the step.
                    if (!QuestText.done(o, a.get(i)) && inZone(p, o, 0)) {
                        a.progress[i] = 1;
                        notice(p, PROGRESS_NOTICE, q, QuestText.line(o, 1));
                        changed = true;
                    }
                }
                case EXPLORE -> changed |= explore(p, q, a, i, o);
                case DELIVER -> {
                    // A new package is handed out whenever the player holds none for this
                    // objective, so a lost package is reissued.
                    if (!QuestText.done(o, a.get(i)) && !hasPackage(p, q.id, i)) givePackage(p, q, i, o);
                }
                case ESCORT -> escort(p, q, a, i, o);
                case CHASE -> chase(p, q, a, i, o);
                case SURVIVE, DEFEND -> Waves.tick(p, q, a, i, o);
                // TALK/DIALOG/BOSS step on NPC events, TRAINER on their own, MANUAL on the button.
                default -> {}
            }
            // Leaving the zone after having entered it fails these objectives.
            if (q.rules.fail.contains(Quest.Fail.LEAVE_ZONE)
                    && (o.type == Quest.Type.SURVIVE || o.type == Quest.Type.DEFEND || o.type == Quest.Type.KILL_AREA)
                    && !a.kv("in" + i).isEmpty() && !QuestText.done(o, a.get(i))
                    && !inZone(p, o, o.radius + 24))
                { fail(p, q, "left_zone", false); return; }
            // KILL_AREA: remember that the player has entered the zone
            if (o.type == Quest.Type.KILL_AREA && a.kv("in" + i).isEmpty() && inZone(p, o, 0)) a.put("in" + i, "1");
        }
        // Only item, location and explore changes are collected here; escort and chase progress
        // goes through bump, which calls afterChange itself.
        if (changed) afterChange(p, q, a);
        // If the player's level changed during this scan, a sync is scheduled.
        if (level != p.serverLevel()) DIRTY.add(p.getUUID());
    }

    /**
     * The player must be in the dimension whose id string equals o.dim and within radius plus
     * extra. Example: radius 16 with extra 24 allows a squared distance up to 40 * 40 = 1600.
     */
    static boolean inZone(ServerPlayer p, Quest.Objective o, int extra) {
        if (o.pos.isEmpty() || !p.level().dimension().location().toString().equals(o.dim)) return false;
        double r = o.radius + extra;
        return p.blockPosition().distSqr(o.pos.get()) <= r * r;
    }

    /**
     * A biome or structure target finishes the objective with progress 1 the first time the player
     * stands in it. Any other target treats progress as a bitmask of reached points, at most 30 of
     * them.
     */
    private static boolean explore(ServerPlayer p, Quest q, QuestProgress.Active a, int i, Quest.Objective o) {
        if (QuestText.done(o, a.get(i))) return false;
        ServerLevel level = p.serverLevel();
        BlockPos at = p.blockPosition();
        if (o.target.startsWith("biome:")) {
            ResourceLocation rl = ResourceLocation.tryParse(o.target.substring(6));
            if (rl == null || !level.getBiome(at).is(ResourceKey.create(Registries.BIOME, rl))) return false;
        } else if (o.target.startsWith("structure:")) {
            ResourceLocation rl = ResourceLocation.tryParse(o.target.substring(10));
            if (rl == null) return false;
            Structure s = level.registryAccess().registryOrThrow(Registries.STRUCTURE).get(rl);
            if (s == null || !level.structureManager().getStructureWithPieceAt(at, s).isValid()) return false;
        } else {
            // points: mark every newly reached point in the bitmask
            if (!p.level().dimension().location().toString().equals(o.dim)) return false;
            int mask = a.get(i);
            boolean hit = false;
            for (int j = 0; j < Math.min(30, o.points.size()); j++) {
                // A point counts when its bit is unset and the player is within radius. Example:
                // radius 5 means a squared distance of 25 or less.
                if ((mask & (1 << j)) == 0 && at.distSqr(o.points.get(j)) <= (double) o.radius * o.radius) {
                    mask |= 1 << j;
                    hit = true;
                }
            }
            if (!hit) return false;
            a.progress[i] = mask;
            notice(p, PROGRESS_NOTICE, q, QuestText.line(o, mask));
            return true;
        }
        a.progress[i] = 1;
        notice(p, PROGRESS_NOTICE, q, QuestText.line(o, 1));
        return true;
    }

    /** Nearest regular NPC with the given name, used as template for temporary NPCs. */
    private static NexNpc template(ServerLevel level, String name, Vec3 near) {
        // Only regular NPCs (role 0) with a matching name are considered; null when there is none
        // in this level.
        NexNpc best = null;
        double bestD = Double.MAX_VALUE;
        for (NexNpc n : level.getEntities(NexNPC.NPC.get(), e -> e.questRole == 0
                && Match.npc(name, e.settings().name()))) {
            double d = n.distanceToSqr(near);
            if (d < bestD) { bestD = d; best = n; }
        }
        return best;
    }

    private static NexNpc spawnTemp(ServerPlayer p, Quest q, String name, Vec3 at, int role) {
        ServerLevel level = p.serverLevel();
        // The template copies a nearby regular NPC of that name, and the owner and quest id are
        // passed so other code can tie the temporary NPC to this player and quest.
        return NexNpc.temporary(level, template(level, name, p.position()), name, at, role, p.getUUID(), q.id);
    }

    /** Random spot at the given distance, on the surface if that is close to the player's height. */
    private static Vec3 around(ServerPlayer p, double dist) {
        // Picks a random angle at the given distance. Uses the surface height there unless it is
        // more than 8 blocks from the player's height. Example: player at y 64 and surface at 90
        // gives y 64.
        double ang = p.getRandom().nextDouble() * Math.PI * 2;
        BlockPos b = BlockPos.containing(p.getX() + Math.cos(ang) * dist, p.getY(), p.getZ() + Math.sin(ang) * dist);
        int y = p.serverLevel().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, b.getX(), b.getZ());
        return new Vec3(b.getX() + 0.5, Math.abs(y - p.getY()) > 8 ? p.getY() : y, b.getZ() + 0.5);
    }

    /** Object by UUID if it still exists and lives — otherwise treat it as lost. */
    private static NexNpc find(ServerPlayer p, String uuid) {
        // Empty or malformed UUID strings give null, as do entities that are dead, missing from
        // this level or not NexNpc.
        if (uuid.isEmpty()) return null;
        try {
            return p.serverLevel().getEntity(UUID.fromString(uuid)) instanceof NexNpc n && n.isAlive() ? n : null;
        } catch (IllegalArgumentException e) { return null; }
    }

    /** Escort NPC spawns next to the player; reaching the target zone advances the objective. */
    private static void escort(ServerPlayer p, Quest q, QuestProgress.Active a, int i, Quest.Objective o) {
        // The escort is respawned 2 blocks away whenever it cannot be found. The objective
        // advances when the NPC, not the player, enters the target zone.
        if (QuestText.done(o, a.get(i))) return;
        NexNpc npc = find(p, a.kv("escort" + i));
        if (npc == null) {
            npc = spawnTemp(p, q, o.npc, around(p, 2), NexNpc.ROLE_ESCORT);
            if (npc == null) return;
            a.put("escort" + i, npc.getUUID().toString());
            DIRTY.add(p.getUUID());
        }
        if (o.pos.isPresent() && npc.level().dimension().location().toString().equals(o.dim)
                && npc.blockPosition().distSqr(o.pos.get()) <= (double) o.radius * o.radius) {
            npc.vanish();
            a.put("escort" + i, "");
            bump(p, q, a, i, 1);
        }
    }

    /** Chase: spawns the NPC to be caught when it is missing, at its template if one is near. */
    private static void chase(ServerPlayer p, Quest q, QuestProgress.Active a, int i, Quest.Objective o) {
        // Does nothing while the objective is done or its chase NPC still lives. A template within
        // 64 blocks (4096 is 64 squared) gives the spawn spot; otherwise a random spot 14 blocks
        // away is used.
        if (QuestText.done(o, a.get(i)) || find(p, a.kv("chase" + i)) != null) return;
        NexNpc tpl = template(p.serverLevel(), o.npc, p.position());
        Vec3 at = tpl != null && tpl.distanceToSqr(p) < 4096 ? tpl.position() : around(p, 14);
        NexNpc hare = spawnTemp(p, q, o.npc, at, NexNpc.ROLE_CHASE);
        if (hare == null) return;
        a.put("chase" + i, hare.getUUID().toString());
        DIRTY.add(p.getUUID());
    }

    /**
     * Every objective is checked for both an escort and a chase NPC, and the wave state is cleared
     * through Waves.
     */
    private static void cleanup(ServerPlayer p, Quest q, QuestProgress.Active a) {
        for (int i = 0; i < q.objectives.size(); i++) {
            for (String k : new String[] {"escort", "chase"}) {
                NexNpc npc = find(p, a.kv(k + i));
                if (npc != null) npc.vanish();
            }
            Waves.clear(p, q, i, q.objectives.get(i));
        }
    }

    // -- courier package --

    private static ItemStack packageFor(Quest q, int i, Quest.Objective o) {
        // The quest id and objective index are stored under PACKAGE_KEY, which packageQuest,
        // packageObjective and takePackage read back to match the exact package.
        ItemStack stack = new ItemStack(NexNPC.PACKAGE.get());
        CompoundTag tag = new CompoundTag();
        tag.putInt("quest", q.id);
        tag.putInt("objective", i);
        CompoundTag root = new CompoundTag();
        root.put(PACKAGE_KEY, tag);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
        stack.set(DataComponents.CUSTOM_NAME, Component.translatable(NexNPC.key("item.package_for"),
                NpcSettings.colored(o.npc.isBlank() ? "NPC" : o.npc)).withStyle(s -> s.withItalic(false)));
        return stack;
    }

    /**
     * Returns -1 for any item that is not a package or has no quest entry, so -1 never equals a
     * real quest id in the comparisons below.
     */
    public static int packageQuest(ItemStack stack) {
        if (!stack.is(NexNPC.PACKAGE.get())) return -1;
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return -1;
        CompoundTag tag = data.copyTag().getCompound(PACKAGE_KEY);
        return tag.contains("quest") ? tag.getInt("quest") : -1;
    }

    /**
     * Does not check the item type; callers only use it after packageQuest already matched.
     */
    private static int packageObjective(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data == null ? -1 : data.copyTag().getCompound(PACKAGE_KEY).getInt("objective");
    }

    /**
     * Looks through every inventory slot for the package of this quest and objective. A package
     * item held on the cursor of an open menu also counts, so it is not reissued while being
     * moved.
     */
    private static boolean hasPackage(ServerPlayer p, int quest, int i) {
        Inventory inv = p.getInventory();
        for (int s = 0; s < inv.getContainerSize(); s++) {
            ItemStack st = inv.getItem(s);
            if (packageQuest(st) == quest && packageObjective(st) == i) return true;
        }
        return p.containerMenu.getCarried().is(NexNPC.PACKAGE.get());
    }

    private static void givePackage(ServerPlayer p, Quest q, int i, Quest.Objective o) {
        ItemStack s = packageFor(q, i, o);
        // A package that does not fit in the inventory is dropped at the player.
        if (!p.getInventory().add(s)) p.drop(s, false);
    }

    /** Hand in exactly the package that belongs to this objective, not just any item. */
    private static boolean takePackage(ServerPlayer p, int quest, int i) {
        // Clears the whole slot of the first matching package and stops there.
        Inventory inv = p.getInventory();
        for (int s = 0; s < inv.getContainerSize(); s++) {
            ItemStack st = inv.getItem(s);
            if (packageQuest(st) == quest && packageObjective(st) == i) { inv.setItem(s, ItemStack.EMPTY); return true; }
        }
        return false;
    }

    private static void removePackages(ServerPlayer p, int quest) {
        Inventory inv = p.getInventory();
        // Removes the packages of every objective of the quest.
        for (int s = 0; s < inv.getContainerSize(); s++) if (packageQuest(inv.getItem(s)) == quest) inv.setItem(s, ItemStack.EMPTY);
    }

    /** A package is only allowed while its own quest is active. */
    public static boolean packageAllowed(ServerPlayer p, ItemStack stack) {
        int q = packageQuest(stack);
        // Requires a real package id that belongs to one of the player's active quests.
        return q >= 0 && data(p).active.containsKey(q);
    }

    // -- locator: the compass needle follows the current step --

    /** Sends the compass target of the tracked quest only when it changed. */
    private static void target(ServerPlayer p, QuestProgress d) {
        // Only a tracked quest that is still active yields a target; otherwise the client gets
        // quest -1 with no position.
        Quest q = d.tracked >= 0 && d.active.containsKey(d.tracked) ? of(p.server).get(d.tracked) : null;
        Optional<GlobalPos> pos = Optional.empty();
        boolean ready = false;
        if (q != null) {
            QuestProgress.Active a = active(p, q);
            ready = ready(q, a, false);
            pos = compass(p, q, a, ready);
        }
        // Example: tracked quest 7 with no position that is not ready gives "7||false"; the packet
        // goes out only when this string differs from the last one stored.
        String key = (q == null ? -1 : q.id) + "|" + pos.map(GlobalPos::toString).orElse("") + "|" + ready;
        if (key.equals(TARGETS.get(p.getUUID()))) return;
        TARGETS.put(p.getUUID(), key);
        PacketDistributor.sendToPlayer(p, new QuestNet.Target(q == null ? -1 : q.id, pos, ready));
    }

    private static Optional<GlobalPos> compass(ServerPlayer p, Quest q, QuestProgress.Active a, boolean ready) {
        // OFF never points anywhere. Once the quest is ready, the needle points at the turn-in NPC
        // if the index knows it. NPC mode points nowhere before that; any other mode points at the
        // first available unfinished objective that has a place.
        if (q.rules.compass == Quest.Compass.OFF) return Optional.empty();
        Optional<GlobalPos> turnIn = q.rules.turnIn.isBlank() ? Optional.empty() : NpcIndex.of(p.server).find(q.rules.turnIn);
        if (ready) return turnIn;
        if (q.rules.compass == Quest.Compass.NPC) return Optional.empty();
        for (int i = 0; i < q.objectives.size(); i++) {
            Quest.Objective o = q.objectives.get(i);
            if (!available(q, a, i) || QuestText.done(o, a.get(i))) continue;
            ResourceKey<Level> dim = ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(o.dim));
            switch (o.type) {
                case EXPLORE -> {
                    BlockPos best = null;
                    // A biome or structure target has no place to point at, whatever points are left.
                    int n = o.target.startsWith("biome:") || o.target.startsWith("structure:") ? 0 : o.points.size();
                    for (int j = 0; j < Math.min(30, n); j++)
                        if ((a.get(i) & (1 << j)) == 0) {
                            BlockPos b = o.points.get(j);
                            if (best == null || b.distSqr(p.blockPosition()) < best.distSqr(p.blockPosition())) best = b;
                        }
                    if (best != null) return Optional.of(GlobalPos.of(dim, best));
                }
                // When the NPC index has no position, this case returns nothing and the loop goes
                // on to the next objective.
                case DELIVER, TALK, BOSS, TRAINER -> {
                    Optional<GlobalPos> n = NpcIndex.of(p.server).find(o.npc);
                    if (n.isPresent()) return n;
                }
                case CHASE -> {
                    NexNpc n = find(p, a.kv("chase" + i));
                    if (n != null) return Optional.of(GlobalPos.of(n.level().dimension(), n.blockPosition()));
                }
                default -> {
                    // Remaining types give their fixed position, but only when the type uses one
                    // and it is set.
                    if (o.type.usesPos() && o.pos.isPresent()) return Optional.of(GlobalPos.of(dim, o.pos.get()));
                }
            }
        }
        return Optional.empty();
    }

    // -- sync --

    public static void flush(MinecraftServer server) {
        if (DIRTY.isEmpty()) return;
        // The set is copied first because sync is called for each player; afterwards the whole set
        // is cleared, including players who are offline.
        for (UUID id : List.copyOf(DIRTY)) {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            if (p != null) sync(p);
        }
        DIRTY.clear();
    }

    /** Re-evaluates an active quest — it may have just become ready. */
    static void recheck(ServerPlayer p, Quest q) {
        // Does nothing when the quest is not active for this player.
        QuestProgress.Active a = active(p, q);
        if (a != null) afterChange(p, q, a);
    }

    public static void markDirty(ServerPlayer p) { DIRTY.add(p.getUUID()); }

    /**
     * Sends the complete state: definitions of all active and done quests, each active quest's
     * progress, ready flag and remaining time, each done quest's count, time and unlocked
     * follow-up, and the tracked id.
     */
    public static void sync(ServerPlayer p) {
        QuestProgress d = data(p);
        Quests all = of(p.server);
        List<Quest> defs = new ArrayList<>();
        CompoundTag tag = new CompoundTag();
        ListTag active = new ListTag();
        long now = p.serverLevel().getGameTime();
        for (QuestProgress.Active a : d.active.values()) {
            Quest q = all.get(a.quest);
            if (q == null) continue;
            defs.add(q);
            CompoundTag e = new CompoundTag();
            e.putInt("id", q.id);
            // active() returns the padded array, so the client always gets one slot per objective.
            e.putIntArray("progress", active(p, q).progress);
            e.putBoolean("ready", ready(q, a, false));
            // Remaining time in ticks, never below 0. Example: a 60 s limit started 400 ticks ago
            // gives 1200 - 400 = 800.
            if (q.rules.timeLimit > 0) e.putLong("left", Math.max(0, q.rules.timeLimit * 20L - (now - a.started)));
            active.add(e);
        }
        ListTag done = new ListTag();
        for (QuestProgress.Done entry : d.done.values()) {
            Quest q = all.get(entry.quest());
            if (q == null) continue;
            // A repeatable quest can be both active and done; this keeps its definition from being
            // sent twice.
            if (!defs.contains(q)) defs.add(q);
            Quest next = q.rules.next < 0 ? null : all.get(q.rules.next);
            CompoundTag e = new CompoundTag();
            e.putInt("id", q.id);
            e.putInt("times", entry.times());
            e.putLong("time", entry.time());
            if (next != null) e.putString("unlocked", next.name);
            done.add(e);
        }
        tag.put("quests", Quest.LIST_CODEC.encodeStart(p.registryAccess().createSerializationContext(NbtOps.INSTANCE), defs).getOrThrow());
        tag.put("active", active);
        tag.put("done", done);
        tag.putInt("tracked", d.tracked);
        PacketDistributor.sendToPlayer(p, new QuestNet.State(tag));
    }

    /**
     * Forgets the last compass target so it is resent, and sends state only to players who already
     * have quest data.
     */
    public static void login(ServerPlayer p) { TARGETS.remove(p.getUUID()); if (p.hasData(PROGRESS)) sync(p); }

    public static void logout(ServerPlayer p) {
        TARGETS.remove(p.getUUID());
        DIRTY.remove(p.getUUID());
        // Removes every ready-toast key that starts with this player's UUID string.
        READY_SENT.removeIf(k -> k.startsWith(p.getStringUUID()));
    }

    /** id -> "category » name" for all quests. */
    public static Map<Integer, String> names(MinecraftServer server) {
        // Ordered like list(), so the map follows the definitions' insertion order.
        Map<Integer, String> out = new LinkedHashMap<>();
        for (Quest q : of(server).list()) out.put(q.id, q.category + " » " + q.name);
        return out;
    }
}
