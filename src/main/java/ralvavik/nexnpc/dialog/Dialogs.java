/*
 * Persists NPC conversations keyed by id in world saved data, and drives each player's walk
 * through them on the server. open() filters an NPC's conversations by their requirements and
 * either shows the single match or sends a picker menu. choose() maps the client's reply back
 * through the player's Session to a menu pick or an option, runs that option's actions and moves
 * to its target node via show(). The static current NPC is shared by every player and is set
 * before conditions and actions run, because trainer conditions and shop or battle actions read
 * it.
 */
package ralvavik.nexnpc.dialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.network.PacketDistributor;

import ralvavik.nexnpc.Debug;
import ralvavik.nexnpc.entity.NexNpc;
import ralvavik.nexnpc.faction.Faction;
import ralvavik.nexnpc.faction.Factions;
import ralvavik.nexnpc.network.Network;
import ralvavik.nexnpc.quest.Quest;
import ralvavik.nexnpc.quest.Quests;
import ralvavik.nexnpc.role.Roles;

/** All NPC conversations, with per-player sessions. */
public final class Dialogs extends SavedData {
    private static final Factory<Dialogs> FACTORY = new Factory<>(Dialogs::new, Dialogs::load, null);
    /**
     * One session per player UUID; show() and open() replace it, while close(), forget() and a
     * negative choice remove it.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /** The NPC the current conversation was opened from. Used by conditions and actions. */
    private static NexNpc current;

    /**
     * Insertion-ordered, so list() and names() keep the order conversations were first added;
     * replacing an existing id keeps its place.
     */
    private final Map<Integer, Conversation> conversations = new LinkedHashMap<>();
    /**
     * Bumped by put() and by a remove() that deleted something, never by load().
     */
    public static int version;

    public static Dialogs of(MinecraftServer server) {
        // Kept in the overworld's data storage and created empty when no saved copy exists.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, "nexnpc_dialogs");
    }

    private static Dialogs load(CompoundTag tag, HolderLookup.Provider provider) {
        Dialogs data = new Dialogs();
        RegistryOps<Tag> ops = provider.createSerializationContext(NbtOps.INSTANCE);
        // A parse failure yields no result and leaves the store empty without an error; duplicate
        // ids keep the last one parsed.
        Conversation.LIST_CODEC.parse(ops, tag.get("conversations")).result()
                .ifPresent(list -> list.forEach(c -> data.conversations.put(c.id, c)));
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        RegistryOps<Tag> ops = provider.createSerializationContext(NbtOps.INSTANCE);
        // Throws if encoding fails rather than writing partial data.
        tag.put("conversations", Conversation.LIST_CODEC.encodeStart(ops, list()).getOrThrow());
        return tag;
    }

    public List<Conversation> list() {
        // A fresh list, so callers cannot change the map through it, though the Conversation
        // objects are shared.
        return new ArrayList<>(conversations.values());
    }

    public Conversation get(int id) {
        return conversations.get(id);
    }

    public void put(Conversation c) {
        // Replaces any conversation with the same id.
        conversations.put(c.id, c);
        version++;
        setDirty();
    }

    public void remove(int id) {
        if (conversations.remove(id) != null) {
            version++;
            setDirty();
        }
    }

    /** Open the NPC's dialog for a player, or when it has several, a menu to pick one. */
    public static boolean open(ServerPlayer player, NexNpc npc) {
        // Set before the requirement checks, since trainer conditions read current.
        current = npc;
        Dialogs data = of(player.server);
        List<Conversation> available = new ArrayList<>();
        for (int id : npc.settings().dialogs()) {
            var c = data.get(id);
            // Ids with no stored conversation are skipped without logging.
            if (c == null) continue;
            var failed = firstFailing(player, c.requires);
            if (failed == null) available.add(c);
            else if (Debug.on()) Debug.log(player.server, player, "dialog_hidden", c.name,
                    failed.type.label());
        }
        // False tells the caller nothing was opened and no packet was sent.
        if (available.isEmpty()) return false;
        if (available.size() == 1) {
            show(player, npc, available.get(0), available.get(0).start);
            return true;
        }
        List<Integer> indexes = new ArrayList<>();
        List<String> names = new ArrayList<>();
        // Maps each menu row to a conversation id; with available ids 7 and 3, menu is [7, 3] and
        // choosing row 1 opens 3.
        List<Integer> menu = new ArrayList<>();
        for (int i = 0; i < available.size(); i++) {
            indexes.add(i);
            names.add(available.get(i).name);
            menu.add(available.get(i).id);
        }
        // Conversation -2 marks the session as the picker menu; the node value is unused there.
        SESSIONS.put(player.getUUID(), new Session(npc.getId(), -2, 0, menu));
        // The menu has no body text or sound and borrows style and theme from the first available
        // conversation.
        PacketDistributor.sendToPlayer(player, new Network.DialogShow(npc.getId(),
                npc.settings().name(), "", indexes, names, "",
                available.get(0).style.ordinal(), available.get(0).theme, npc.settings().colors().name()));
        return true;
    }

