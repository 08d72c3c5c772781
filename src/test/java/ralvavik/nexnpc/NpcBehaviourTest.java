/*
 * Checks what NPCs do once set up: movement modes, combat and faction behaviour, speech, death
 * with loot, credit and respawn, saving and backup recovery, and healing when calm. Each test
 * moves the player to a spot of its own, 200 blocks apart along x, and back afterwards. NPCs it
 * made are discarded in back. Settings and stats are changed the way the editor does it, with a
 * SaveNpc packet built from the NPC's current settings and a copy of its stats, and the client
 * ticked for the reply. Waits go through until, which ticks server and client up to a bound and
 * reports whether the condition was reached.
 */
package ralvavik.nexnpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import ralvavik.nexnpc.clone.Backups;
import ralvavik.nexnpc.client.VoiceScreen;
import ralvavik.nexnpc.entity.NexNpc;
import ralvavik.nexnpc.entity.NpcSettings;
import ralvavik.nexnpc.entity.NpcStats;
import ralvavik.nexnpc.network.Network;

/** J22-J27: what an NPC does in the world once set up, and how it is kept. */
class NpcBehaviourTest {
    /**
     * Shared by the whole class, so each test gets a new x. The first test runs at x = 2200, the
     * second at 2400, and so on.
     */
    private static int spot;
    /**
     * Where the player stood before the test, so back can return it there.
     */
    private Vec3 start;
    private final List<NexNpc> made = new ArrayList<>();

    @BeforeAll
    static void boot() {
        Game.boot();
    }

    /** Each test runs at a spot of its own, away from what other tests leave behind. */
    @BeforeEach
    void away() {
        // The player's start is recorded before the move, so back can undo it.
        start = Game.player.position();
        spot++;
        Game.player.teleportTo(2000 + spot * 200, start.y, 2000);
    }

    @AfterEach
    void back() {
        Game.mc.setScreen(null);
        // Besides NPCs from create, tests add respawned and reloaded entities here, so those are
        // removed too.
        for (NexNpc n : made) { n.deleting = true; n.discard(); }
        Game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        Game.player.setHealth(Game.player.getMaxHealth());
        Game.player.teleportTo(start.x, start.y, start.z);
        Game.server.tick();
    }

    /**
     * The player is moved by (dx, dz), the NPC is created at the player, and the player is moved
     * back. The NPC thus stands dx, dz from the player. The names carry a per-test prefix so the
     * lookup by name finds this one.
     */
    private NexNpc create(String name, double dx, double dz) {
        Vec3 p = Game.player.position();
        Game.player.teleportTo(p.x + dx, p.y, p.z + dz);
        Game.run("/npcpao create " + name);
        Game.player.teleportTo(p.x, p.y, p.z);
        NexNpc npc = NexNpc.loaded().stream().filter(n -> n.settings().name().equals(name)).findFirst().orElseThrow();
        made.add(npc);
        return npc;
    }

    /** Sends the editor's SaveNpc packet with edited settings and stats. */
    private static void save(NexNpc npc, UnaryOperator<NpcSettings> settings, Consumer<NpcStats> stats) {
        // A tag round trip gives a separate stats object, so the edit changes only the copy sent
        // in the packet. The live NPC changes only when the server applies the save.
        NpcStats s = NpcStats.fromTag(npc.stats().toTag());
        stats.accept(s);
        PacketDistributor.sendToServer(new Network.SaveNpc(npc.getId(), settings.apply(npc.settings()).toTag(), s.toTag()));
        Game.mc.tick();
    }

    /**
     * Rebuilds the settings with only motion, invulnerability and voice replaced. Every other
     * component is passed through in constructor order, so this must follow any change to the
     * NpcSettings components.
     */
    private static NpcSettings with(NpcSettings s, NpcSettings.Motion m, boolean invulnerable, NpcSettings.Voice v) {
        return new NpcSettings(s.name(), s.title(), s.skinMode(), s.skin(), s.slim(), s.scale(), m, s.lookAtPlayers(),
                s.nameVisibility(), invulnerable, s.dialogs(), s.model(), s.parts(), s.colors(), v);
    }

