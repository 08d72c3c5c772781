/*
 * Builds the NPC command tree on a Brigadier dispatcher: an open reply node for dialog choices,
 * and a permission-gated root whose branches hand out items, send packets that open client
 * screens, change quest and faction state, spawn NPCs or stored clones, and toggle flags on
 * existing NPCs. Each leaf reads its parsed arguments from the command context and calls a static
 * helper here. The per-NPC branches resolve their NPCs through targets(), feedback text comes from
 * msg(), and spawn() is shared by the create and spawn branches.
 */
package ralvavik.nexnpc;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.DimensionArgument;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import ralvavik.nexnpc.clone.Backups;
import ralvavik.nexnpc.clone.Clones;
import ralvavik.nexnpc.entity.NexNpc;
import ralvavik.nexnpc.entity.NpcSettings;
import ralvavik.nexnpc.entity.NpcStats;

/** The /npcpao NPC command tree, gated by the COMMANDS permission. */
public final class NpcCommand {
    /**
     * Private constructor so the class is never instantiated; everything is reached statically
     * through register and spawn.
     */
    private NpcCommand() {}

    /**
     * Registers two separate roots. nexnpc_reply has no requires() check, so any player can run
     * it, while every branch under npcpao inherits the Perms.COMMANDS requirement.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Relay node so a dialog choice can run "/nexnpc_reply <index>".
        dispatcher.register(Commands.literal("nexnpc_reply")
            .then(Commands.argument("index", com.mojang.brigadier.arguments.IntegerArgumentType.integer(-1))
                .executes(c -> {
                    // The index argument accepts -1 and up, and getPlayerOrException throws when
                    // the source is not a player, so a console run fails before Dialogs.choose is
                    // reached.
                    ralvavik.nexnpc.dialog.Dialogs.choose(c.getSource().getPlayerOrException(),
                        com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(c, "index"));
                    return 1;
                })));

        // A requires() on the root hides and blocks the whole subtree for sources that fail the
        // check; the battle branch adds a second requirement on top of this one.
        dispatcher.register(Commands.literal("npcpao")
            // Base command: just /npcpao opens the management hub.
            .requires(Perms.COMMANDS::allows)
            .executes(c -> {
                // Running bare /npcpao needs a player source; from the console
                // getPlayerOrException throws a command syntax error.
                ralvavik.nexnpc.network.PlayerNet.openHub(c.getSource().getPlayerOrException(), -1);
                return 1;
            })
            .then(Commands.literal("wand").executes(c -> {
                ServerPlayer player = c.getSource().getPlayerOrException();
                player.getInventory().add(new ItemStack(NexNPC.WAND.get()));
                // The false flag keeps this feedback to the sender instead of broadcasting it to
                // other operators.
                c.getSource().sendSuccess(() -> Component.translatable(NexNPC.key("command.wand")), false);
                return 1;
            }))
            .then(Commands.literal("cloner").executes(c -> {
                ServerPlayer player = c.getSource().getPlayerOrException();
                player.getInventory().add(new ItemStack(NexNPC.CLONER.get()));
                c.getSource().sendSuccess(() -> Component.translatable(NexNPC.key("command.cloner")), false);
                return 1;
            }))
            .then(Commands.literal("factions").executes(c -> {
                ServerPlayer player = c.getSource().getPlayerOrException();
                // Sends a FactionList packet built from the server's faction data straight to the
                // calling player.
                PacketDistributor.sendToPlayer(player,
                    new ralvavik.nexnpc.network.Network.FactionList(ralvavik.nexnpc.network.Network.factionsTag(player.server), true));
                return 1;
            }))
            .then(Commands.literal("journal")
                .then(Commands.argument("players", EntityArgument.players())
                    .then(Commands.literal("alert").executes(c -> journal(c, true)))
                    .then(Commands.literal("clear").executes(c -> journal(c, false)))))
            .then(Commands.literal("debug").executes(c -> {
                // Debug.toggle returns the player's new state, which picks the on or off
                // translation key.
                boolean on = Debug.toggle(c.getSource().getPlayerOrException());
                c.getSource().sendSuccess(() -> Component.translatable(
                    NexNPC.key(on ? "debug.on" : "debug.off")), false);
                return 1;
            }))
            .then(Commands.literal("quests").executes(c -> {
                ServerPlayer player = c.getSource().getPlayerOrException();
                // The player's UUID is passed to QuestNet.watch first, then the current quest
                // manager tag is sent as a Data packet.
                ralvavik.nexnpc.network.QuestNet.watch(player.getUUID());
                PacketDistributor.sendToPlayer(player,
                    new ralvavik.nexnpc.network.QuestNet.Data(
                        ralvavik.nexnpc.network.QuestNet.managerTag(player.server)));
                return 1;
            }))
            .then(Commands.literal("quest")
                .then(Commands.argument("targets", EntityArgument.players())
                    .then(Commands.argument("id", com.mojang.brigadier.arguments.IntegerArgumentType.integer(0))
                        .then(Commands.literal("start").executes(c -> quest(c, 0)))
                        .then(Commands.literal("complete").executes(c -> quest(c, 1)))
                        .then(Commands.literal("reset").executes(c -> quest(c, 2))))))
            .then(Commands.literal("dialogs").executes(c -> {
                ServerPlayer player = c.getSource().getPlayerOrException();
                ralvavik.nexnpc.network.Network.watch(player.getUUID());
                PacketDistributor.sendToPlayer(player,
                    new ralvavik.nexnpc.network.Network.DialogData(
                        ralvavik.nexnpc.network.Network.dialogManagerTag(player.server)));
                return 1;
            }))
            .then(Commands.literal("points")
                .then(Commands.argument("targets", EntityArgument.players())
                    .then(Commands.argument("faction", com.mojang.brigadier.arguments.IntegerArgumentType.integer(0))
                        .then(Commands.literal("get").executes(c -> points(c, null, false)))
                        .then(Commands.literal("set").then(Commands.argument("amount",
                            com.mojang.brigadier.arguments.IntegerArgumentType.integer())
                            .executes(c -> points(c, com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(c, "amount"), false))))
                        .then(Commands.literal("add").then(Commands.argument("amount",
                            com.mojang.brigadier.arguments.IntegerArgumentType.integer())
                            .executes(c -> points(c, com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(c, "amount"), true)))))))
            .then(Commands.literal("spawn")
                .then(Commands.argument("dimension", DimensionArgument.dimension())
                    .then(Commands.argument("pos", Vec3Argument.vec3())
                        .then(Commands.argument("name", StringArgumentType.greedyString())
                            .executes(NpcCommand::spawnAt)))))
            .then(Commands.literal("clone")
                .then(Commands.argument("tab", com.mojang.brigadier.arguments.IntegerArgumentType.integer(1, Clones.TABS))
                    .suggests((c, b) -> {
                        // Only tabs that currently hold at least one clone name are suggested,
                        // while the argument itself still accepts any tab from 1 to Clones.TABS.
                        Clones clones = Clones.of(c.getSource().getServer());
                        for (int i = 1; i <= Clones.TABS; i++) {
                            if (!clones.names(i).isEmpty()) b.suggest(i);
                        }
                        return b.buildFuture();
                    })
                    .then(Commands.argument("dimension", DimensionArgument.dimension())
                        .then(Commands.argument("pos", Vec3Argument.vec3())
                            .then(Commands.argument("name", StringArgumentType.greedyString())
                                .suggests((c, b) -> {
                                    // Case-insensitive prefix match against the names stored in
                                    // the tab already parsed; for example typing "bo" in tab 2
                                    // suggests "Bob" if tab 2 holds it.
                                    String typed = b.getRemaining().toLowerCase(java.util.Locale.ROOT);
                                    for (String n : Clones.of(c.getSource().getServer())
                                            .names(com.mojang.brigadier.arguments.IntegerArgumentType
                                                .getInteger(c, "tab"))) {
                                        if (n.toLowerCase(java.util.Locale.ROOT).startsWith(typed)) b.suggest(n);
                                    }
                                    return b.buildFuture();
                                })
                                .executes(NpcCommand::cloneAt))))))
            .then(Commands.literal("npc")
                .then(actions(Commands.argument("name", StringArgumentType.string()).suggests(NpcCommand::npcNames), true)))
            // Start an NPC's per-player Shop or Battle role from the server console:
            //   /npcpao shop <name> <players>    - open the shop for those players
            //   /npcpao battle <name> <players>  - start a battle for those players
            .then(Commands.literal("shop")
                .then(Commands.argument("name", StringArgumentType.string()).suggests(NpcCommand::npcNames)
                    .then(Commands.argument("players", EntityArgument.players())
                        .executes(c -> role(c, true)))))
            // The battle command is only available when Cobblemon is present.
            .then(Commands.literal("battle").requires(src -> ralvavik.nexnpc.role.Roles.cobblemon())
                .then(Commands.argument("name", StringArgumentType.string()).suggests(NpcCommand::npcNames)
                    .then(Commands.argument("players", EntityArgument.players())
                        .executes(c -> role(c, false)))))
            .then(Commands.literal("npcs")
                .then(actions(Commands.argument("npcs", EntityArgument.entities()), false)))
            .then(Commands.literal("create")
                .then(Commands.argument("name", StringArgumentType.greedyString()).executes(c -> {
                    // create places the NPC at the calling player's position and yaw, and the true
                    // flag broadcasts the feedback to operators.
                    ServerPlayer player = c.getSource().getPlayerOrException();
                    String name = StringArgumentType.getString(c, "name");
                    spawn(player.serverLevel(), player.position(), player.getYRot(), name);
                    c.getSource().sendSuccess(() -> Component.translatable(
                        NexNPC.key("command.created"), NpcSettings.colored(name)), true);
                    return 1;
                }))));
    }

    /** Suggests every NPC name it knows: the persistent index plus loaded entities,
     *  quoted unless the name is a single plain token, alphabetically. */
    private static CompletableFuture<Suggestions> npcNames(CommandContext<CommandSourceStack> c, SuggestionsBuilder b) {
        // Lowercases the typed text and strips quote characters, so a partial quoted entry like
        // "Old Jo still prefix-matches Old Joe.
        String typed = b.getRemaining().toLowerCase(java.util.Locale.ROOT).replace("\"", "");
        // A TreeSet ordered case-insensitively both sorts the suggestions and drops names that
        // differ only by case, keeping whichever was added first, so index names win over loaded
        // ones.
        java.util.Set<String> seen = new java.util.TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (String n : ralvavik.nexnpc.quest.NpcIndex.of(c.getSource().getServer()).names()) {
            // The regex removes & or § colour and format codes before trimming, so "&aBob" is
            // stored as "Bob".
            seen.add(n.replaceAll("(?i)[&§][0-9a-fk-or]", "").trim());
        }
        for (NexNpc n : NexNpc.loaded()) seen.add(n.settings().name().replaceAll("(?i)[&§][0-9a-fk-or]", "").trim());
        for (String n : seen) {
            // Names that become empty after stripping codes are skipped, as are names that do not
            // start with the typed text.
            if (n.isEmpty() || !n.toLowerCase(java.util.Locale.ROOT).startsWith(typed)) continue;
            // Names made only of letters, digits, underscore, dot, plus or minus are suggested
            // bare; anything else, such as Old Joe, is wrapped in double quotes so the string
            // argument parses it.
            b.suggest(n.matches("[A-Za-z0-9_.+-]+") ? n : "\"" + n + "\"");
        }
        return b.buildFuture();
    }

