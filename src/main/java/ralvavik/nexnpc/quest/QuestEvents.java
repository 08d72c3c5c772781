/*
 * Listens to server-side game events and passes each to Quests.advance with an objective type, a
 * predicate over the objective's fields and a progress amount, so all matching and counting goes
 * through one call. The server tick handler drives timed work: per-player Quests.tick and
 * Marks.tick on staggered schedules, then Quests.flush on every tick. Login, logout, respawn and
 * dimension changes are forwarded to Quests and Marks. The last three handlers keep stacks that
 * Quests.packageQuest accepts (a non-negative result) from being tossed, left in containers or
 * dropped on death.
 */
package ralvavik.nexnpc.quest;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.CropBlock;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.AnimalTameEvent;
import net.neoforged.neoforge.event.entity.living.BabyEntitySpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.ItemFishedEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Turns game events into quest progress through Quests.advance(), and keeps quest
 * packages from leaving the player.
 */
@EventBusSubscriber(modid = "nexnpc")
public final class QuestEvents {

    private QuestEvents() {
    }

    @SubscribeEvent
    static void onTick(ServerTickEvent.Post event) {
        // Adding the player id spreads the per-player work over different ticks, instead of
        // running it for everyone on the same tick.
        int t = event.getServer().getTickCount();
        for (var p : event.getServer().getPlayerList().getPlayers()) {
            // A remainder of 10 mod 40 is also 10 mod 20, so Marks.tick never lands on the same
            // tick as Quests.tick for a given player. For id 7, Quests.tick runs at ticks 13, 33
            // and 53, and Marks.tick at 43 and 83.
            if ((t + p.getId()) % 20 == 0) Quests.tick(p);   // once a second
            // every two seconds
            if ((t + p.getId()) % 40 == 10) Marks.tick(p);
        }
        // Called once per tick after the player loop, not once per player.
        Quests.flush(event.getServer());
    }

