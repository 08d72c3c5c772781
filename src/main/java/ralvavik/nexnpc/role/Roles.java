/*
 * Runs the server side of an NPC's shop and trainer roles. A right-click goes through interact,
 * which opens the shop or starts a battle; watch runs every tick for trainers, spotting players,
 * walking up to them and pushing back unbeaten ones. The static APPROACH and NOTICED maps are
 * shared by all NPCs and link watch to battleEnded, which records results and hands out rewards.
 * Panel packets arrive at handle, which dispatches purchases and editor reads and writes, storing
 * a backup after each change.
 */
package ralvavik.nexnpc.role;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.PacketDistributor;

import ralvavik.nexnpc.NexNPC;
import ralvavik.nexnpc.Perms;
import ralvavik.nexnpc.clone.Backups;
import ralvavik.nexnpc.compat.CobbleBattles;
import ralvavik.nexnpc.entity.NexNpc;
import ralvavik.nexnpc.entity.NpcSettings;
import ralvavik.nexnpc.network.Network;
import ralvavik.nexnpc.network.RoleNet;
import ralvavik.nexnpc.quest.Match;
import ralvavik.nexnpc.quest.Quests;

/** Server-side wiring between an {@link NexNpc} and the player-facing role UI: shopkeeper trades
 *  and trainer battles. */
public final class Roles {
    private Roles() {}

    /**
     * Blank or null text sends nothing; otherwise {player} becomes the profile name and the line
     * goes out twice, as a bubble over the NPC and as a "[name] text" chat line.
     */
    private static void say(ServerPlayer p, NexNpc npc, String text) {
        if (text == null || text.isBlank()) return;
        Component line = NpcSettings.colored(text.replace("{player}", p.getGameProfile().getName()));
        // A speech bubble for this player...
        PacketDistributor.sendToPlayer(p, new Network.NpcSay(npc.getId(), line));
        // ...and the line itself in chat.
        p.sendSystemMessage(Component.literal("[").withStyle(ChatFormatting.DARK_GRAY)
            .append(npc.settings().displayName())
            .append(Component.literal("] ").withStyle(ChatFormatting.DARK_GRAY))
            .append(line));
    }

    /** A trainer NPC heading for the player, with how many ticks it has left before it gives up. */
    private record Approach(UUID player, int[] ticksLeft) {}
    /**
     * Keyed by NPC UUID, so each NPC chases at most one player; entries leave on arrival, loss of
     * the player or timeout. The one-element int array lets the countdown drop in place without
     * putting the record back.
     */
    private static final Map<UUID, Approach> APPROACH = new HashMap<>();
    /** When a trainer last noticed a player, keyed "npc/player", so it doesn't walk over every scan. */
    private static final Map<String, Long> NOTICED = new HashMap<>();

    /** Whether the trainer is walking up to a player it spotted. */
    public static boolean approaching(NexNpc npc) {
        return APPROACH.containsKey(npc.getUUID());
    }