    private static NpcSettings motion(NpcSettings s, NpcSettings.Motion m, boolean invulnerable) {
        return with(s, m, invulnerable, s.voice());
    }

    /**
     * Builds a motion with the given mode and points, radius 3 and the NPC's current home. The
     * wander test checks that the radius arrives as 3.
     */
    private static NpcSettings.Motion mode(NpcSettings s, NpcSettings.Movement mode, List<BlockPos> points) {
        return new NpcSettings.Motion(mode, 3, s.home(), points, false);
    }

    /** Ticks the server until the condition holds, at most {@code max} ticks; returns whether it held. */
    private static boolean until(BooleanSupplier done, int max) {
        // The condition is checked before each tick. A condition already true costs no tick, and
        // the final check decides the result after at most max ticks.
        for (int i = 0; i < max && !done.getAsBoolean(); i++) Game.ticks(1);
        return done.getAsBoolean();
    }

    /**
     * Matches by prefix, so labels that carry a value after their name still match. On failure the
     * rendered screen is put into the message.
     */
    private static <T extends AbstractWidget> T widget(Class<T> type, String message) {
        return Game.mc.screen.children().stream().filter(type::isInstance).map(type::cast)
                .filter(w -> w.getMessage().getString().startsWith(message)).findFirst()
                .orElseThrow(() -> new AssertionError("no " + message + ": " + Game.mc.renderScreen()));
    }

    /** Right-clicks the NPC with the item in the main hand and returns the chat lines it brought. */
    private static List<String> rightClick(NexNpc npc, ItemStack held) {
        Game.player.setItemInHand(InteractionHand.MAIN_HAND, held);
        int seen = Game.mc.chatLog().size();
        Game.player.interactOn(npc, InteractionHand.MAIN_HAND);
        Game.mc.tick();
        // Only lines added after the click are returned, by slicing the chat log from its size
        // before the interaction.
        return Game.mc.chatLog().subList(seen, Game.mc.chatLog().size()).stream().map(c -> c.getString()).toList();
    }

    /**
     * Damage from a player-attack source, so the NPC sees the player as its attacker.
     */
    private static void hit(NexNpc npc, float amount) {
        npc.hurt(Game.player.damageSources().playerAttack(Game.player), amount);
    }

    @Test
    void movementRouteHomeAndLook() {
        NexNpc route = create("MvRoute", 0, 4);
        // The route runs 8 blocks east and then 4 blocks west of the NPC's spot.
        BlockPos far = route.blockPosition().offset(8, 0, 0), back = route.blockPosition().offset(-4, 0, 0);
        save(route, s -> motion(s, mode(s, NpcSettings.Movement.ROUTE, List.of(far, back)), true), st -> {});
        // Reaching far, then back, then far again shows the points are visited in list order and
        // the route starts over after the last one.
        assertTrue(until(() -> route.blockPosition().closerThan(far, 1.8), 200));
        assertTrue(until(() -> route.blockPosition().closerThan(back, 1.8), 300));      // in order, then round
        assertTrue(until(() -> route.blockPosition().closerThan(far, 1.8), 300));

        NexNpc stand = create("MvStand", 0, -4);
        BlockPos home = stand.settings().home().orElseThrow();
        stand.teleportTo(stand.getX() + 6, stand.getY(), stand.getZ());   // pushed off its spot
        // 0.64 is 0.8 squared, so the NPC must be back within 0.8 blocks of the bottom centre of
        // its home.
        assertTrue(until(() -> stand.distanceToSqr(Vec3.atBottomCenterOf(home)) < 0.64, 200));
        stand.teleportTo(stand.getX() + 70, stand.getY(), stand.getZ());                  // far off: sent home at once
        assertTrue(until(() -> stand.distanceToSqr(Vec3.atBottomCenterOf(home)) < 0.64, 3));
        // Looking at players: the head turns south, to the player 4 blocks away.
        assertTrue(until(() -> Math.cos(Math.toRadians(stand.getYHeadRot())) > 0.94, 2000));

        // At 70 blocks away the NPC is beyond the editor's range, so the save is ignored and the
        // NPC keeps STANDING.
        NexNpc remote = create("MvRemote", 70, 0);                                        // beyond the editor's 64 blocks
        save(remote, s -> motion(s, mode(s, NpcSettings.Movement.WANDER, List.of()), true), st -> {});
        assertEquals(NpcSettings.Movement.STANDING, remote.settings().movement());

        NexNpc wander = create("MvWander", 4, 0);
        save(wander, s -> motion(s, mode(s, NpcSettings.Movement.WANDER, List.of()), true), st -> {});
        // Radius 3 comes from mode, which every motion built in this class uses.
        assertEquals(3, wander.settings().motion().radius());
        for (int i = 0; i < 20; i++) {
            Game.server.tick();
            // During 20 ticks the wanderer stays within 4.5 blocks of home: radius 3 plus room for
            // the step it is taking.
            assertTrue(wander.distanceToSqr(Vec3.atBottomCenterOf(wander.settings().home().orElseThrow())) < 4.5 * 4.5);
        }
    }