    /** Start an NPC's shop/battle role for the given online players (console /npcpao). */
    private static int role(CommandContext<CommandSourceStack> c, boolean shop) throws CommandSyntaxException {
        // The requested name is normalised with Match.plain and compared case-insensitively
        // against each loaded NPC's normalised name.
        String name = ralvavik.nexnpc.quest.Match.plain(StringArgumentType.getString(c, "name"));
        int n = 0;
        for (ServerPlayer p : EntityArgument.getPlayers(c, "players")) {
            NexNpc best = null;
            for (NexNpc npc : NexNpc.loaded()) {
                // For each player the nearest matching NPC in the same level wins, comparing
                // squared distances to avoid square roots.
                if (npc.level() == p.level()
                        && ralvavik.nexnpc.quest.Match.plain(npc.settings().name())
                            .equalsIgnoreCase(name)
                        && (best == null || npc.distanceToSqr(p) < best.distanceToSqr(p))) best = npc;
            }
            // Players with no matching loaded NPC in their level are skipped without a per-player
            // message.
            if (best == null) continue; // NPC not in this player's world / not loaded
            if (shop) ralvavik.nexnpc.role.Roles.openShop(p, best);
            else ralvavik.nexnpc.role.Roles.battle(p, best);
            n++;
        }
        // The failure message appears only when no player was served; the return value is the
        // number of players whose shop or battle started.
        if (n == 0) {
            c.getSource().sendFailure(msg("command.npc_not_loaded",
                "No loaded NPC named \"%s\" (a player must be nearby).", name));
        }
        return n;
    }

