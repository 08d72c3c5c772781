/*
 * Checks that quest objectives advance from the events that should drive them and from nothing
 * else. Some tests post game events straight to the NeoForge bus or act through NPC interactions
 * and battles. Others move the player and let the periodic quest tick run. progress() reads the
 * server's per-objective counters in the order the objectives were added, and done() checks that a
 * quest moved from active to done. Tests far from spawn, or ones that change blocks or biomes,
 * return the player home and clean up their quests, because all of them share Game.player.
 */
package ralvavik.nexnpc;

import static ralvavik.nexnpc.Game.spawn;
import static ralvavik.nexnpc.Game.newQuest;
import static ralvavik.nexnpc.Game.objective;
import static ralvavik.nexnpc.Game.ticks;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.AnimalTameEvent;
import net.neoforged.neoforge.event.entity.living.BabyEntitySpawnEvent;
import net.neoforged.neoforge.event.entity.player.ItemFishedEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.util.PlayerExtensionsKt;

import ralvavik.nexnpc.client.ClientQuests;
import ralvavik.nexnpc.dialog.Conversation;
import ralvavik.nexnpc.dialog.Dialogs;
import ralvavik.nexnpc.entity.NexNpc;
import ralvavik.nexnpc.entity.NpcSettings;
import ralvavik.nexnpc.network.QuestNet;
import ralvavik.nexnpc.quest.Quest;
import ralvavik.nexnpc.quest.Quest.Type;
import ralvavik.nexnpc.quest.Quests;
import ralvavik.nexnpc.role.Trainer;

/** J43-J46: quest progress from game events, from NPC events, the quest tick and waves. */
class QuestProgressTest {
    @BeforeAll
    static void boot() {
        Game.boot();
    }

    /**
     * Returns the live counter array of the player's active quest, one entry per objective. A
     * quest that is not active fails with a NullPointerException.
     */
    private static int[] progress(ServerPlayer p, Quest q) {
        return Quests.data(p).active.get(q.id).progress;
    }

    /**
     * A quest counts as finished here only if it has left the active map and has a done record.
     */
    private static boolean done(ServerPlayer p, Quest q) {
        return !Quests.data(p).active.containsKey(q.id) && Quests.data(p).done.containsKey(q.id);
    }

    /**
     * Posting runs the mod's handlers at once, so the counters can be checked on the next line
     * without ticking.
     */
    private static void post(Event e) {
        NeoForge.EVENT_BUS.post(e);
    }

    private static Zombie zombie(BlockPos at) {
        return EntityType.ZOMBIE.spawn(Game.player.serverLevel(), at, MobSpawnType.EVENT);
    }

