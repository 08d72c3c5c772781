/*
 * Rebuilds the client's quest view from each server sync. apply decodes the quest definitions,
 * resolves the active and done entries by id into ActiveView and DoneView lists, and bumps
 * version. Newness combines the SEEN set with a server-set alert flag, and the first apply after a
 * reset only records a baseline. Deadlines are stored as absolute game ticks and turned into
 * seconds and a timer string for display. reset returns every field to its starting value.
 */
package ralvavik.nexnpc.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;

import ralvavik.nexnpc.quest.Quest;

/** Client-side quest state received from the server. */
public final class ClientQuests {
    /** Quest definition paired with the player's live progress. */
    public record ActiveView(Quest quest, int[] progress, boolean ready, long ends) {
    }

    public record DoneView(Quest quest, int times, long time, String unlocked) {
    }

    public static final List<ActiveView> ACTIVE = new ArrayList<>();
    public static final List<DoneView> DONE = new ArrayList<>();
    /**
     * Quest id to name, in payload order.
     */
    public static final Map<Integer, String> NAMES = new java.util.LinkedHashMap<>();

    public static int tracked = -1;
    /**
     * Incremented on every apply and every reset, so readers can compare it to detect a change.
     */
    public static int version;

    /** HUD target marker state. */
    public static int targetQuest = -1;
    public static java.util.Optional<net.minecraft.core.GlobalPos> targetPos = java.util.Optional.empty();
    public static boolean targetReady;

    // Active quests the player has already seen; the first state received is the baseline.
    private static final java.util.Set<Integer> SEEN = new java.util.HashSet<>();
    private static boolean seenReady;

    /** Server-driven newness flag. */
    private static boolean alert;

    private ClientQuests() {
    }

    public static void apply(CompoundTag tag) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        Map<Integer, Quest> byId = new HashMap<>();
        // Only quests decoded here can be resolved. Active or done entries with unknown ids are
        // skipped.
        for (Quest q : ralvavik.nexnpc.network.QuestNet.decode(tag.get("quests"),
                minecraft.level.registryAccess())) {
            byId.put(q.id, q);
        }
        ACTIVE.clear();
        var active = tag.getList("active", 10);
        for (int i = 0; i < active.size(); i++) {
            CompoundTag entry = active.getCompound(i);
            Quest q = byId.get(entry.getInt("id"));
            if (q != null) {
                ACTIVE.add(new ActiveView(q, entry.getIntArray("progress"), entry.getBoolean("ready"),
                        entry.contains("left") ? minecraft.level.getGameTime() + entry.getLong("left") : 0));
            }
        }
        DONE.clear();
        var done = tag.getList("done", 10);
        for (int i = 0; i < done.size(); i++) {
            CompoundTag entry = done.getCompound(i);
            Quest q = byId.get(entry.getInt("id"));
            if (q != null) {
                DONE.add(new DoneView(q, entry.getInt("times"), entry.getLong("time"), entry.getString("unlocked")));
            }
        }
        // Most recent completions first.
        DONE.sort((a, b) -> Long.compare(b.time(), a.time()));
        // Only reset clears seenReady, so later syncs leave SEEN alone and new quests show as
        // unseen.
        if (!seenReady) {
            // The first state is the baseline; quests already active don't count as new.
            seenReady = true;
            markSeen();
        }
        // This reads 0 when the key is absent.
        tracked = tag.getInt("tracked");
        version++;
    }

    /** Sets the server's newness flag; cleared by markSeen. */
    public static void alert(boolean on) {
        alert = on;
    }

    /** Whether the newness flag is set or any active quest is still unseen. */
    public static boolean hasNew() {
        if (alert) {
            return true;
        }
        for (ActiveView a : ACTIVE) {
            if (!SEEN.contains(a.quest().id)) {
                return true;
            }
        }
        return false;
    }

    public static void markSeen() {
        alert = false;
        for (ActiveView a : ACTIVE) {
            SEEN.add(a.quest().id);
        }
    }

    /** Remaining whole seconds before a quest's deadline, or 0 when none is left or there is no level. */
    public static long secondsLeft(ActiveView view) {
        net.minecraft.client.multiplayer.ClientLevel level = Minecraft.getInstance().level;
        // The value is (ends - now) / 20, clamped at 0. For example, ends 1600 at time 1000 gives
        // 30 seconds. A quest with no deadline (ends 0) yields 0.
        return level == null ? 0L : Math.max(0L, (view.ends() - level.getGameTime()) / 20L);
    }

    public static String timer(ActiveView view) {
        long left = secondsLeft(view);
        // Zero-pads the seconds, so 125 seconds reads "⌛ 2:05".
        return "⌛ " + left / 60 + ":" + (left % 60 < 10 ? "0" : "") + left % 60;
    }

    public static ActiveView active(int id) {
        for (ActiveView view : ACTIVE) {
            if (view.quest().id == id) return view;
        }
        return null;
    }

    public static void names(CompoundTag data) {
        if (!data.contains("quests")) return;
        net.minecraft.nbt.ListTag defs = data.getList("quests", 10);
        // Only the first entry is checked. Payloads with no entries, or whose first entry has no
        // name, leave NAMES untouched.
        if (defs.isEmpty() || !defs.getCompound(0).contains("name")) return;
        NAMES.clear();
        for (int i = 0; i < defs.size(); i++) {
            NAMES.put(defs.getCompound(i).getInt("id"), defs.getCompound(i).getString("name"));
        }
    }

    public static void reset() {
        ACTIVE.clear();
        DONE.clear();
        tracked = -1;
        SEEN.clear();
        seenReady = false;
        alert = false;
        targetQuest = -1;
        targetPos = java.util.Optional.empty();
        targetReady = false;
        // version is bumped here as well, so screens watching it notice the cleared state.
        version++;
    }
}