    private static void faction(NexNpc npc, int faction) {
        // Makes the NPC vulnerable and puts it in the given faction, keeping its motion.
        save(npc, s -> motion(s, s.motion(), false), st -> st.faction = faction);
    }

    /** How many melee hits the NPC lands on the player in 80 ticks with the given cooldown. */
    private static int hitsIn80Ticks(NexNpc npc, int cooldown) {
        // The player is healed and its invulnerableTime cleared after every tick, so each swing
        // that lands shows as a drop in health in the tick it happens.
        save(npc, s -> s, st -> st.set(NpcStats.Stat.MELEE_COOLDOWN, cooldown));
        int hits = 0;
        for (int i = 0; i < 80; i++) {
            float before = Game.player.getHealth();
            Game.server.tick();
            if (Game.player.getHealth() < before) hits++;
            Game.player.setHealth(Game.player.getMaxHealth());
            Game.player.invulnerableTime = 0;
        }
        return hits;
    }

    @Test
    void combatFightBackFleeAndPeaceful() {
        NexNpc guard = create("CbGuard", 0, 2);
        // Vulnerable, so the hit counts. The shield in the offhand is what the NPC later raises
        // between swings.
        save(guard, s -> motion(s, s.motion(), false), st -> {});
        guard.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
        float hp = Game.player.getHealth();
        hit(guard, 2);
        assertTrue(until(() -> guard.getTarget() == Game.player, 5));
        assertTrue(until(() -> Game.player.getHealth() < hp, 100));      // melee strikes back
        assertTrue(until(() -> guard.isUsingItem(), 20));                 // shield up between swings
        // The cooldown stat sets the time between hits: in 80 ticks a fixed 20-tick swing lands 4.
        assertTrue(hitsIn80Ticks(guard, 10) > 4);
        assertTrue(hitsIn80Ticks(guard, 40) < 4);
        // Made friendly, the guard drops its target and does not take the player as target again,
        // even after another hit.
        assertEquals(List.of("1 NPC friendly"), Game.run("/npcpao npc CbGuard friendly"));
        assertNull(guard.getTarget());
        hit(guard, 2);
        assertFalse(until(() -> guard.getTarget() != null, 5));           // peaceful: never a player

        NexNpc runner = create("CbFlee", 2, 0);
        // With FLEE the NPC takes no target when hit and moves more than 8 blocks away from the
        // player.
        save(runner, s -> motion(s, s.motion(), false), st -> st.onAttacked = NpcStats.OnAttacked.FLEE);
        hit(runner, 2);
        assertFalse(until(() -> runner.getTarget() != null, 5));
        assertTrue(until(() -> runner.distanceToSqr(Game.player) > 8 * 8, 100));
    }