    @Test
    void gameEventsAdvanceObjectives() {
        ServerPlayer p = Game.player;
        ServerLevel level = p.serverLevel();
        BlockPos at = p.blockPosition().offset(3, 0, 0);
        Quest.Objective place = objective(Type.PLACE, "minecraft:stone", "", 1);
        place.pos = Optional.of(at);
        Quest.Objective craft = objective(Type.CRAFT, "", "", 1);
        craft.item = new ItemStack(Items.STONE, 4);
        // Objective order gives the index checks below: KILL (2), MINE on a block tag, HARVEST
        // wheat, PLACE stone at one spot, INTERACT stone, and CRAFT 4 stone.
        Quest q = newQuest("QpWork", x -> x.objectives.addAll(List.of(
                objective(Type.KILL, "minecraft:zombie", "", 2),
                objective(Type.MINE, "#minecraft:base_stone_overworld", "", 1),
                objective(Type.HARVEST, "minecraft:wheat", "", 1), place,
                objective(Type.INTERACT, "minecraft:stone", "", 1), craft)));

        Zombie z = zombie(at);
        // Generic damage kills the zombie without a player as the cause, so only the two player
        // kills below count.
        z.hurt(z.damageSources().generic(), 1000);          // not a player's kill
        zombie(at).hurt(p.damageSources().playerAttack(p), 1000);
        zombie(at).hurt(p.damageSources().playerAttack(p), 1000);
        CropBlock wheat = (CropBlock) Blocks.WHEAT;
        // Wheat at age 3 is not grown and is not in the stone tag, so this break moves neither
        // HARVEST nor MINE.
        post(new BlockEvent.BreakEvent(level, at, wheat.getStateForAge(3), p));   // not grown, not of the tag: none
        assertArrayEquals(new int[] {2, 0, 0, 0, 0, 0}, progress(p, q));
        // Stone belongs to base_stone_overworld, so breaking it counts for MINE.
        post(new BlockEvent.BreakEvent(level, at.below(), Blocks.STONE.defaultBlockState(), p));
        assertArrayEquals(new int[] {2, 1, 0, 0, 0, 0}, progress(p, q));
        post(new BlockEvent.BreakEvent(level, at, wheat.getStateForAge(7), p));
        // PLACE has a fixed position, so a stone placed one block higher does not count and the
        // one at `at` does.
        post(new BlockEvent.EntityPlaceEvent(p, level, at.above(), Blocks.STONE.defaultBlockState()));   // wrong spot
        post(new BlockEvent.EntityPlaceEvent(p, level, at, Blocks.STONE.defaultBlockState()));
        // The block is set to stone so the right-click events find stone at `at` and count for
        // INTERACT.
        level.setBlock(at, Blocks.STONE.defaultBlockState(), 3);
        post(new PlayerInteractEvent.RightClickBlock(p, InteractionHand.OFF_HAND, at, null));
        post(new PlayerInteractEvent.RightClickBlock(p, InteractionHand.MAIN_HAND, at, null));
        // CRAFT counts items, so 3 crafted stone give 3 of the 4 needed. A second craft of 3
        // passes 4 and finishes the last objective.
        post(new PlayerEvent.ItemCraftedEvent(p, new ItemStack(Items.STONE, 3), null));
        assertArrayEquals(new int[] {2, 1, 1, 1, 1, 3}, progress(p, q));
        // One tick is enough for the server's counters to reach the client's copy of the quest.
        ticks(1);   // the state reaches the client
        assertArrayEquals(new int[] {2, 1, 1, 1, 1, 3}, ClientQuests.active(q.id).progress());
        post(new PlayerEvent.ItemCraftedEvent(p, new ItemStack(Items.STONE, 3), null));
        assertTrue(done(p, q));   // the last step completes the AUTO quest
        level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
    }

    @Test
    void partySharesProgressWithNearbyPlayers() {
        ServerPlayer p = Game.player;
        // A second player joins and stands 2 blocks away, inside the party range, then starts the
        // same quest by command.
        ServerPlayer ally = Game.server.getPlayerList().join("QpAlly", 0);
        try {
            ally.teleportTo(p.getX() + 2, p.getY(), p.getZ());
            Quest.Objective smelt = objective(Type.SMELT, "", "", 1);
            smelt.item = new ItemStack(Items.STONE, 2);
            Quest q = newQuest("QpParty", x -> {
                x.rules.party = true;
                // The four objectives are SMELT 2 stone, FISH 2, BREED a zombie and TAME a zombie,
                // so the arrays read in that order.
                x.objectives.addAll(List.of(smelt, objective(Type.FISH, "", "", 2),
                        objective(Type.BREED, "minecraft:zombie", "", 1),
                        objective(Type.TAME, "minecraft:zombie", "", 1)));
            });
            Game.run("/npcpao quest QpAlly " + q.id + " start");
            post(new PlayerEvent.ItemSmeltedEvent(p, new ItemStack(Items.STONE, 1)));
            // A catch of two stacks gives the FISH objective 2, and the smelted stone gives SMELT
            // 1. The ally nearby gets the same counts.
            post(new ItemFishedEvent(p, List.of(new ItemStack(Items.STONE), new ItemStack(Items.ARROW))));
            assertArrayEquals(new int[] {1, 2, 0, 0}, progress(p, q));
            assertArrayEquals(new int[] {1, 2, 0, 0}, progress(ally, q));
            // 100 blocks away, the ally is out of party range. From here the breed counts only for
            // the shared player, and the tame only for the ally.
            ally.teleportTo(p.getX() + 100, p.getY(), p.getZ());   // out of the party radius
            Zombie a = zombie(p.blockPosition());
            Zombie b = zombie(p.blockPosition());
            post(new BabyEntitySpawnEvent(a, b, p));
            post(new AnimalTameEvent(a, ally));
            a.discard();
            b.discard();
            assertArrayEquals(new int[] {1, 2, 1, 0}, progress(p, q));
            assertArrayEquals(new int[] {1, 2, 0, 1}, progress(ally, q));
            // Only the shared player needs a reset, because the ally leaves in finally and takes
            // its quest data with it.
            Game.run("/npcpao quest Dev " + q.id + " reset");
        } finally {
            Game.server.getPlayerList().leave(ally);
        }
    }