    /** Show or clear the journal alert for the given players. */
    private static int journal(CommandContext<CommandSourceStack> c, boolean on) throws CommandSyntaxException {
        // Sends each selected player a PlayerNet.Data packet whose tag carries action
        // journal_alert and the on flag, counting recipients.
        int n = 0;
        for (ServerPlayer p : EntityArgument.getPlayers(c, "players")) {
            CompoundTag tag = new CompoundTag();
            tag.putString("action", "journal_alert");
            tag.putBoolean("on", on);
            PacketDistributor.sendToPlayer(p, new ralvavik.nexnpc.network.PlayerNet.Data(tag));
            n++;
        }
        // The count is copied into a local that never changes so the feedback lambda can capture
        // it; the same pattern recurs in later methods.
        int count = n;
        c.getSource().sendSuccess(() -> msg("command.journal_" + (on ? "alert" : "clear"),
            on ? "Journal alert shown to %s players" : "Journal alert removed for %s players", count), true);
        return n;
    }

    /** Per-NPC actions, shared by /npc (by name) and /npcs (entity selection). */
    private static <T extends ArgumentBuilder<CommandSourceStack, T>> T actions(T arg, boolean byName) {
        // The generic self-typed builder lets the same action chain attach to either the quoted
        // name argument or the entity selector; byName tells targets() which argument to read.
        return arg
            .then(Commands.literal("hide").executes(c -> flag(c, byName, NpcStats.Flag.HIDDEN, true)))
            .then(Commands.literal("show").executes(c -> flag(c, byName, NpcStats.Flag.HIDDEN, false)))
            .then(Commands.literal("friendly").executes(c -> flag(c, byName, NpcStats.Flag.PEACEFUL, true)))
            .then(Commands.literal("hostile").executes(c -> flag(c, byName, NpcStats.Flag.PEACEFUL, false)))
            .then(Commands.literal("freeze").executes(c -> flag(c, byName, NpcStats.Flag.FROZEN, true)))
            .then(Commands.literal("unfreeze").executes(c -> flag(c, byName, NpcStats.Flag.FROZEN, false)))
            .then(Commands.literal("restore").executes(c -> restore(c, byName)))
            .then(Commands.literal("remove").executes(c -> remove(c, byName)));
    }