    /** Per-tick trainer behaviour: walks toward players it spots, then starts a battle, and pushes
     *  back players it blocks. */
    public static void watch(NexNpc npc) {
        Trainer t = npc.trainer;
        // Trainer logic needs Cobblemon, a visible and non-still NPC, and a server level; anything
        // else returns before either map is touched.
        if (!cobblemon() || npc.hidden() || npc.still() || !(npc.level() instanceof ServerLevel sl)) return;

        // Step 1: an NPC that's already walking keeps going until it arrives, loses the player or times out.
        Approach a = APPROACH.get(npc.getUUID());
        if (a != null) {
            ServerPlayer p = sl.getServer().getPlayerList().getPlayer(a.player());
            // Leaving the level, going spectator or moving sight+10 blocks away cancels without a
            // battle; with sight 16 the limit is 26 blocks, compared as 676 squared.
            if (p == null || p.level() != sl || npc.distanceToSqr(p) > (t.sight + 10) * (t.sight + 10) || p.isSpectator()) {
                APPROACH.remove(npc.getUUID());
                return;
            }
            npc.getLookControl().setLookAt(p);
            // 6.25 is 2.5 blocks squared. Because the decrement is a prefix, a start of 100 runs
            // out after 100 ticks, and running out still calls battle, which does its own cooldown
            // and tag checks.
            if (npc.distanceToSqr(p) < 6.25 || --a.ticksLeft()[0] <= 0) {
                APPROACH.remove(npc.getUUID());
                npc.getNavigation().stop();
                battle(p, npc);
                return;
            }
            // Re-path only every 10 ticks rather than every tick.
            if (a.ticksLeft()[0] % 10 == 0) npc.getNavigation().moveTo(p, 1.15);
            return;
        }

        // Step 2: not walking anywhere yet. Scan only every 10 ticks, staggered by entity id.
        if ((npc.tickCount + npc.getId()) % 10 != 0) return;

        // Blocking runs on every scan tick, even for trainers with no sight range.
        if (t.block > 0) block(npc, sl);
        // Only trainers with a sight range look for players.
        if (t.sight <= 0) return;
        long now = sl.getGameTime();
        ServerPlayer best = null;
        double bestD = Double.MAX_VALUE;
        // The inflated bounding box is a cube; the squared-distance test below trims it to a
        // sphere, and d >= bestD keeps only the nearest candidate.
        for (ServerPlayer p : sl.getEntitiesOfClass(ServerPlayer.class, npc.getBoundingBox().inflate(t.sight))) {
            if (p.isSpectator() || !p.isAlive()) continue;
            double d = npc.distanceToSqr(p);
            if (d > t.sight * t.sight || d >= bestD) continue;
            Long lastSeen = NOTICED.get(String.valueOf(npc.getUUID()) + "/" + p.getUUID());
            // 1200 ticks is one minute at 20 ticks per second.
            if (lastSeen != null && now - lastSeen < 1200L) continue;   // already walked over recently
            if (t.waitMillis(p.getUUID(), mcDay(npc)) != 0) continue;   // cooling down / beaten
            if (!allowed(p, t) || !npc.hasLineOfSight(p) || CobbleBattles.busy(p) || !CobbleBattles.ready(p)) continue;
            best = p;
            bestD = d;
        }
        if (best == null) return;
        // The notice is recorded before the walk starts, so a failed approach still keeps this
        // pair from being picked again for 1200 ticks.
        NOTICED.put(String.valueOf(npc.getUUID()) + "/" + best.getUUID(), now);
        // Clearing drops every NPC's memory at once, not just old entries.
        if (NOTICED.size() > 4096) NOTICED.clear(); // crude bound; losing a memory just means one extra "!"
        // Give up after 100 ticks if the NPC can't reach the player.
        APPROACH.put(npc.getUUID(), new Approach(best.getUUID(), new int[] {100}));
        // The "!" bubble reaches only the chosen player, while the bell sound, played with no
        // excluded player, is heard by everyone nearby.
        PacketDistributor.sendToPlayer(best, new Network.NpcSay(npc.getId(),
            Component.literal("!").withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD)));
        sl.playSound(null, npc.blockPosition(), SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.NEUTRAL, 1.0f, 1.6f);
        npc.getNavigation().moveTo(best, 1.15); // "spot the player, walk to them"
    }

    private static boolean allowed(ServerPlayer p, Trainer t) {
        // The blank test uses the raw setting but the lookup uses the trimmed tag, so a tag typed
        // with spaces still matches the player's scoreboard tag.
        return t.requireTag.isBlank() || p.getTags().contains(t.requireTag.trim());
    }

    /** Pushes away players within the block radius who haven't beaten this trainer yet. */
    private static void block(NexNpc npc, ServerLevel sl) {
        Trainer t = npc.trainer;
        for (ServerPlayer p : sl.getEntitiesOfClass(ServerPlayer.class, npc.getBoundingBox().inflate(t.block))) {
            // Spectators, creative players, players who have beaten this trainer and players
            // already in a battle are never pushed.
            if (p.isSpectator() || p.isCreative() || t.hasBeaten(p.getUUID()) || CobbleBattles.busy(p)) continue;
            double dx = p.getX() - npc.getX();
            double dz = p.getZ() - npc.getZ();
            // Only horizontal distance counts, so a player directly above or below is measured by
            // X and Z alone.
            double d = Math.sqrt(dx * dx + dz * dz);
            if (d > t.block) continue;
            if (d < 0.01) { // standing on the NPC: pick a direction
                dx = 1.0;
                d = 1.0;
            }
            // The push is the unit direction times 0.7 plus a 0.15 lift; a player at dx 3, dz 4
            // has d 5 and gets (0.42, 0.15, 0.56). hurtMarked makes the server send the new
            // velocity to the client.
            p.setDeltaMovement(dx / d * 0.7, 0.15, dz / d * 0.7);
            p.hurtMarked = true;
            p.displayClientMessage(Component.translatable(NexNPC.key("trainer.blocked"), npc.settings().displayName())
                .withStyle(ChatFormatting.YELLOW), true);
        }
    }

    /** The nearest enabled trainer within 24 blocks whose name matches this trainer's partner setting. */
    private static NexNpc partner(NexNpc npc) {
        // Names are compared after Match.plain and case-insensitively; candidates must be enabled
        // trainers in the same level within 24 blocks (576 squared), and the nearest wins. A blank
        // setting or no match gives null.
        String want = npc.trainer.partner.trim();
        if (want.isEmpty()) return null;
        String name = Match.plain(want);
        NexNpc best = null;
        for (NexNpc n : NexNpc.loaded()) {
            if (n == npc || n.level() != npc.level() || !n.trainer.enabled || n.distanceToSqr(npc) > 24 * 24) continue;
            if (!Match.plain(n.settings().name()).equalsIgnoreCase(name)) continue;
            if (best == null || n.distanceToSqr(npc) < best.distanceToSqr(npc)) best = n;
        }
        return best;
    }

    /** Current Minecraft day (24000 ticks of overworld day time), or 0 without a server. */
    private static long mcDay(NexNpc npc) {
        // Integer division gives the day number, so day time 50000 is day 2.
        return npc.getServer() == null ? 0 : npc.getServer().overworld().getDayTime() / 24000L;
    }

    public static boolean cobblemon() {
        return ModList.get().isLoaded("cobblemon");
    }

    /** Right-click behaviour: trade first, battle otherwise. Returns true if either role handled it. */
    public static boolean interact(ServerPlayer p, NexNpc npc) {
        // The shop is checked first, so an NPC with both an active shop and a trainer role never
        // starts a battle on right-click.
        if (npc.shop.enabled && !npc.shop.trades.isEmpty()) {
            openShop(p, npc);
            return true;
        }
        if (npc.trainer.enabled && cobblemon()) {
            battle(p, npc);
            return true;
        }
        return false;
    }

    public static boolean active(NexNpc npc) {
        // Mirrors the conditions in interact, so it is true exactly when interact would return
        // true.
        return (npc.shop.enabled && !npc.shop.trades.isEmpty()) || (npc.trainer.enabled && cobblemon());
    }

    public static void openShop(ServerPlayer p, NexNpc npc) {
        // Restocking before serializing makes the panel show refilled counts when the cooldown has
        // passed.
        npc.shop.restock(npc.level().getGameTime());
        CompoundTag pkt = new CompoundTag();
        pkt.putString("action", "shop_open");
        pkt.putInt("npc", npc.getId());
        pkt.putString("name", npc.settings().name());
        pkt.put("shop", npc.shop.toTag(p.registryAccess()));
        PacketDistributor.sendToPlayer(p, new RoleNet.Data(pkt));
        npc.getNavigation().stop();
        npc.getLookControl().setLookAt(p);
    }

    private static void buy(ServerPlayer p, NexNpc npc, int index, int amount) {
        Shop shop = npc.shop;
        // Restock runs before the stock check so a purchase after the cooldown sees full stock.
        shop.restock(npc.level().getGameTime());
        if (!shop.enabled || index < 0 || index >= shop.trades.size()) return;
        Shop.Trade t = shop.trades.get(index);
        if (!t.valid()) return;
        // Clamp everything server-side — never trust the quantity the panel sent.
        int qty = Math.max(1, Math.min(64, amount));
        qty = Math.min(qty, Shop.affordable(p.getInventory(), t));
        if (t.limited()) qty = Math.min(qty, t.left);
        // Zero means either stock ran out (sold_out) or the player lacks the cost items (missing).
        if (qty <= 0) {
            p.displayClientMessage(Component.translatable(NexNPC.key(
                t.limited() && t.left <= 0 ? "shop.sold_out" : "shop.missing"))
                .withStyle(ChatFormatting.RED), true);
            return;
        }
        // Each cost is taken count times qty; affordable already added the two amounts when both
        // stacks are the same item.
        if (!t.costA.isEmpty()) Shop.take(p.getInventory(), t.costA, t.costA.getCount() * qty);
        if (!t.costB.isEmpty()) Shop.take(p.getInventory(), t.costB, t.costB.getCount() * qty);
        // One result copy is given per purchase, and anything that does not fit is dropped at the
        // player.
        for (int i = 0; i < qty; i++) {
            ItemStack give = t.result.copy();
            if (!p.getInventory().add(give)) p.drop(give, false);
        }
        if (t.limited()) t.left -= qty;
        p.level().playSound(null, npc.blockPosition(), SoundEvents.VILLAGER_YES, SoundSource.NEUTRAL, 0.6f, 1f);
        // The stock change is stored, then the shop is resent so the panel's counters update.
        Backups.store(npc);
        openShop(p, npc); // refresh the panel's stock counters
    }

    public static void battle(ServerPlayer p, NexNpc npc) {
        Trainer t = npc.trainer;
        if (!t.enabled) return;
        if (!cobblemon()) return;
        long wait = t.waitMillis(p.getUUID(), mcDay(npc));
        if (wait != 0) {
            // Milliseconds round up to whole minutes with a floor of 1: 61000 ms becomes (61000 +
            // 59999) / 60000 = 2.
            long left = Math.max(1, (wait + 59999) / 60000);
            // Long.MAX_VALUE picks the done message and Trainer.MC_DAY the wait-for-day message;
            // 120 minutes or more is shown in hours rounded up, so 150 minutes reads as (150 + 59)
            // / 60 = 3.
            Component msg = wait == Long.MAX_VALUE ? Component.translatable(NexNPC.key("trainer.done"))
                : wait == Trainer.MC_DAY ? Component.translatable(NexNPC.key("trainer.wait_mc"))
                : left >= 120 ? Component.translatable(NexNPC.key("trainer.wait_hours"), (left + 59) / 60)
                : Component.translatable(NexNPC.key("trainer.wait"), left);
            p.displayClientMessage(msg.copy().withStyle(ChatFormatting.YELLOW), true);
            return;
        }
        if (!allowed(p, t)) {
            // A custom requirement text replaces the default locked message when set.
            Component msg = t.requireText.isBlank() ? Component.translatable(NexNPC.key("trainer.locked"))
                : NpcSettings.colored(t.requireText);
            p.displayClientMessage(msg.copy().withStyle(ChatFormatting.YELLOW), true);
            return;
        }
        NexNpc partner = partner(npc);
        // The partner may be null; a non-null result is an error from CobbleBattles, shown in chat
        // rather than the action bar, and the NPC does not stop or speak.
        Component err = CobbleBattles.start(p, npc, t, partner);
        if (err != null) {
            p.displayClientMessage(err.copy().withStyle(ChatFormatting.RED), false);
            return;
        }
        npc.getNavigation().stop();
        npc.getLookControl().setLookAt(p);
        say(p, npc, t.startText);
    }

    public static void battleEnded(ServerPlayer p, NexNpc npc, boolean playerWon) {
        Trainer t = npc.trainer;
        // The notice time is refreshed after either outcome, so watch will not walk this trainer
        // over to the same player for another 1200 ticks.
        NOTICED.put(String.valueOf(npc.getUUID()) + "/" + p.getUUID(), npc.level().getGameTime());
        if (t.healAfter) CobbleBattles.heal(p);
        // Healing happens before the outcome branch, so it applies whether the player won or lost;
        // a loss records nothing.
        if (!playerWon) {
            say(p, npc, t.winText);
            return;
        }
        // A win records the player and the Minecraft day, which waitMillis reads for later
        // cooldowns.
        t.markBeaten(p.getUUID(), mcDay(npc));
        say(p, npc, t.loseText);
        for (ItemStack s : t.rewards) {
            ItemStack give = s.copy();
            if (!p.getInventory().add(give)) p.drop(give, false);
        }
        if (t.xp > 0) p.giveExperiencePoints(t.xp);
        if (!t.winTag.isBlank()) p.addTag(t.winTag.trim());
        // The command runs from the server source at permission level 4 with output suppressed;
        // {player} becomes the profile name and {npc} the display name as plain text.
        if (!t.command.isBlank()) p.server.getCommands().performPrefixedCommand(
            p.server.createCommandSourceStack().withPermission(4).withSuppressedOutput(),
            t.command.replace("{player}", p.getGameProfile().getName())
                .replace("{npc}", NpcSettings.colored(npc.settings().name()).getString()));
        Quests.onTrainerBeaten(p, npc);
        Backups.store(npc);
    }

    // ── Menu packets ─────────────────────────────────────────────────────────────

    public static void handle(ServerPlayer p, CompoundTag d) {
        // The NPC is looked up by network id in the player's own level; any other entity or none
        // ends handling.
        if (!(p.serverLevel().getEntity(d.getInt("npc")) instanceof NexNpc npc)) return;
        // Every action needs the player within 64 blocks, and buying also needs 12 blocks (144
        // squared).
        if (npc.distanceToSqr(p) > 64.0 * 64.0) return;
        switch (d.getString("action")) {
            case "buy" -> {
                if (npc.distanceToSqr(p) <= 12 * 12) buy(p, npc, d.getInt("index"), d.getInt("times"));
            }
            // Both read actions send the same shop and trainer data plus the Cobblemon flag; only
            // the reply's action name differs.
            case "shop_get", "trainer_get" -> {
                if (!Perms.NPCS.allows(p)) return;
                CompoundTag pkt = new CompoundTag();
                pkt.putString("action", d.getString("action").equals("shop_get") ? "shop_edit" : "trainer_edit");
                pkt.putInt("npc", npc.getId());
                pkt.putBoolean("cobblemon", cobblemon());
                pkt.put("shop", npc.shop.toTag(p.registryAccess()));
                pkt.put("trainer", npc.trainer.toTag(p.registryAccess(), false));
                PacketDistributor.sendToPlayer(p, new RoleNet.Data(pkt));
            }
            case "shop_set" -> {
                if (!Perms.NPCS.allows(p)) return;
                Shop s = Shop.fromTag(d.getCompound("shop"), p.registryAccess());
                // Saving the editor refills every trade, and lastRestock restarts the restock
                // timer from now; Shop.fromTag has already capped the list at 27 trades.
                for (Shop.Trade t : s.trades) t.left = t.stock; // edits refill
                s.lastRestock = npc.level().getGameTime();
                s.trades.removeIf(t -> !t.valid());
                npc.shop = s;
                Backups.store(npc);
            }
            case "trainer_set" -> {
                if (!Perms.NPCS.allows(p)) return;
                Trainer t = Trainer.fromTag(d.getCompound("trainer"), p.registryAccess());
                // Saving the editor keeps the record of who has already won.
                t.beaten.putAll(npc.trainer.beaten);
                t.beatenDay.putAll(npc.trainer.beatenDay);
                // Team entries with a blank species are dropped from every team before the trainer
                // is swapped in.
                for (List<Trainer.Mon> team : t.teams) team.removeIf(m -> m.species.isBlank());
                npc.trainer = t;
                Backups.store(npc);
            }
            case "trainer_reset" -> {
                if (!Perms.NPCS.allows(p)) return;
                // Clearing both maps lets every player battle this trainer again, and the cleared
                // state is stored.
                npc.trainer.beaten.clear();
                npc.trainer.beatenDay.clear();
                Backups.store(npc);
            }
        }
    }
}