    @Test
    void npcEventsAdvanceObjectives() {
        ServerPlayer p = Game.player;
        NexNpc talker = spawn("QpTalker");
        NexNpc sage = spawn("QpSage");
        NexNpc boss = spawn("QpBoss");
        NexNpc coach = spawn("QpCoach");
        NexNpc post = spawn("QpPost");
        // One above the highest stored id gives an unused conversation id for the sage's dialog.
        int dialog = Dialogs.of(Game.server).list().stream().mapToInt(c -> c.id).max().orElse(0) + 1;
        Dialogs.of(Game.server).put(Conversation.create(dialog, "QpLore", "General"));
        sage.apply(sage.settings().withDialogs(List.of(dialog)));
        Trainer.Mon mon = new Trainer.Mon();
        mon.species = "pikachu";
        coach.trainer.enabled = true;
        coach.trainer.teams.add(List.of(mon));
        // The player is given a Pokémon so the trainer NPC's battle can start.
        PlayerExtensionsKt.party(p).add(PokemonProperties.Companion.parse("pikachu").create());
        Quest.Objective read = objective(Type.DIALOG, "", "", 1);
        // For a DIALOG objective, extra holds the id of the conversation that has to be opened.
        read.extra = dialog;
        Quest q = newQuest("QpNpc", x -> {
            x.rules.completion = Quest.Completion.NPC;
            x.rules.turnIn = "QpPost";
            // The talk target carries a formatting code in front of QpTalker and still matches
            // that NPC, as the 1 below shows. Objective order is TALK, DIALOG, BOSS, CHASE,
            // TRAINER, DELIVER.
            x.objectives.addAll(List.of(objective(Type.TALK, "", "&aQpTalker", 1), read,
                    objective(Type.BOSS, "", "QpBoss", 1), objective(Type.CHASE, "", "QpHare", 1),
                    objective(Type.TRAINER, "", "QpCoach", 1), objective(Type.DELIVER, "", "QpPost", 1)));
        });

        // Starting the quest hands out one package, and giving it to QpPost takes it back. The
        // quest is not ready at that point, so it is not turned in.
        ItemStack pack = new ItemStack(NexNPC.PACKAGE.get());
        assertEquals(1, Quests.count(p.getInventory(), pack));   // handed out at the start
        p.interactOn(post, InteractionHand.MAIN_HAND);   // delivered; not ready, so no turn-in yet
        Game.mc.tick();
        assertEquals(0, Quests.count(p.getInventory(), pack));
        p.interactOn(talker, InteractionHand.MAIN_HAND);
        Game.mc.tick();
        p.interactOn(sage, InteractionHand.MAIN_HAND);
        Game.mc.tick();
        Game.mc.setScreen(null);
        // The settings are rebuilt with invulnerability off, so the boss can die from the player's
        // attack.
        NpcSettings s = boss.settings();   // the editor's invulnerable box unticked
        boss.apply(new NpcSettings(s.name(), s.title(), s.skinMode(), s.skin(), s.slim(), s.scale(),
                s.motion(), s.lookAtPlayers(), s.nameVisibility(), false, s.dialogs(), s.model(), s.parts(),
                s.colors(), s.voice()));
        boss.hurt(p.damageSources().playerAttack(p), 10_000);
        assertArrayEquals(new int[] {1, 1, 1, 0, 0, 1}, progress(p, q));

        // The chase target is spawned for the quest with questRole 2 and is found by the quest id
        // it carries. Catching it removes it.
        NexNpc hare = p.serverLevel().getEntitiesOfClass(NexNpc.class, p.getBoundingBox().inflate(32),
                n -> n.questRole == 2 && n.questId == q.id).get(0);
        p.interactOn(hare, InteractionHand.MAIN_HAND);
        Game.mc.tick();
        assertTrue(hare.isRemoved());

        p.interactOn(coach, InteractionHand.MAIN_HAND);   // the battle starts
        Game.mc.tick();
        // A lost battle leaves TRAINER at 0, and only the won battle after it counts.
        assertTrue(BattleRegistry.endBattle(p, false));   // lost: no count
        assertEquals(0, progress(p, q)[4]);
        p.interactOn(coach, InteractionHand.MAIN_HAND);
        Game.mc.tick();
        assertTrue(BattleRegistry.endBattle(p, true));
        // With NPC completion, a quest that is ready stays active until it is turned in at QpPost.
        assertTrue(Quests.data(p).active.containsKey(q.id));   // ready, but turned in at QpPost only
        p.interactOn(post, InteractionHand.MAIN_HAND);
        Game.mc.tick();
        assertTrue(done(p, q));
        // The boss is not in this list because it was already killed above.
        for (NexNpc n : List.of(talker, sage, coach, post)) n.discard();
    }