    private static void show(ServerPlayer player, NexNpc npc, Conversation c, int nodeId) {
        // Set again here because choose() also reaches show().
        current = npc;
        // Walk through Condition scenes server-side.
        Conversation.Node node = c.node(nodeId);
        // Condition nodes are resolved here and never shown. The 32-hop cap keeps a cycle of
        // condition nodes from looping forever; one still reached then closes the dialog.
        for (int hop = 0; node != null && node.kind == Conversation.Kind.CONDITION && hop < 32; hop++) {
            // A start node that is a condition is never displayed, so reading is recorded when it
            // is passed through.
            if (node.id == c.start) markRead(player, c.id);
            Conversation.Node from = node;
            node = null;
            // The first branch whose conditions all pass wins and runs its actions; when none
            // passes, node stays null and the dialog closes.
            for (Conversation.Option branch : from.options) {
                if (!branch.conditions.stream().allMatch(r -> test(player, r))) continue;
                for (Conversation.Rule<Conversation.ActionType> action : branch.actions) run(player, action);
                node = branch.target < 0 ? null : c.node(branch.target);
                break;
            }
        }
        // Also covers a missing start node or a branch target id absent from the conversation.
        if (node == null || node.kind == Conversation.Kind.CONDITION) {
            close(player);
            return;
        }
        List<Integer> indexes = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        // Indexes keep each option's position in node.options, so with options 0, 1, 2 and 1
        // hidden the client gets [0, 2] and replies with those same indexes.
        for (int i = 0; i < node.options.size(); i++) {
            Conversation.Option o = node.options.get(i);
            if (!visible(player, o)) {
                if (Debug.on()) {
                    var failed = firstFailing(player, o.conditions);
                    Debug.log(player.server, player, "option_hidden", o.text,
                            failed == null ? Conversation.ActionType.TAKE_ITEM.label() : failed.type.label());
                }
                continue;
            }
            indexes.add(i);
            texts.add(fill(o.text, player));
        }
        SESSIONS.put(player.getUUID(), new Session(npc.getId(), c.id, node.id, List.of()));
        if (node.id == c.start) markRead(player, c.id);
        // A blank speaker falls back to the NPC's name and name colour; a custom speaker sends -1
        // as the colour.
        String speaker = node.speaker.isBlank() ? npc.settings().name() : node.speaker;
        PacketDistributor.sendToPlayer(player, new Network.DialogShow(npc.getId(), fill(speaker, player),
                fill(node.text, player), indexes, texts, node.sound, c.style.ordinal(),
                c.theme, node.speaker.isBlank() ? npc.settings().colors().name() : -1));
    }

    public static void choose(ServerPlayer player, int index) {
        Session s = SESSIONS.get(player.getUUID());
        if (s == null) return;
        // Any negative index ends the session without sending a close packet.
        if (index < 0) {
            SESSIONS.remove(player.getUUID());
            return;
        }
        if (s.conversation == -2) {
            // An out-of-range row or a conversation deleted since the menu was sent yields null
            // and closes.
            Conversation picked = index < s.menu.size() ? of(player.server).get(s.menu.get(index)) : null;
            if (picked == null || !(player.serverLevel().getEntity(s.npcId) instanceof NexNpc npc)
                    || npc.distanceToSqr(player) > 144D) {
                close(player);
                return;
            }
            current = npc;
            // Requirements are rechecked because the player's state may have changed since the
            // menu was sent.
            if (!picked.requires.stream().allMatch(r -> test(player, r))) {
                close(player);
                return;
            }
            show(player, npc, picked, picked.start);
            return;
        }
        var c = of(player.server).get(s.conversation);
        var node = c == null ? null : c.node(s.node);
        // Index is already non-negative here, so only the upper bound is checked.
        if (node == null || index >= node.options.size()
                || !(player.serverLevel().getEntity(s.npcId) instanceof NexNpc npc)
                || npc.distanceToSqr(player) > 144D) {
            close(player);
            return;
        }
        Conversation.Option option = node.options.get(index);
        current = npc;
        // A hidden option is ignored without closing, so the session stays on the same node.
        if (!visible(player, option)) return;
        // Actions run before moving on; a negative target ends the dialog after them.
        for (Conversation.Rule<Conversation.ActionType> action : option.actions) run(player, action);
        if (option.target < 0) close(player);
        else show(player, npc, c, option.target);
    }