    private static int points(int faction) {
        // The player's current points with the faction the server holds under this index.
        return ralvavik.nexnpc.faction.Factions.points(Game.player, ralvavik.nexnpc.faction.Factions.of(Game.server).get(faction));
    }

    @Test
    void combatFactionsMonstersRangedAndDamageRules() { // hostility by points and enemy factions: FactionTest
        NexNpc archer = create("CbArcher", 0, 8);
        archer.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW));
        faction(archer, 2);                                  // Aggressive: hostile below 500 points
        // An arrow within 16 blocks of the archer shows that it shot at the player.
        assertTrue(until(() -> !Game.player.level().getEntitiesOfClass(AbstractArrow.class,
                archer.getBoundingBox().inflate(16)).isEmpty(), 100));
        // Freezing the archer clears its target.
        Game.run("/npcpao npc CbArcher freeze");
        assertNull(archer.getTarget());

        // Monsters and Friendly NPCs (faction 0) fight each other.
        NexNpc keeper = create("CbKeeper", 0, 50);
        faction(keeper, 0);
        Game.player.teleportTo(Game.player.getX(), Game.player.getY(), Game.player.getZ() - 50);   // out of the way
        Zombie zombie = EntityType.ZOMBIE.create(Game.player.level());
        zombie.moveTo(keeper.getX() + 4, keeper.getY(), keeper.getZ());
        Game.player.serverLevel().addFreshEntity(zombie);
        // Both conditions must hold in the same tick: the zombie and the keeper target each other.
        assertTrue(until(() -> zombie.getTarget() == keeper && keeper.getTarget() == zombie, 200));
        zombie.discard();

        // Resistance cuts the hit, regeneration heals it; hidden NPCs take no hits at all.
        NexNpc tank = create("CbTank", -60, 0);
        // IGNORE stops the tank from answering the hits.
        save(tank, s -> motion(s, s.motion(), false), st -> {
            st.onAttacked = NpcStats.OnAttacked.IGNORE;
            st.set(NpcStats.Stat.MELEE_RESIST, 50);
            st.set(NpcStats.Stat.REGEN_IDLE, 2);
        });
        hit(tank, 4);
        // 50 melee resistance halves the hit, so 4 damage takes 20 health to 18.
        assertEquals(18f, tank.getHealth());
        // The idle regeneration stat brings the 2 missing health back within 21 ticks.
        assertTrue(until(() -> tank.getHealth() == 20f, 21));
        assertEquals(List.of("1 NPC hidden"), Game.run("/npcpao npc CbTank hide"));
        assertTrue(tank.isInvisible());
        // Clearing the invulnerability window left by the first hit makes the second hit's result
        // depend only on the NPC being hidden.
        tank.invulnerableTime = 0;
        hit(tank, 4);
        assertEquals(20f, tank.getHealth());
    }

    @Test
    void speechLinesAndVoiceScreen() {
        NexNpc talker = create("SpTalker", 0, 2);
        rightClick(talker, new ItemStack(NexNPC.WAND.get()));
        Game.click("Interaction");
        Game.click("Voice");
        assertTrue(Game.mc.screen instanceof VoiceScreen);
        Game.click("Interact");
        // The label counts lines out of 8 and goes from 0/8 to 1/8 after the first line is added.
        Game.click("Add line (0/8)");
        widget(EditBox.class, "Line").setValue("Hello {player}");
        Game.click("Add line (1/8)");                                   // left blank: dropped
        Game.click("Speech: Speech bubble");                            // -> Chat
        Game.click("Sounds");
        Game.click("Hurt: Default");
        // The search box filters the sound list so the test sound can be clicked by its id.
        widget(EditBox.class, "Search").setValue("nexnpc:test.hurt");
        Game.click("nexnpc:test.hurt");
        Game.click("Done");
        Game.click("Save");
        assertEquals(List.of("Hello {player}"), talker.settings().voice().lines(NpcSettings.Line.INTERACT));
        assertEquals("nexnpc:test.hurt", talker.settings().voice().sound(NpcSettings.Sound.HURT));
        // In chat mode the line is sent with the NPC's name, and {player} is replaced by the
        // player's name.
        assertEquals(List.of("<SpTalker> Hello Dev"), rightClick(talker, ItemStack.EMPTY));
        Game.run("/npcpao npc SpTalker hide");                           // hidden: answers only to the wand
        assertTrue(rightClick(talker, ItemStack.EMPTY).isEmpty());

        // A bubble line reaches the client as NpcSay; world lines come by themselves.
        NexNpc crier = create("SpCrier", 2, 0);
        NpcSettings.Voice v = new NpcSettings.Voice(java.util.Map.of("world", List.of("News!")),
                NpcSettings.SpeechMode.BUBBLE, 5, false, java.util.Map.of());
        save(crier, s -> with(s, s.motion(), true, v), st -> {});
        // Waits up to 200 ticks for the world line to be set as the NPC's client speech.
        assertTrue(until(() -> crier.clientSpeech != null, 200));
        assertEquals("News!", crier.clientSpeech.getString());
        assertTrue(rightClick(crier, ItemStack.EMPTY).isEmpty());        // no interact line: nothing said
    }

    private static NexNpc loaded(java.util.UUID nexId) {
        // Only a living NPC counts, so the dead body of the same nexId does not pass for the
        // respawned one. Returns null when there is none.
        return NexNpc.loaded().stream().filter(n -> nexId.equals(n.nexId) && n.isAlive()).findFirst().orElse(null);
    }

    private static int backupState(java.util.UUID nexId) {
        // Saves the whole backup store to a tag and reads this NPC's state from it. getInt gives 0
        // when the NPC has no entry.
        return Backups.of(Game.server).save(new net.minecraft.nbt.CompoundTag(), Game.server.registryAccess())
                .getCompound(nexId.toString()).getInt("state");
    }

    /**
     * Sets one chat line for the given event, makes the NPC vulnerable and passive when hit, and
     * sets respawn after 0 seconds, 100 kill points and exactly 5 experience, so the death checks
     * have fixed numbers.
     */
    private static NexNpc chatty(NexNpc npc, NpcStats.RespawnMode mode, NpcSettings.Line line, String text) {
        NpcSettings.Voice v = new NpcSettings.Voice(java.util.Map.of(line.getSerializedName(), List.of(text)),
                NpcSettings.SpeechMode.CHAT, 30, false, java.util.Map.of());
        save(npc, s -> with(s, s.motion(), false, v), st -> {
            st.respawn = mode;
            st.onAttacked = NpcStats.OnAttacked.IGNORE;
            st.set(NpcStats.Stat.RESPAWN_SECONDS, 0);
            st.set(NpcStats.Stat.KILL_POINTS, 100);
            st.xpMin = st.xpMax = 5;
        });
        return npc;
    }

    @Test
    void deathLootCreditPenaltyAndRespawn() {
        NexNpc victim = create("DeVictim", 0, 2);
        rightClick(victim, new ItemStack(NexNPC.WAND.get()));
        Game.click("Loot");
        Game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STONE, 3));
        // Adds the held 3 stone to the loot table, which the death check below expects to find on
        // the ground.
        Game.click("Add held item");
        Game.click("Save");
        chatty(victim, NpcStats.RespawnMode.ALWAYS, NpcSettings.Line.DEATH, "Avenge me!");
        // The BOSS objective names the victim, so killing it raises the first objective's progress
        // to 1. The MANUAL one keeps the quest open to be read.
        ralvavik.nexnpc.quest.Quest q = ralvavik.nexnpc.quest.Quest.create(9101, "NpcKillCredit", "General", 0, 0);
        ralvavik.nexnpc.quest.Quest.Objective o = new ralvavik.nexnpc.quest.Quest.Objective();
        o.type = ralvavik.nexnpc.quest.Quest.Type.BOSS;
        o.npc = "DeVictim";
        ralvavik.nexnpc.quest.Quest.Objective wait = new ralvavik.nexnpc.quest.Quest.Objective();
        wait.type = ralvavik.nexnpc.quest.Quest.Type.MANUAL;             // keeps the quest open
        q.objectives = List.of(o, wait);
        ralvavik.nexnpc.quest.Quests.of(Game.server).put(q);
        Game.run("/npcpao quest Dev 9101 start");
        java.util.UUID id = victim.nexId;
        // Points with faction 1 before the kill, since the kill should cost the player the
        // victim's 100 kill points.
        int had = points(1);

        int seen = Game.mc.chatLog().size();
        // 1000 damage is far above the victim's 20 health and kills it in one hit.
        hit(victim, 1000);
        assertTrue(victim.isDeadOrDying());
        // The death line is the first chat line after the hit.
        assertEquals("<DeVictim> Avenge me!", Game.mc.chatLog().get(seen).getString());
        var near = victim.getBoundingBox().inflate(2);
        // Stone and experience are summed over the entities within 2 blocks of the body: 3 stone
        // and 5 experience.
        assertEquals(3, Game.player.level().getEntitiesOfClass(ItemEntity.class, near).stream()
                .filter(e -> e.getItem().is(Items.STONE)).mapToInt(e -> e.getItem().getCount()).sum());
        assertEquals(5, Game.player.level().getEntitiesOfClass(ExperienceOrb.class, near).stream().mapToInt(ExperienceOrb::getValue).sum());
        assertEquals(1, ralvavik.nexnpc.quest.Quests.data(Game.player).active.get(9101).progress[0]);
        assertEquals(Backups.RESPAWN, backupState(id));   // before a tick: the once-a-second sweep may respawn it
        assertEquals(List.of("Dev, faction Neutral: " + (had - 100) + " points"), Game.run("/npcpao points Dev 1 get"));
        // With 0 respawn seconds the NPC comes back within 60 ticks, at full health and on its
        // home block.
        assertTrue(until(() -> loaded(id) != null, 60));
        NexNpc again = loaded(id);
        assertEquals(again.getMaxHealth(), again.getHealth());
        assertEquals(victim.settings().home().orElseThrow(), again.blockPosition());
        made.add(again);
        // Resets the quest, deletes it and restores the points, so later tests start as before.
        Game.run("/npcpao quest Dev 9101 reset");
        ralvavik.nexnpc.quest.Quests.of(Game.server).remove(9101);
        Game.run("/npcpao points Dev 1 set " + had);

        // Never: marked dead and gone for good. Night: waits for the night.
        NexNpc gone = chatty(create("DeGone", 2, 0), NpcStats.RespawnMode.NEVER, NpcSettings.Line.KILL, "-");
        hit(gone, 1000);
        assertEquals(Backups.DEAD, backupState(gone.nexId));
        assertFalse(until(() -> loaded(gone.nexId) != null, 60));
        long time = Game.player.level().getDayTime();
        // Day time 1000 is daytime, so the NIGHT NPC must stay dead for the next 60 ticks. At
        // 14000 it is night and it respawns. The old time is put back afterwards.
        Game.player.serverLevel().setDayTime(1000);
        NexNpc owl = chatty(create("DeOwl", -2, 0), NpcStats.RespawnMode.NIGHT, NpcSettings.Line.KILL, "-");
        hit(owl, 1000);
        assertFalse(until(() -> loaded(owl.nexId) != null, 60));
        Game.player.serverLevel().setDayTime(14000);
        assertTrue(until(() -> loaded(owl.nexId) != null, 40));
        made.add(loaded(owl.nexId));
        Game.player.serverLevel().setDayTime(time);
    }

    /** Unloads the NPC as a chunk unload does and loads the tag into a fresh entity. */
    private NexNpc reload(NexNpc npc, net.minecraft.nbt.CompoundTag tag) {
        // Removes the entity as an unloaded chunk does, so it leaves the world, then builds a
        // fresh one from the tag and adds it. It is also recorded for cleanup.
        npc.remove(net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_TO_CHUNK);
        NexNpc back = NexNPC.NPC.get().create(Game.player.level());
        back.load(tag);
        Game.player.serverLevel().addFreshEntity(back);
        made.add(back);
        return back;
    }

    @Test
    void saveLoadRoundTripAndRecoveryFromBackup() {
        NexNpc npc = create("SlKeep", 0, 2);
        save(npc, s -> motion(s, mode(s, NpcSettings.Movement.WANDER, List.of()), false), st -> {
            st.set(NpcStats.Stat.HEALTH, 30);
            st.flags.add(NpcStats.Flag.FIRE_IMMUNE);
            st.faction = 0;
            st.respawn = NpcStats.RespawnMode.DAY;
        });
        // The shop fields and the damage are set on the entity directly, not through the save
        // packet, and still have to survive the restart.
        npc.shop.enabled = true;
        npc.shop.restockMinutes = 7;
        npc.setHealth(12);
        // The server stops (its entities are saved) and a new one starts on the same world folder.
        Game.restart();
        // After the restart the NPC is found again by nexId, now in the new server's overworld.
        NexNpc back = loaded(npc.nexId);
        assertSame(Game.server.overworld(), back.level());
        made.add(back);
        assertEquals(npc.settings(), back.settings());
        assertEquals(npc.stats().toTag(), back.stats().toTag());
        assertEquals(npc.nexId, back.nexId);
        // Max health comes from the HEALTH stat of 30, while the current 12 keeps the damage
        // taken.
        assertEquals(30f, back.getMaxHealth());
        assertEquals(12f, back.getHealth());                         // damage is kept
        assertTrue(back.shop.enabled && back.shop.restockMinutes == 7);

        // Unreadable settings: the backup's copy is used.
        net.minecraft.nbt.CompoundTag broken = back.saveWithoutId(new net.minecraft.nbt.CompoundTag());
        // An int where the name's string belongs makes the stored settings unreadable, so loading
        // must fall back to the backup.
        broken.getCompound("NexSettings").putInt("name", 5);
        NexNpc rescued = reload(back, broken);
        assertEquals("SlKeep", rescued.settings().name());
        assertEquals(NpcSettings.Movement.WANDER, rescued.settings().movement());
        // Without a backup it comes back with default settings, and the raw tag is written back unchanged.
        broken.putUUID("NexId", java.util.UUID.randomUUID());
        NexNpc blank = reload(rescued, broken);
        assertEquals(NpcSettings.DEFAULT.name(), blank.settings().name());
        net.minecraft.nbt.CompoundTag out = new net.minecraft.nbt.CompoundTag();
        blank.saveWithoutId(out);
        // The unreadable settings are written back exactly as read.
        assertEquals(broken.getCompound("NexSettings"), out.getCompound("NexSettings"));
    }

    @Test
    void restoreWhenCalm() {                                 // by command: CommandTest; by the editor: NpcEditorTest
        NexNpc npc = create("RsHurt", 0, 2);
        save(npc, s -> motion(s, s.motion(), false), st -> {
            st.onAttacked = NpcStats.OnAttacked.IGNORE;
            // Idle regeneration is 0, so only the restore can bring the health back. 8 damage
            // leaves 12 of 20.
            st.set(NpcStats.Stat.REGEN_IDLE, 0);
        });
        npc.hurt(npc.damageSources().generic(), 8);
        // 60 ticks are short of the 100 calm ticks needed. Within the next 80, up to 140 in all,
        // the restore must have happened.
        assertFalse(until(() -> npc.getHealth() == 20f, 60));        // not yet calm long enough
        assertTrue(until(() -> npc.getHealth() == 20f, 80));         // restored after 5 calm seconds
    }
}