    /** Resolve target NPCs: loaded entities whose plain name matches, or the
     *  entity selection. Prints a message when no NPC matches the name. */
    private static List<NexNpc> targets(CommandContext<CommandSourceStack> c, boolean byName)
            throws CommandSyntaxException {
        // By-name lookup scans only NexNpc.loaded(), so NPCs in unloaded chunks are never matched;
        // all loaded NPCs sharing the name are returned.
        List<NexNpc> out = new ArrayList<>();
        if (byName) {
            String name = ralvavik.nexnpc.quest.Match.plain(StringArgumentType.getString(c, "name"));
            for (NexNpc n : NexNpc.loaded()) {
                if (ralvavik.nexnpc.quest.Match.plain(n.settings().name()).equalsIgnoreCase(name)) out.add(n);
            }
            if (out.isEmpty()) {
                c.getSource().sendFailure(msg("command.npc_not_loaded", "No loaded NPC named \"%s\"", name));
            }
        } else {
            // With an entity selector, non-NPC entities are silently dropped, and no failure
            // message is sent if none remain.
            for (Entity e : EntityArgument.getEntities(c, "npcs")) {
                if (e instanceof NexNpc n) out.add(n);
            }
        }
        return out;
    }

    /**
     * Adds or removes one flag on each target NPC, skipping any with a non-zero questRole, and
     * reports how many were changed.
     */
    private static int flag(CommandContext<CommandSourceStack> c, boolean byName,
            NpcStats.Flag flag, boolean on) throws CommandSyntaxException {
        int n = 0;
        for (NexNpc npc : targets(c, byName)) {
            if (npc.questRole != 0) continue; // leave quest-role NPCs alone
            // Builds a NpcStats from the NPC's serialized stats, edits only its flag set, then
            // hands it to applyStats.
            NpcStats s = NpcStats.fromTag(npc.stats().toTag());
            if (on) s.flags.add(flag); else s.flags.remove(flag);
            npc.applyStats(s);
            // Each changed NPC is passed to Backups.store right after its stats are applied.
            Backups.store(npc);
            n++;
        }
        int count = n;
        // The default arm covers FROZEN and any other flag value, reusing the frozen/unfrozen
        // wording.
        String s = switch (flag) {
            case HIDDEN -> on ? "hidden" : "shown";
            case PEACEFUL -> on ? "friendly" : "hostile";
            default -> on ? "frozen" : "unfrozen";
        };
        // The word chosen above picks both the translation key suffix and the English fallback,
        // e.g. PEACEFUL with on false gives key command.npc_hostile and "%s NPC normal".
        String fallback = switch (s) {
            case "hidden" -> "%s NPC hidden";
            case "shown" -> "%s NPC visible";
            case "friendly" -> "%s NPC friendly";
            case "hostile" -> "%s NPC normal";
            case "frozen" -> "%s NPC still";
            case "unfrozen" -> "%s NPC active";
            default -> "%s NPC";
        };
        c.getSource().sendSuccess(() -> msg("command.npc_" + s, fallback, count), true);
        return n;
    }