    public static void close(ServerPlayer player) {
        SESSIONS.remove(player.getUUID());
        // The NPC id -1 and empty fields make up the close message.
        PacketDistributor.sendToPlayer(player,
                new Network.DialogShow(-1, "", "", List.of(), List.of(), "", 0, "", -1));
    }

    public static void forget(UUID player) {
        // Drops the session without sending anything to the client.
        SESSIONS.remove(player);
    }

    /**
     * An option is shown only when all its conditions pass and the player can pay every TAKE_ITEM
     * action in full.
     */
    private static boolean visible(ServerPlayer player, Conversation.Option o) {
        for (Conversation.Rule<Conversation.ConditionType> r : o.conditions) {
            if (!test(player, r)) return false;
        }
        for (Conversation.Rule<Conversation.ActionType> action : o.actions) {
            if (action.type == Conversation.ActionType.TAKE_ITEM
                    && count(player.getInventory(), action.item) < action.item.getCount()) return false;
        }
        return true;
    }

    public static boolean test(ServerPlayer player, Conversation.Rule<Conversation.ConditionType> r) {
        return switch (r.type) {
            // An empty item always passes because count() treats it as unlimited.
            case HAS_ITEM -> r.item.isEmpty() || count(player.getInventory(), r.item) >= r.item.getCount();
            case FACTION_AT_LEAST -> points(player, r.ref) >= r.amount;
            case FACTION_BELOW -> points(player, r.ref) < r.amount;
            case DIALOG_READ -> player.getData(Factions.READ_DIALOGS).contains(r.ref);
            case DIALOG_NOT_READ -> !player.getData(Factions.READ_DIALOGS).contains(r.ref);
            case IS_DAY -> player.level().isDay();
            case IS_NIGHT -> !player.level().isDay();
            case QUEST_CAN_START -> Quests.canStart(player, Quests.of(player.server).get(r.ref));
            case QUEST_ACTIVE -> Quests.status(player, r.ref) == Quests.Status.ACTIVE;
            case QUEST_READY -> Quests.status(player, r.ref) == Quests.Status.READY;
            case QUEST_DONE -> Quests.status(player, r.ref) == Quests.Status.DONE;
            case QUEST_NOT_STARTED -> Quests.status(player, r.ref) == Quests.Status.NOT_STARTED;
            case ADVANCEMENT_DONE -> advancement(player, r.text);
            case ADVANCEMENT_NOT_DONE -> !advancement(player, r.text);
            // With no current NPC, TRAINER_BEATEN fails and TRAINER_NOT_BEATEN passes.
            case TRAINER_BEATEN -> current != null && current.trainer.hasBeaten(player.getUUID());
            case TRAINER_NOT_BEATEN -> current == null || !current.trainer.hasBeaten(player.getUUID());
            // The tag text is trimmed, so surrounding spaces in the rule are ignored.
            case HAS_TAG -> player.getTags().contains(r.text.trim());
            case NOT_TAG -> !player.getTags().contains(r.text.trim());
        };
    }

    private static boolean advancement(ServerPlayer player, String id) {
        // An unparseable id or an advancement the server doesn't know counts as not done.
        ResourceLocation location = ResourceLocation.tryParse(id);
        AdvancementHolder holder = location == null ? null : player.server.getAdvancements().get(location);
        return holder != null && player.getAdvancements().getOrStartProgress(holder).isDone();
    }

    private static Conversation.Rule<Conversation.ConditionType> firstFailing(
            ServerPlayer player, List<Conversation.Rule<Conversation.ConditionType>> rules) {
        for (Conversation.Rule<Conversation.ConditionType> r : rules) {
            if (!test(player, r)) return r;
        }
        // Null means every rule passed, including for an empty list.
        return null;
    }