    private static void clearStone(ServerPlayer p) {
        // Empties every slot holding stone, so the ITEM objective counts only the stone this test
        // adds.
        for (int i = 0; i < p.getInventory().getContainerSize(); i++)
            if (p.getInventory().getItem(i).is(Items.STONE)) p.getInventory().setItem(i, ItemStack.EMPTY);
    }

    private static void go(ServerPlayer p, BlockPos to) {
        // The player is placed at the block centre, so small radius checks do not depend on the
        // corner.
        p.teleportTo(to.getX() + 0.5, to.getY(), to.getZ() + 0.5);
        ticks(20);   // one quest tick
    }

    @Test
    void questTickChecksItemsPlacesAndEscort() {
        ServerPlayer p = Game.player;
        BlockPos home = p.blockPosition();
        // Coordinates 4000 blocks out keep these positions away from blocks and NPCs other tests
        // leave near spawn.
        BlockPos base = new BlockPos(4000, 64, 4000);
        p.teleportTo(base.getX() + 0.5, 64, base.getZ() + 0.5);
        clearStone(p);
        Quest.Objective items = objective(Type.ITEM, "", "", 1);
        items.item = new ItemStack(Items.STONE, 3);
        Quest.Objective loc = objective(Type.LOCATION, "", "", 1);
        // LOCATION needs the player within 3 blocks of base + 40 east. The EXPLORE points
        // objective lists two points with the same radius.
        loc.pos = Optional.of(base.offset(40, 0, 0));
        loc.radius = 3;
        Quest.Objective points = objective(Type.EXPLORE, "", "", 1);
        points.points.addAll(List.of(base.offset(0, 0, 40), base.offset(0, 0, 80)));
        points.radius = 3;
        // Switched to biome mode in the editor after two points were set: the points stay in the data.
        Quest.Objective biome = objective(Type.EXPLORE, "biome:minecraft:plains", "", 1);
        biome.points.addAll(List.of(base.offset(900, 0, 0), base.offset(0, 0, 900)));
        // The escort NPC has to reach base - 40 east, within a radius of 4.
        Quest.Objective escort = objective(Type.ESCORT, "", "QpGuide", 1);
        escort.pos = Optional.of(base.offset(-40, 0, 0));
        escort.radius = 4;
        Quest q = newQuest("QpTick", x -> x.objectives.addAll(List.of(items, loc, points, biome, escort)));
        // The guide is spawned for the escort quest with questRole 1, next to the player.
        NexNpc guide = p.serverLevel().getEntitiesOfClass(NexNpc.class, p.getBoundingBox().inflate(8),
                n -> n.questRole == 1 && n.questId == q.id).get(0);

        p.getInventory().add(new ItemStack(Items.STONE, 2));
        // These stops are 1 block from the LOCATION spot and the first point, both inside radius
        // 3. ITEM reads 2 for the 2 stones carried.
        go(p, base.offset(40, 0, 1));
        go(p, base.offset(0, 0, 41));
        assertArrayEquals(new int[] {2, 1, 1, 1, 0}, progress(p, q));   // standing in plains counts at once
        go(p, base.offset(-40, 0, 0));   // the escort catches up with the player in its zone
        go(p, base.offset(1, 0, 80));
        // After the escort zone and the second point, ESCORT reads 1 and the guide is removed once
        // it arrives.
        assertArrayEquals(new int[] {2, 1, 3, 1, 1}, progress(p, q));
        assertTrue(guide.isRemoved());
        p.getInventory().add(new ItemStack(Items.STONE, 1));
        // The third stone meets ITEM on the next quest tick, which finishes the quest and takes
        // all 3 stones.
        ticks(20);
        assertTrue(done(p, q));
        assertEquals(0, Quests.count(p.getInventory(), new ItemStack(Items.STONE)));   // taken on hand-over

        // A biome not yet found: the compass has no place to show, not one of the hidden leftover points.
        Quest.Objective desert = objective(Type.EXPLORE, "biome:minecraft:desert", "", 1);
        desert.points.addAll(biome.points);
        Quest far = newQuest("QpDesert", x -> x.objectives.addAll(
                List.of(desert, objective(Type.EXPLORE, "structure:minecraft:village_plains", "", 1))));
        // Making this quest the tracked one lets its compass target be checked through
        // ClientQuests.
        if (Quests.data(p).tracked != far.id)
            PacketDistributor.sendToServer(new QuestNet.Action(QuestNet.TRACK, far.id));
            Game.mc.tick();
        ticks(40);
        assertEquals(far.id, ClientQuests.targetQuest);
        // No desert has been found, so targetPos is empty. The leftover points copied into the
        // objective are not used as a target.
        assertEquals(Optional.empty(), ClientQuests.targetPos);
        assertArrayEquals(new int[] {0, 0}, progress(p, far));   // plains, and no village here
        // Turning the area around the player into desert meets the biome objective on the next
        // quest tick. Placing a plains village meets the structure objective and finishes the
        // quest.
        Game.run("/fillbiome ~-2 ~-2 ~-2 ~2 ~2 ~2 minecraft:desert");
        ticks(20);
        assertArrayEquals(new int[] {1, 0}, progress(p, far));
        Game.run("/place structure minecraft:village_plains");
        ticks(20);
        assertTrue(done(p, far));
        Game.run("/npcpao quest Dev " + far.id + " reset");
        // The player goes back to where the test started, far from the 4000 area.
        p.teleportTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5);
    }

    @Test
    void questTickFailsOnTimeAndOnLeavingTheZone() {
        ServerPlayer p = Game.player;
        BlockPos home = p.blockPosition();
        Quest timed = newQuest("QpTimed", x -> {
            // A time limit of 2 runs out within the ticks of the moves below, and the quest leaves
            // the active map.
            x.rules.timeLimit = 2;
            x.objectives.add(objective(Type.MANUAL, "", "", 1));
        });
        // KILL_AREA counts zombies killed within radius 4 of home. The LEAVE_ZONE rule makes
        // leaving that area fail the quest.
        Quest.Objective area = objective(Type.KILL_AREA, "minecraft:zombie", "", 5);
        area.pos = Optional.of(home);
        area.radius = 4;
        Quest zone = newQuest("QpZone", x -> {
            x.rules.fail.add(Quest.Fail.LEAVE_ZONE);
            x.objectives.add(area);
        });
        Quest.Objective kill = objective(Type.KILL_AREA, "minecraft:zombie", "", 5);
        kill.pos = Optional.of(home);
        // With no LEAVE_ZONE rule, the same kind of objective keeps the quest active after the
        // player leaves.
        Quest lax = newQuest("QpLax", x -> x.objectives.add(kill));   // no leave-zone rule
        Quest.Objective lead = objective(Type.ESCORT, "", "QpFrail", 1);
        lead.pos = Optional.of(home.offset(500, 0, 0));
        Quest escort = newQuest("QpFrail", x -> x.objectives.add(lead));
        NexNpc frail = p.serverLevel().getEntitiesOfClass(NexNpc.class, p.getBoundingBox().inflate(8),
                n -> n.questRole == 1 && n.questId == escort.id).get(0);
        // Killing the escort NPC ends its quest at once.
        frail.hurt(frail.damageSources().genericKill(), 10_000);
        assertFalse(Quests.data(p).active.containsKey(escort.id));   // the escort died
        // Only the zombie 2 blocks from home is inside radius 4, so the zone's counter is 1.
        zombie(home.offset(2, 0, 0)).hurt(p.damageSources().playerAttack(p), 1000);
        zombie(home.offset(10, 0, 0)).hurt(p.damageSources().playerAttack(p), 1000);   // outside the area
        assertEquals(1, progress(p, zone)[0]);
        go(p, home.offset(20, 0, 0));   // outside the radius, inside the 24-block margin
        assertTrue(Quests.data(p).active.containsKey(zone.id));
        assertTrue(Quests.data(p).active.containsKey(timed.id));
        // At 40 blocks the player is beyond the allowed margin. On the next quest ticks the zone
        // quest fails, without going to done, and the timed quest runs out.
        go(p, home.offset(40, 0, 0));
        ticks(20);
        assertFalse(Quests.data(p).active.containsKey(zone.id));
        assertFalse(Quests.data(p).active.containsKey(timed.id));
        assertTrue(Quests.data(p).active.containsKey(lax.id));
        assertFalse(Quests.data(p).done.containsKey(zone.id));
        p.teleportTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5);
        Game.run("/npcpao quest Dev " + lax.id + " reset");
    }

    private static List<Zombie> waveMobs(ServerPlayer p) {
        // Wave mobs are live zombies within 40 blocks whose tags include one starting with
        // nexnpc_wave_.
        return p.serverLevel().getEntitiesOfClass(Zombie.class, p.getBoundingBox().inflate(40),
                z -> z.isAlive() && z.getTags().stream().anyMatch(t -> t.startsWith("nexnpc_wave_")));
    }

    @Test
    void wavesSurvivedCompleteAndDefendedNpcDeathFails() {
        ServerPlayer p = Game.player;
        BlockPos home = p.blockPosition();
        BlockPos base = new BlockPos(6000, 64, 6000);
        p.teleportTo(base.getX() + 0.5, 64, base.getZ() + 0.5);
        // SURVIVE is set up around base, with a count of 2 and extra set to 2.
        Quest.Objective survive = objective(Type.SURVIVE, "minecraft:zombie", "", 2);
        survive.pos = Optional.of(base);
        survive.extra = 2;
        Quest q = newQuest("QpWaves", x -> x.objectives.add(survive));
        int killed = 0;
        // Every wave mob present is killed each tick until the quest finishes, with a cap of 600
        // ticks so the test cannot loop forever.
        for (int i = 0; i < 600 && !done(p, q); i++) {
            ticks(1);
            for (Zombie z : waveMobs(p)) {
                z.hurt(p.damageSources().playerAttack(p), 1000);
                killed++;
            }
        }
        assertTrue(done(p, q));
        assertEquals(4, killed);   // two waves of two

        NexNpc ward = spawn("QpWard");
        Quest.Objective defend = objective(Type.DEFEND, "", "QpWard", 1);
        defend.pos = Optional.of(base);
        defend.extra = 1;
        Quest d = newQuest("QpDefend", x -> x.objectives.add(defend));
        // The loop waits up to 200 ticks for the first wave of the DEFEND objective, which brings
        // a single mob.
        for (int i = 0; i < 200 && waveMobs(p).isEmpty(); i++) ticks(1);
        assertEquals(1, waveMobs(p).size());
        // Killing the NPC being defended fails the quest and removes the wave mobs it had spawned.
        ward.hurt(ward.damageSources().genericKill(), 10_000);
        assertFalse(Quests.data(p).active.containsKey(d.id));
        assertTrue(waveMobs(p).isEmpty());   // the wave is cleared with the failed quest
        p.teleportTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5);
    }
}