    /** Create an NPC at pos in the chosen dimension. */
    private static int spawnAt(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // Dimension, position and name come from the console-friendly spawn branch, and the name
        // is a greedy string, so spaces need no quotes.
        ServerLevel level = DimensionArgument.getDimension(c, "dimension");
        Vec3 pos = Vec3Argument.getVec3(c, "pos");
        String name = StringArgumentType.getString(c, "name");
        // Loads the chunk containing the target position before the NPC is created and added
        // there.
        level.getChunk(BlockPos.containing(pos)); // force the target chunk to load
        // Yaw comes from the command source's rotation rather than from a player.
        NexNpc npc = spawn(level, pos, c.getSource().getRotation().y, name);
        // If the entity type fails to create an NPC, the command returns 0 without any message.
        if (npc == null) return 0;
        c.getSource().sendSuccess(() -> Component.translatable(
            NexNPC.key("command.created"), NpcSettings.colored(name)), true);
        return 1;
    }

    /** Spawn a server-wide clone at pos in the chosen dimension. */
    private static int cloneAt(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // Looks up a stored clone by tab and cleaned name, then spawns it at the block containing
        // the given position.
        ServerLevel level = DimensionArgument.getDimension(c, "dimension");
        Vec3 pos = Vec3Argument.getVec3(c, "pos");
        int tab = com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(c, "tab");
        // The typed name goes through Clones.clean before lookup, so it is matched in the same
        // form used by the stored clone.
        String name = Clones.clean(StringArgumentType.getString(c, "name"));
        CompoundTag data = Clones.of(c.getSource().getServer()).get(tab, name);
        // A missing clone sends a failure naming the cleaned name and tab and returns 0.
        if (data == null) {
            c.getSource().sendFailure(msg("command.clone_missing", "No server clone named \"%s\" in tab %s", name, tab));
            return 0;
        }
        BlockPos at = BlockPos.containing(pos);
        level.getChunk(at);
        NexNpc npc = Clones.spawn(level, data, at, c.getSource().getRotation().y);
        if (npc == null) return 0;
        c.getSource().sendSuccess(() -> Component.translatable(
            NexNPC.key("cloner.spawned"), npc.settings().displayName()), true);
        return 1;
    }

    /** Build a command translation with a plain English fallback. Players without the
     *  mod (or with a missing lang key) see the fallback instead of the raw key. */
    private static Component msg(String key, String fallback, Object... args) {
        // The key is prefixed through NexNPC.key, and the same args fill the %s slots of both the
        // translation and the fallback.
        return Component.translatableWithFallback(NexNPC.key(key), fallback, args);
    }