    private static void run(ServerPlayer player, Conversation.Rule<Conversation.ActionType> r) {
        if (Debug.on()) Debug.log(player.server, player, "action", r.type.label(), r.ref, r.amount);
        switch (r.type) {
            case GIVE_ITEM -> {
                if (r.item.isEmpty()) return;
                // Copied so the stored rule item is not consumed; whatever Inventory.add cannot
                // fit stays in the copy and is dropped at the player's feet.
                ItemStack stack = r.item.copy();
                if (!player.getInventory().add(stack)) player.drop(stack, false);
            }
            // Removes as many matching items as the player holds, up to the rule's count.
            case TAKE_ITEM -> take(player.getInventory(), r.item);
            case FACTION_ADD -> {
                Faction f = Factions.of(player.server).get(r.ref);
                // Amount is added as is, so a negative amount lowers the player's points.
                Factions.setPoints(player, f, Factions.points(player, f) + r.amount);
            }
            case QUEST_START -> Quests.start(player, r.ref);
            case QUEST_COMPLETE -> Quests.forceComplete(player, r.ref);
            case QUEST_ABANDON -> {
                Quest q = Quests.of(player.server).get(r.ref);
                if (q != null) Quests.fail(player, q, "abandoned", true);
            }
            case DIALOG_UNREAD, DIALOG_MARK_READ -> {
                // Removing first keeps the id unique, and marking read moves it to the end of the
                // list.
                List<Integer> read = new ArrayList<>(player.getData(Factions.READ_DIALOGS));
                read.remove(Integer.valueOf(r.ref));
                if (r.type == Conversation.ActionType.DIALOG_MARK_READ) read.add(r.ref);
                player.setData(Factions.READ_DIALOGS, read);
            }
            case OPEN_SHOP, START_BATTLE -> {
                // Captured now, since current may change before the task runs.
                NexNpc npc = current;
                if (npc == null) return;
                boolean shop = r.type == Conversation.ActionType.OPEN_SHOP;
                // Deferred to the next tick; skipped if the NPC is gone or out of reach by then.
                player.server.tell(new TickTask(
                        player.server.getTickCount() + 1, () -> {
                    if (npc.isRemoved() || npc.distanceToSqr(player) > 144D) return;
                    close(player);
                    if (shop) Roles.openShop(player, npc);
                    else Roles.battle(player, npc);
                }));
            }
            case COMMAND -> {
                if (r.text.isBlank()) return;
                // Runs as the player at permission level 2 with output suppressed, after {player}
                // substitution.
                player.server.getCommands().performPrefixedCommand(
                        player.createCommandSourceStack().withPermission(2).withSuppressedOutput(),
                        fill(r.text, player));
            }
        }
    }

    private static void markRead(ServerPlayer player, int id) {
        // Called on every visit to a start node, even when the dialog was already read; the id is
        // added to the list only once.
        Quests.onDialogRead(player, id);
        List<Integer> read = player.getData(Factions.READ_DIALOGS);
        if (read.contains(id)) return;
        List<Integer> next = new ArrayList<>(read);
        next.add(id);
        player.setData(Factions.READ_DIALOGS, next);
    }

    private static int points(ServerPlayer player, int faction) {
        return Factions.points(player, Factions.of(player.server).get(faction));
    }

    private static int count(Inventory inv, ItemStack match) {
        // An empty template reads as unlimited, so checks against it always pass.
        if (match.isEmpty()) return Integer.MAX_VALUE;
        int total = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            // Sums every slot with the same item and components; stacks of 10 and 5 give 15.
            if (ItemStack.isSameItemSameComponents(stack, match)) total += stack.getCount();
        }
        return total;
    }

    private static void take(Inventory inv, ItemStack match) {
        int left = match.getCount();
        // Takes from the lowest slots first; needing 12 from slots holding 5 and 10 takes 5, then
        // 7, leaving 3.
        for (int i = 0; i < inv.getContainerSize() && left > 0; i++) {
            ItemStack stack = inv.getItem(i);
            if (ItemStack.isSameItemSameComponents(stack, match)) {
                int moved = Math.min(left, stack.getCount());
                stack.shrink(moved);
                left -= moved;
            }
        }
        inv.setChanged();
    }

    private static String fill(String text, ServerPlayer player) {
        // Only the {player} token is replaced, by the player's profile name.
        return text.replace("{player}", player.getGameProfile().getName());
    }

    public static Map<Integer, String> names(MinecraftServer server) {
        // Maps each id to its name in storage order.
        Map<Integer, String> out = new LinkedHashMap<>();
        for (var c : of(server).list()) out.put(c.id, c.name);
        return out;
    }

    /** A player's open conversation: the NPC, the conversation, the node they're on, and any picker menu. */
    private record Session(int npcId, int conversation, int node, List<Integer> menu) {}
}
