/*
 * Plays the boss feature end to end. One test fills the boss editor and checks the Boss read back
 * from the NPC's saved stats. The others save a boss directly through the SaveNpc packet, then
 * step server and client together. They hit the NPC and move the player to check engagement, phase
 * changes, damage scaling, shared loot, abilities and reset. Each NPC is spawned at a fresh spot
 * 500 blocks further along x, so fights never overlap, and an after-each hook returns the player
 * to spawn with full health.
 */
package ralvavik.nexnpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.PacketDistributor;

import ralvavik.nexnpc.entity.Boss;
import ralvavik.nexnpc.entity.NexNpc;
import ralvavik.nexnpc.entity.NpcStats;
import ralvavik.nexnpc.network.Network;
import ralvavik.nexnpc.quest.Quest;
import ralvavik.nexnpc.quest.Quests;

/** J30-J31: the boss editor and the boss fight. */
class BossTest {
    @BeforeAll
    static void boot() {
        Game.boot();
    }

    @AfterEach
    void backToSpawn() {
        Game.mc.setScreen(null);
        Game.player.teleportTo(0.5, 64, 0.5);
        Game.player.setHealth(20);
    }

    /**
     * Shared by every test in the class and only ever growing, so the n-th NPC created stands near
     * x = 500n.
     */
    private static int spot;

    /** Creates an NPC where the player stands, moved first to a fresh spot far from every other NPC. */
    static NexNpc npc(String name) {
        spot += 500;
        Game.player.teleportTo(spot + 0.5, 64, 0.5);
        // Zeroes the velocity so the player stays where it lands while the create command runs at
        // its position.
        Game.player.setDeltaMovement(0, 0, 0);
        Game.run("/npcpao create " + name);
        // Finds the NPC by exact name within 8 blocks of the player; orElseThrow fails the test if
        // creation did not happen.
        return Game.player.serverLevel().getEntitiesOfClass(NexNpc.class, Game.player.getBoundingBox().inflate(8))
                .stream().filter(n -> n.settings().name().equals(name)).findFirst().orElseThrow();
    }

    static EditBox box(String label) {
        for (GuiEventListener c : Game.mc.screen.children())
            if (c instanceof EditBox b && b.getMessage().getString().equals(label)) return b;
        // The message includes the rendered screen, which shows the boxes that were there.
        throw new AssertionError("No box '" + label + "': " + Game.mc.renderScreen());
    }

    /** Clicks the middle of the open screen's widget whose message is {@code text}. */
    static void press(String text) {
        for (GuiEventListener c : Game.mc.screen.children())
            if (c instanceof AbstractWidget w && w.getMessage().getString().equals(text)) {
                // Clicks with button 0 at the widget's centre, then ticks the client once.
                Game.mc.screen.mouseClicked(w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0, 0);
                Game.mc.tick();
                return;
            }
        throw new AssertionError("No widget '" + text + "': " + Game.mc.renderScreen());
    }

    /** Types into the open list picker's search and clicks its first row. */
    static void pick(String query) {
        box("Search...").setValue(query);
        // y = 30 + 22 + 5 = 57 is the first row under the search box, clicked at the screen's
        // horizontal centre.
        Game.mc.screen.mouseClicked(Game.mc.screen.width / 2.0, 30 + 22 + 5, 0);
        Game.mc.tick();
    }