    @SubscribeEvent
    static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            Quests.login(p);
            Marks.login(p);
        }
    }

    @SubscribeEvent
    static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            Quests.logout(p);
            Marks.forget(p.getUUID());
        }
    }

    @SubscribeEvent
    static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) Quests.markDirty(p);
    }

    @SubscribeEvent
    static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) Quests.markDirty(p);
    }

    @SubscribeEvent
    static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        // Only server-side deaths are handled.
        if (dead.level().isClientSide) return;
        if (dead instanceof ServerPlayer p) {
            Quests.onPlayerDeath(p);
            // A dead player never counts as a kill, even when killed by another player.
            return;
        }
        // getEntity is the responsible entity, so a player's arrow kill is credited to the
        // shooter. Deaths with no player behind them give no progress.
        if (!(event.getSource().getEntity() instanceof ServerPlayer killer)) return;
        Quests.advance(killer, Quest.Type.KILL,
                o -> Match.entity(o.target, dead.getType()), 1);
        String dim = dead.level().dimension().location().toString();
        var at = dead.blockPosition();
        // Needs the same entity match plus a set pos, a matching dimension id and a squared
        // distance within radius. The double cast keeps radius*radius from overflowing int. One
        // kill can advance both KILL and KILL_AREA objectives.
        Quests.advance(killer, Quest.Type.KILL_AREA, o ->
                Match.entity(o.target, dead.getType()) && o.pos.isPresent()
                        && o.dim.equals(dim)
                        && at.distSqr(o.pos.get()) <= (double) o.radius * o.radius, 1);
    }

    @SubscribeEvent
    static void onBreak(BlockEvent.BreakEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer p)) return;
        var state = event.getState();
        // Every broken block counts for MINE, and a ripe crop also counts for HARVEST, so one
        // break can advance both.
        Quests.advance(p, Quest.Type.MINE, o -> Match.block(o.target, state), 1);
        // harvest = break a fully grown crop
        if (state.getBlock() instanceof CropBlock crop
                && crop.isMaxAge(state)) {
            Quests.advance(p, Quest.Type.HARVEST, o -> Match.block(o.target, state), 1);
        }
    }

    @SubscribeEvent
    static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        var state = event.getPlacedBlock();
        var pos = event.getPos();
        // An objective without pos accepts the block anywhere; one with pos needs exactly that
        // block position.
        Quests.advance(p, Quest.Type.PLACE, o -> Match.block(o.target, state)
                && (o.pos.isEmpty() || o.pos.get().equals(pos)), 1);
    }

    @SubscribeEvent
    static void onInteract(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Without this check, a single click would advance the objective twice.
        if (event.getHand() != InteractionHand.MAIN_HAND) return; // both hands fire this
        var pos = event.getPos();
        // The block is read from the level at the clicked position, not taken from the event.
        var state = p.level().getBlockState(pos);
        Quests.advance(p, Quest.Type.INTERACT, o -> Match.block(o.target, state)
                && (o.pos.isEmpty() || o.pos.get().equals(pos)), 1);
    }

    @SubscribeEvent
    static void onCraft(PlayerEvent.ItemCraftedEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        var s = event.getCrafting();
        // Progress is the crafted stack's count, at least 1: crafting four planks at once adds 4.
        Quests.advance(p, Quest.Type.CRAFT, o -> Match.item(o.item, s),
                Math.max(1, s.getCount()));
    }

    @SubscribeEvent
    static void onSmelt(PlayerEvent.ItemSmeltedEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        var s = event.getSmelting();
        Quests.advance(p, Quest.Type.SMELT, o -> Match.item(o.item, s),
                Math.max(1, s.getCount()));
    }

    @SubscribeEvent
    static void onFish(ItemFishedEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Each fished stack is matched and counted on its own, so one catch can advance several
        // objectives.
        for (ItemStack s : event.getDrops()) {
            Quests.advance(p, Quest.Type.FISH, o -> Match.item(o.item, s),
                    Math.max(1, s.getCount()));
        }
    }

    @SubscribeEvent
    static void onBreed(BabyEntitySpawnEvent event) {
        // Only breeding caused by a server player counts, and the entity type is taken from the
        // first parent.
        if (!(event.getCausedByPlayer() instanceof ServerPlayer p)
                || event.getParentA() == null) return;
        Quests.advance(p, Quest.Type.BREED,
                o -> Match.entity(o.target, event.getParentA().getType()), 1);
    }

    @SubscribeEvent
    static void onTame(AnimalTameEvent event) {
        if (!(event.getTamer() instanceof ServerPlayer p)) return;
        Quests.advance(p, Quest.Type.TAME,
                o -> Match.entity(o.target, event.getAnimal().getType()), 1);
    }

    /**
     * A quest package can't be thrown out; if the player may hold it, it goes back to
     * the inventory, or is dropped at their feet when that is full.
     */
    @SubscribeEvent
    static void onToss(ItemTossEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer p)) return;
        ItemStack s = event.getEntity().getItem();
        // A negative result means the stack is not a quest package, so the toss goes ahead.
        if (Quests.packageQuest(s) < 0) return;
        event.setCanceled(true);
        // When the package is not allowed, the cancelled toss neither drops it nor gives it back.
        // The copy is added so that Inventory.add, which can shrink the stack it receives, leaves
        // s unchanged.
        if (Quests.packageAllowed(p, s) && !p.getInventory().add(s.copy())) {
            // The three-argument drop posts no toss event, so this handler is not entered again.
            p.drop(s.copy(), false, false);
        }
    }

    /**
     * Quest packages left in a container are taken out when it closes; they return to
     * the player only if allowed (dropped at their feet when the inventory is full),
     * otherwise they are destroyed.
     */
    @SubscribeEvent
    static void onClose(PlayerContainerEvent.Close event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        for (Slot slot : event.getContainer().slots) {
            // The player's own inventory slots in the open menu are skipped; only the other
            // container's slots are checked.
            if (slot.container == p.getInventory()) continue;
            ItemStack s = slot.getItem();
            if (Quests.packageQuest(s) < 0) continue;
            Container c = slot.container;
            // The slot is emptied first, so the container no longer holds the stack and s itself
            // can go to the inventory without a copy.
            slot.set(ItemStack.EMPTY);
            // Marks the container changed so that the emptied slot is kept.
            c.setChanged();
            if (Quests.packageAllowed(p, s) && !p.getInventory().add(s)) {
                p.drop(s, false, false);
            }
        }
    }

    /** A dead player never drops quest packages. */
    @SubscribeEvent
    static void onDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer)) return;
        // Removing the matching item entities from the drop list stops packages from appearing
        // where the player died.
        event.getDrops().removeIf(e -> Quests.packageQuest(e.getItem()) >= 0);
    }
}