    /**
     * Removes each target NPC except those with a non-zero questRole, marking it as deleting
     * before discard() and reporting how many were removed.
     */
    private static int remove(CommandContext<CommandSourceStack> c, boolean byName) throws CommandSyntaxException {
        int n = 0;
        for (NexNpc npc : targets(c, byName)) {
            if (npc.questRole != 0) continue;
            // deleting is set before discard() so it is already true while the entity is being
            // removed.
            npc.deleting = true;
            npc.discard();
            n++;
        }
        int count = n;
        c.getSource().sendSuccess(() -> msg("command.npc_removed",
            "%s NPC removed (restorable from Global > Backup)", count), true);
        return n;
    }

    /** Restore each targeted NPC, skipping quest-role NPCs and illusions. */
    private static int restore(CommandContext<CommandSourceStack> c, boolean byName) throws CommandSyntaxException {
        int n = 0;
        for (NexNpc npc : targets(c, byName)) {
            // An NPC is skipped when its questRole is non-zero or its illusion value is above
            // zero.
            if (npc.questRole != 0 || npc.illusion > 0) continue; // skip quest-role NPCs/illusions
            npc.restore();
            n++;
        }
        int count = n;
        c.getSource().sendSuccess(() -> msg("command.npc_restored", "%s NPC restored", count), true);
        return n;
    }

    /**
     * An unknown quest id returns 0 with no message; otherwise every target gets the chosen mode
     * and the sender sees the quest name.
     */
    private static int quest(CommandContext<CommandSourceStack> c, int mode) throws CommandSyntaxException {
        int id = com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(c, "id");
        ralvavik.nexnpc.quest.Quest q = ralvavik.nexnpc.quest.Quests.of(c.getSource().getServer()).get(id);
        if (q == null) return 0;
        for (ServerPlayer p : EntityArgument.getPlayers(c, "targets")) {
            if (mode == 0) ralvavik.nexnpc.quest.Quests.start(p, id);
            else if (mode == 1) ralvavik.nexnpc.quest.Quests.adminComplete(p, id);
            else ralvavik.nexnpc.quest.Quests.reset(p, id);
        }
        c.getSource().sendSuccess(() -> Component.literal(q.name), false);
        return 1;
    }

    /**
     * The faction is looked up once from the id, then applied to every target player, and one
     * feedback line is sent per player.
     */
    private static int points(CommandContext<CommandSourceStack> c, Integer amount, boolean add)
            throws CommandSyntaxException {
        var faction = ralvavik.nexnpc.faction.Factions.of(c.getSource().getServer())
            .get(com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(c, "faction"));
        for (ServerPlayer p : EntityArgument.getPlayers(c, "targets")) {
            if (amount != null) {
                // For add, the new value is the current points plus amount, e.g. 10 points with
                // amount -5 stores 5; for set the amount is stored directly.
                ralvavik.nexnpc.faction.Factions.setPoints(p, faction,
                    add ? ralvavik.nexnpc.faction.Factions.points(p, faction) + amount : amount);
            }
            // Points are read back after any change, so the message shows the stored value; the
            // command returns 1 regardless of how many players were matched.
            int value = ralvavik.nexnpc.faction.Factions.points(p, faction);
            c.getSource().sendSuccess(() -> Component.translatable(NexNPC.key("command.points"),
                p.getDisplayName(), Component.literal(faction.name()).withColor(faction.color()), value), false);
        }
        return 1;
    }

    /** Spawns an NPC entity at the position with the given name. */
    public static NexNpc spawn(ServerLevel level, Vec3 pos, float yaw, String name) {
        // Returns null if the entity type cannot create an NPC in this level, which callers check
        // before reporting success.
        NexNpc npc = NexNPC.NPC.get().create(level);
        if (npc == null) return null;
        // Pitch is fixed at 0, and head and body rotation are set to the same yaw so the NPC faces
        // that way as soon as it appears.
        npc.moveTo(pos.x, pos.y, pos.z, yaw, 0);
        npc.setYHeadRot(yaw);
        npc.setYBodyRot(yaw);
        // finalizeSpawn runs as a command spawn before the settings are applied, so the name and
        // home below are set after it.
        npc.finalizeSpawn(level, level.getCurrentDifficultyAt(npc.blockPosition()), MobSpawnType.COMMAND, null);
        // Home is the block position after moveTo, so it matches where the NPC was placed.
        npc.apply(NpcSettings.DEFAULT.withName(name).withHome(npc.blockPosition()));
        // The NPC joins the level only after it has been positioned, finalized and configured.
        level.addFreshEntity(npc);
        return npc;
    }
}