    @Test
    void editorSavesBossWithNpc() {
        NexNpc npc = npc("BossEdJ30");
        Game.edit(npc);
        Game.click("Boss");
        Game.click("Boss: OFF");
        box("Arena radius").setValue("20");
        // The later assertion expects 20, so the typo never reaches the value.
        box("Arena radius").setValue("2O"); // a typo is refused by the box
        Game.click("Music: None");
        box("Search...").setValue("beacon.activate");
        Game.click("minecraft:block.beacon.activate");
        // After a single Add phase the saved boss has two phases, so this resistance box edits a
        // first phase the page already holds.
        Game.click("Phases (0)");
        box("Resistance").setValue("25");
        Game.click("Add phase");
        box("Health percent").setValue("40");
        // A comma decimal is accepted; the assertion below expects 1.5.
        box("Damage").setValue("1,5");
        // One click from Red gives Green, as the saved bar color shows.
        Game.click("Bar color: Red");
        ItemStack held = Game.player.getMainHandItem();
        Game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BOW));
        // The equipment slot buttons have empty messages, so press("") clicks the first one.
        press(""); // the first equipment slot, main hand, takes the held item
        Game.player.setItemInHand(InteractionHand.MAIN_HAND, held);
        Game.click("Add ability");
        Game.click("Type: Area strike");
        // After Area strike, picking the "shield" search result sets the ability type to SHIELD.
        pick("shield");
        Game.click("Back");
        Game.click("Cinematic");
        Game.click("Camera");
        box("Title").setValue("Rage");
        Game.click("Done");
        press("Done");
        Game.click("Save");

        Boss b = Boss.read(npc.stats().boss);
        assertTrue(b.enabled);
        assertEquals(20, b.arena);
        assertEquals("minecraft:block.beacon.activate", b.music);
        assertEquals(2, b.phases.size());
        assertEquals(25, b.phases.get(0).resist);
        Boss.Phase p = b.phases.get(1);
        assertEquals(40, p.threshold);
        assertEquals(1.5f, p.damage);
        assertEquals(BossEvent.BossBarColor.GREEN, p.barColor);
        assertTrue(p.equipment.getCompound("mainhand").getString("id").endsWith("bow"), p.equipment.toString());
        assertEquals(Boss.AbilityType.SHIELD, p.abilities.get(0).type);
        assertEquals("Rage", p.show.title);
        // Opened again, the editor reads the saved boss back.
        Game.edit(npc);
        Game.click("Phases (2)");
        // The phase row label shows the phase number and its health threshold.
        assertTrue(Game.mc.renderScreen().contains("Phase 2  ≤40%"));
        press("Done");
        Game.click("General"); // the editor remembers its page
        Game.mc.setScreen(null);
    }

    @Test
    void fightRunsThroughPhasesAndResets() {
        NexNpc npc = npc("BossFightJ31");
        double home = npc.getX();
        Boss.Phase p1 = new Boss.Phase();
        p1.resist = 50;
        Boss.Phase p2 = new Boss.Phase();
        p2.threshold = 50;
        p2.barColor = BossEvent.BossBarColor.BLUE;
        p2.line = "Enough!";
        p2.model = "minecraft:zombie";
        p2.equipment.put("mainhand", new ItemStack(Items.BOW).save(Game.server.registryAccess()));
        p2.abilities.add(ability(Boss.AbilityType.SHIELD));
        p2.abilities.get(0).power = 10;
        Boss b = boss(p1, p2);
        b.arena = 10;
        b.music = "nexnpc:boss_theme";
        // A hit of 10 followed by 12 ticks engages the boss: it targets the player and heals to
        // 100.
        send(npc, stats(npc, b));
        hit(npc, 10);
        ticks(12);
        // Engaged: healed to full, bar and music reach the player.
        assertEquals(Game.player, npc.getTarget());
        assertEquals(100, npc.getHealth());
        assertTrue(bar(npc).getPlayers().contains(Game.player));
        assertTrue(music().anyMatch(s -> Game.mc.getSoundManager().isActive(s)));
        hit(npc, 40);
        assertEquals(80, npc.getHealth()); // phase 1 resists half
        // In vanilla, a living entity ignores most of a hit that comes within ten ticks of the
        // last one, so eleven ticks pass before the next hit.
        ticks(11);
        // Half of 70 is 35, taking health from 80 to 45. That is below phase 2's threshold of 50,
        // so phase 2 begins.
        hit(npc, 70);
        ticks(2);
        assertEquals(BossEvent.BossBarColor.BLUE, bar(npc).getColor());
        assertEquals("Enough!", npc.clientSpeech.getString());
        assertEquals("minecraft:zombie", npc.modelOverride());
        assertEquals(Items.BOW, npc.getMainHandItem().getItem());
        // Sixty ticks give phase 2's SHIELD ability time to cast before the next hit.
        ticks(60);
        hit(npc, 5);
        assertEquals(45, npc.getHealth()); // the shield soaks it
        // The arena is 10 blocks, so 40 blocks out is well past it.
        npc.teleportTo(home + 40, 64, 0.5);
        ticks(1);
        assertEquals(home, npc.getX()); // far past the arena: back home

        Game.player.teleportTo(home + 200, 64, 0.5);
        // The reset of 5 s is 100 ticks, and 110 leaves a margin. The reset restores full health,
        // phase 1's red bar, no model and an empty hand, and stops the music.
        ticks(110);
        assertEquals(100, npc.getHealth());
        assertEquals(BossEvent.BossBarColor.RED, bar(npc).getColor());
        assertEquals("", npc.modelOverride());
        assertTrue(npc.getMainHandItem().isEmpty());
        assertTrue(music().noneMatch(s -> Game.mc.getSoundManager().isActive(s)));
    }

    /** Mended: a target standing outside the fight radius kept the fight from ever resetting. */
    @Test
    void fightResetsWithNoPlayerNear() {
        NexNpc npc = npc("BossFarJ31");
        Boss b = boss(new Boss.Phase());
        b.arena = 5;
        NpcStats st = stats(npc, b);
        // Aggro range 64 keeps the player as the target at 40 blocks, so only the arena check can
        // trigger the reset.
        st.set(NpcStats.Stat.AGGRO_RANGE, 64);
        send(npc, st);
        hit(npc, 1);
        ticks(11);
        // Health is 100 - 10 = 90 before the reset, so reading 100 at the end shows the reset
        // healed it.
        hit(npc, 10);
        Game.player.teleportTo(npc.getX() + 40, 64, 0.5); // still its target, but 40 blocks off a 5-block arena
        ticks(140);
        assertEquals(100, npc.getHealth());
    }

    @Test
    void sharedFightScalesAndPaysEveryone() {
        ServerPlayer helper = Game.server.getPlayerList().join("BossHelperJ31", 0);
        try {
            NexNpc npc = npc("BossLootJ31");
            Quest q = Quest.create(93101, "Slay BossLootJ31", "", 0, 0);
            Quest.Objective o = new Quest.Objective();
            o.type = Quest.Type.BOSS;
            o.npc = "BossLootJ31";
            q.objectives.add(o);
            Quests.of(Game.server).put(q);
            assertTrue(Quests.start(helper, 93101));
            helper.teleportTo(npc.getX(), npc.getY(), npc.getZ());
            Boss.Phase p1 = new Boss.Phase();
            p1.abilities.add(ability(Boss.AbilityType.SUMMON));
            p1.abilities.get(0).amount = 2;
            Boss b = boss(p1);
            // With two players, 50% extra health gives 100 * 1.5 = 150, and 20% extra damage gives
            // 1 * 1.2 = 1.2 melee damage.
            b.healthPerPlayer = 50;
            b.damagePerPlayer = 20;
            b.shareLoot = true;
            NpcStats st = stats(npc, b);
            st.set(NpcStats.Stat.MELEE_DAMAGE, 1);
            CompoundTag drop = new CompoundTag();
            drop.put("item", new ItemStack(Items.STONE).save(Game.server.registryAccess()));
            // A chance of 100 means each player should receive the stone.
            drop.putInt("chance", 100);
            st.drops.add(drop);
            send(npc, st);
            hit(npc, 1);
            ticks(2);
            // Two players: +50% health and +20% damage.
            assertEquals(150, npc.getMaxHealth());
            assertEquals(150, npc.getHealth());
            assertEquals(1.2, npc.getAttribute(Attributes.ATTACK_DAMAGE).getValue(), 0.001);
            // The helper lands a hit of its own before the player's killing blow.
            npc.hurt(npc.damageSources().playerAttack(helper), 5);
            // Fifty ticks let the SUMMON ability cast with amount 2.
            ticks(50);
            assertEquals(2, minions(npc));
            hit(npc, 10);
            ticks(11);
            // 1000 exceeds the boss's scaled health of 150, so this single hit kills it.
            hit(npc, 1000);
            ticks(1);
            assertTrue(npc.isDeadOrDying());
            assertEquals(0, minions(npc));
            assertTrue(Game.player.getInventory().contains(new ItemStack(Items.STONE)));
            assertTrue(helper.getInventory().contains(new ItemStack(Items.STONE)));
            assertEquals(Quests.Status.DONE, Quests.status(helper, 93101)); // credit without the last hit
            ticks(25);
            assertEquals(null, bar(npc)); // the bar goes with the body
        } finally {
            Game.server.getPlayerList().leave(helper);
            Quests.of(Game.server).remove(93101);
            // Runs even when the test fails. It clears the stone from the player's inventory so
            // other tests start without it, after the helper has left and the quest has been
            // removed.
            for (int i = 0; i < Game.player.getInventory().getContainerSize(); i++)
                if (Game.player.getInventory().getItem(i).is(Items.STONE)) Game.player.getInventory().setItem(i, ItemStack.EMPTY);
        }
    }

    @Test
    void abilitiesHoldPlayersUntilReset() {
        NexNpc npc = npc("BossKitJ31");
        double home = npc.getX();
        Boss.Phase p1 = new Boss.Phase();
        for (Boss.AbilityType t : List.of(Boss.AbilityType.ROOT, Boss.AbilityType.CAGE,
                Boss.AbilityType.SUMMON, Boss.AbilityType.EFFECT)) {
            Boss.Ability a = ability(t);
            // A cooldown of 600 ticks is longer than the 150 ticks waited, so each ability casts
            // at most once.
            a.cooldown = 600;
            a.duration = 30;
            a.amount = 1;
            a.flag = t == Boss.AbilityType.SUMMON; // minions shield the boss
            a.target = t == Boss.AbilityType.EFFECT ? "minecraft:no_such_effect" : "";
            p1.abilities.add(a);
        }
        send(npc, stats(npc, boss(p1)));
        hit(npc, 1);
        ticks(2);
        Game.player.teleportTo(npc.getX() + 3, npc.getY(), npc.getZ());
        ticks(150); // root, then cage, then summon, 2 s apart; the unknown effect never casts
        assertEquals(0, Game.player.getAttribute(Attributes.MOVEMENT_SPEED).getValue());
        assertEquals(25, cageBlocks(home)); // a 3x3x3 box with the player's column open
        assertEquals(1, minions(npc));
        assertTrue(Game.player.getActiveEffects().isEmpty());
        hit(npc, 10);
        // The living minion shields the boss, so this hit takes nothing from 100.
        assertEquals(100, npc.getHealth());

        Game.player.teleportTo(home + 200, 64, 0.5);
        ticks(110);
        // 0.1 is the player's base movement speed, which comes back with the reset.
        assertEquals(0.1, Game.player.getAttribute(Attributes.MOVEMENT_SPEED).getValue(), 0.001);
        assertEquals(0, cageBlocks(home));
        assertEquals(0, minions(npc));
    }

    static int cageBlocks(double home) {
        int n = 0;
        // Scans 81 by 81 columns around home, y 63 to 67, for iron bars: 32,805 positions in all.
        for (int x = (int) home - 40; x <= home + 40; x++)
            for (int z = -40; z <= 40; z++)
                for (int y = 63; y <= 67; y++)
                    if (Game.player.serverLevel().getBlockState(new BlockPos(x, y, z)).is(Blocks.IRON_BARS)) n++;
        return n;
    }

    static long minions(NexNpc npc) {
        // Counts live entities within 64 blocks of the NPC that carry the minion tag holding this
        // NPC's UUID.
        return npc.level().getEntities((Entity) null, npc.getBoundingBox().inflate(64),
                e -> e.isAlive() && e.getTags().contains("nexnpc_minion_" + npc.getUUID())).size();
    }

    static java.util.stream.Stream<SoundInstance> music() {
        // Matches on path only, so a boss_theme from any namespace counts. played() lists every
        // sound started, which is why callers also check isActive.
        return Game.mc.getSoundManager().played().stream().filter(s -> s.getLocation().getPath().equals("boss_theme"));
    }

    /** An enabled boss with these phases that resets 5 s after the players leave. */
    static Boss boss(Boss.Phase... phases) {
        Boss b = new Boss();
        b.enabled = true;
        b.reset = 5;
        b.phases.addAll(List.of(phases));
        return b;
    }

    static Boss.Ability ability(Boss.AbilityType type) {
        Boss.Ability a = new Boss.Ability();
        a.type = type;
        // defaults() runs before the callers set their own fields, so the callers' values win.
        a.defaults();
        return a;
    }

    /** The NPC's stats with this boss, 100 health and a harmless melee. */
    static NpcStats stats(NexNpc npc, Boss b) {
        // The round trip through toTag and fromTag gives a separate copy, so nothing changes on
        // the NPC until send.
        NpcStats st = NpcStats.fromTag(npc.stats().toTag());
        st.boss = b.write();
        st.set(NpcStats.Stat.HEALTH, 100);
        st.set(NpcStats.Stat.MELEE_DAMAGE, 0);
        return st;
    }

    /** Saves the NPC with these stats as the editor's Save does. */
    static void send(NexNpc npc, NpcStats st) {
        PacketDistributor.sendToServer(new Network.SaveNpc(npc.getId(), npc.settings().toTag(), st.toTag()));
        Game.mc.tick();
    }

    static void hit(NexNpc npc, float amount) {
        npc.hurt(npc.damageSources().playerAttack(Game.player), amount);
    }

    static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            // Each step ticks the server first, then the client.
            Game.server.tick();
            Game.mc.tick();
        }
    }

    static ServerBossEvent bar(NexNpc npc) {
        try {
            // Reads the private bossEvent field by reflection; a null result means the NPC has no
            // bar.
            var f = NexNpc.class.getDeclaredField("bossEvent");
            f.setAccessible(true);
            return (ServerBossEvent) f.get(npc);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
