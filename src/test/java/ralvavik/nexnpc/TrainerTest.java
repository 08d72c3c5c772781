/*
 * Exercises the trainer role against the battle API. Editor screens build a team and prizes, and a
 * right-click or the battle command starts a recorded battle. Ending or fleeing that battle
 * through BattleRegistry drives the win and loss handling. The tests cover spoken texts, rewards,
 * XP, tags and the command on a player win, party healing on a loss, rematch rules, required tags,
 * level following, a partner turning the fight into doubles, and sight and blocking driven by
 * server ticks. The player and party are shared, so each test ends its battle and discards its
 * NPCs.
 */
package ralvavik.nexnpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.battles.BattleFormat;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.util.PlayerExtensionsKt;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import ralvavik.nexnpc.client.ItemSlotButton;
import ralvavik.nexnpc.client.PokemonEditScreen;
import ralvavik.nexnpc.client.TrainerScreen;
import ralvavik.nexnpc.entity.NexNpc;
import ralvavik.nexnpc.role.Trainer;

/** J53: trainers with the Cobblemon stand-in: editor screens, battles started by click, sight and partner, results, rematches. */
class TrainerTest {
    /**
     * Kept so a test can lower its health and check that healAfter restores it.
     */
    static Pokemon eevee;

    @BeforeAll
    static void boot() {
        Game.boot();
        // The party gets eevee at 30 and squirtle at 25, so the strongest level any test sees is
        // 30.
        var party = PlayerExtensionsKt.party(Game.player);
        eevee = PokemonProperties.Companion.parse("eevee level=30").create();
        party.add(eevee);
        party.add(PokemonProperties.Companion.parse("squirtle level=25").create());
    }

    /**
     * Finds an edit box on the current screen by its message text. A missing label fails with the
     * label and the rendered screen in the error.
     */
    static EditBox box(String label) {
        return Game.mc.screen.children().stream().filter(w -> w instanceof EditBox b && b.getMessage().getString().equals(label))
                .map(EditBox.class::cast).findFirst().orElseThrow(() -> new AssertionError(label + Game.mc.renderScreen()));
    }

    static Trainer.Mon mon(String species, int level) {
        // A team member with only species and level set, while every other field keeps its
        // default.
        Trainer.Mon m = new Trainer.Mon();
        m.species = species;
        m.level = level;
        return m;
    }

    /** A trainer NPC with a one-Pokémon team, as an admin leaves it after saving the editor. */
    static NexNpc trainer(String name, String species) {
        // Skips the editor: enables the role and puts one level 12 member into the first team,
        // which the tests then tune field by field.
        NexNpc npc = Game.spawn(name);
        npc.trainer.enabled = true;
        npc.trainer.teams.get(0).add(mon(species, 12));
        return npc;
    }

    /**
     * Right-clicks the NPC as the player and ticks the client once so messages arrive. Only the
     * chat lines added by the click are returned, as plain strings.
     */
    static List<String> click(NexNpc npc) {
        int seen = Game.mc.chatLog().size();
        Game.player.interactOn(npc, InteractionHand.MAIN_HAND);
        Game.mc.tick();
        return Game.mc.chatLog().subList(seen, Game.mc.chatLog().size()).stream().map(c -> c.getString()).toList();
    }

    static PokemonBattle battle() {
        // Null when the player is in no battle, which the tests use to check that a click started
        // nothing.
        return BattleRegistry.getBattleByParticipatingPlayer(Game.player);
    }

    @Test
    void editedTrainerBattlesOnRightClickAndRewardsTheWinner() {
        NexNpc npc = Game.spawn("RolesTrainerA");
        Game.edit(npc);
        Game.click("Roles");
        Game.click("Trainer");
        assertInstanceOf(TrainerScreen.class, Game.mc.screen);
        Game.click("Team");
        // Adds a team slot and picks its species from the list. The pencil then opens that
        // member's own edit screen.
        Game.click("Add Pokémon (0/6)");
        Game.pick("pikachu");
        Game.click("✎");
        assertInstanceOf(PokemonEditScreen.class, Game.mc.screen);
        Game.click("Shiny: OFF");
        Game.click("Nature: Random");
        Game.pick("adamant");
        Game.click("Ability: Random");
        Game.pick("lightningrod");
        Game.click("Move: Automatic");
        Game.pick("thunderbolt");
        Game.click("Done");
        assertInstanceOf(TrainerScreen.class, Game.mc.screen);
        // Back on the team screen the level box is set directly. The editor stores the species
        // with the cobblemon: namespace, as asserted below.
        box("Level").setValue("14");
        Game.click("Battle");
        // The Battle tab's toggle enables the role. The Prize tab takes the reward item, XP, win
        // tag, a command using {npc}, and the start and lose texts.
        Game.click("Trainer: OFF");
        Game.click("Prize");
        Game.press(Game.widget(ItemSlotButton.class, 0));
        Game.chooseItem(new ItemStack(Items.ARROW, 5));
        box("XP").setValue("40");
        box("Win tag").setValue("beat_roles_a");
        box("Command").setValue("npcpao npc {npc} friendly");
        box("Start text").setValue("Go, {player}!");
        box("Lose text").setValue("You got me.");
        Game.click("Save");
        Game.mc.setScreen(null);
        Trainer t = npc.trainer;
        assertTrue(t.enabled);
        Trainer.Mon m = t.teams.get(0).get(0);
        assertEquals("cobblemon:pikachu", m.species);
        assertEquals(14, m.level);
        assertTrue(m.shiny);
        assertEquals("adamant", m.nature);
        assertEquals("lightningrod", m.ability);
        assertEquals(List.of("thunderbolt"), m.moves);
        assertEquals(5, t.rewards.get(0).getCount());

        // The start text is spoken with the NPC's name in brackets and {player} filled with the
        // player's name. A lone trainer fights in singles.
        assertEquals(List.of("[RolesTrainerA] Go, Dev!"), click(npc));
        PokemonBattle b = battle();
        assertNotNull(b);
        assertEquals(BattleFormat.Companion.getGEN_9_SINGLES(), b.getFormat());
        Pokemon foe = b.getSide2().getActors()[0].getPokemonList().get(0).getEffectedPokemon();
        assertEquals("pikachu", foe.getSpecies().getResourceIdentifier().getPath());
        assertEquals(14, foe.getLevel());
        assertTrue(foe.getShiny());
        assertEquals("adamant", foe.getNature().getName().getPath());
        // A second click while the battle runs is refused and starts nothing new.
        assertEquals(List.of("The trainer is busy."), click(npc));

        Game.clearInventory();
        // XP and chat size are taken before ending, so the reward and the first new chat line can
        // be checked exactly.
        int xp = Game.player.totalExperience;
        int seen = Game.mc.chatLog().size();
        // Ending with true is a player win. The trainer says its lose text, pays 5 arrows and 40
        // XP, adds the win tag and runs the command, whose friendly argument leaves the NPC
        // peaceful.
        assertTrue(BattleRegistry.endBattle(Game.player, true));
        assertNull(battle());
        assertEquals("[RolesTrainerA] You got me.", Game.mc.chatLog().get(seen).getString());
        assertEquals(5, Game.count(Items.ARROW));
        assertEquals(xp + 40, Game.player.totalExperience);
        assertTrue(Game.player.getTags().contains("beat_roles_a"));
        assertTrue(npc.peaceful());
        assertTrue(t.hasBeaten(Game.player.getUUID()));
        // The default rematch rule waits 30 minutes.
        assertEquals(List.of("Come back in 30 minutes."), click(npc));
        assertNull(battle());
        Game.clearInventory();
        npc.discard();
    }

    @Test
    void rematchRulesAndRefusals() {
        // The team is a single charmander at level 12. winText is what the trainer says when it
        // wins, here because the player flees.
        NexNpc npc = trainer("RolesTrainerB", "charmander");
        npc.trainer.winText = "Better luck next time.";
        npc.trainer.healAfter = true;
        // Started by command; a loss (fleeing) marks nothing and heals the party.
        Game.run("/npcpao battle RolesTrainerB Dev");
        assertNotNull(battle());
        // Eevee is left at 1 health so the heal after the lost battle can be seen.
        eevee.setCurrentHealth(1);
        int seen = Game.mc.chatLog().size();
        assertTrue(BattleRegistry.fleeBattle(Game.player));
        assertEquals("[RolesTrainerB] Better luck next time.", Game.mc.chatLog().get(seen).getString());
        assertEquals(eevee.getMaxHealth(), eevee.getCurrentHealth());
        assertFalse(npc.trainer.hasBeaten(Game.player.getUUID()));
        // This click starts a battle and the win ending marks the player as beaten, giving the
        // rematch rules below a winner to judge.
        click(npc);
        BattleRegistry.endBattle(Game.player, true);

        // Each rule is tried on the same beaten player. ONCE refuses for good, COOLDOWN at 180
        // minutes reports 3 hours, and MC_DAILY waits for the next game day.
        npc.trainer.rematch = Trainer.Rematch.ONCE;
        assertEquals(List.of("You have already beaten this trainer."), click(npc));
        npc.trainer.rematch = Trainer.Rematch.COOLDOWN;
        npc.trainer.cooldownMinutes = 180;
        assertEquals(List.of("Come back in 3 hours."), click(npc));
        npc.trainer.rematch = Trainer.Rematch.MC_DAILY;
        assertEquals(List.of("Come back tomorrow."), click(npc));
        // Moving day time forward 24000 ticks, one full game day, lets the daily rule battle
        // again. The old day time is restored afterwards.
        long day = Game.server.overworld().getDayTime();
        Game.server.overworld().setDayTime(day + 24000);
        click(npc);
        assertNotNull(battle());
        BattleRegistry.endBattle(Game.player, false);
        Game.server.overworld().setDayTime(day);

        // The editor's reset forgets every winner.
        npc.trainer.rematch = Trainer.Rematch.ONCE;
        Game.edit(npc);
        Game.click("Roles");
        Game.click("Trainer");
        Game.click("Prize");
        // Reset asks for confirmation, and the winner list is cleared only after Yes.
        Game.click("Reset");
        Game.click("Yes");
        assertFalse(npc.trainer.hasBeaten(Game.player.getUUID()));
        Game.mc.setScreen(null);

        // A required tag the player lacks blocks the battle with a default refusal until
        // requireText supplies the message. An empty tag removes the requirement.
        npc.trainer.requireTag = "roles_badge";
        assertEquals(List.of("This trainer won't battle you yet."), click(npc));
        npc.trainer.requireText = "Earn a badge first.";
        assertEquals(List.of("Earn a badge first."), click(npc));
        npc.trainer.requireTag = "";
        // Levels can follow the player's strongest Pokémon, here 2 below.
        int strongest = 0;
        // With the party from boot the strongest is 30, so the trainer's member should come out at
        // 28.
        for (Pokemon p : PlayerExtensionsKt.party(Game.player)) strongest = Math.max(strongest, p.getLevel());
        // ALWAYS lets the beaten player fight again, so only the level mode is under test.
        npc.trainer.rematch = Trainer.Rematch.ALWAYS;
        npc.trainer.levelMode = Trainer.LevelMode.PLAYER;
        npc.trainer.levelOffset = -2;
        click(npc);
        assertEquals(strongest - 2, battle().getSide2().getActors()[0].getPokemonList().get(0).getEffectedPokemon().getLevel());
        BattleRegistry.endBattle(Game.player, false);
        // With its only member set to an unknown species, the trainer answers that it has no team
        // and starts no battle.
        npc.trainer.teams.get(0).set(0, mon("missingno", 5));
        assertEquals(List.of("This trainer has no team."), click(npc));
        assertNull(battle());
        npc.discard();
    }

    @Test
    void partnerJoinsForADoublesBattleAndBothAreBeaten() {
        NexNpc host = trainer("RolesHost", "bulbasaur");
        NexNpc partner = trainer("RolesPartner", "vulpix");
        Game.edit(host);
        Game.click("Roles");
        Game.click("Trainer");
        Game.click("Battle");
        // The dropdown offers the other trainer under its lowercase name, and picking it stores
        // that name as partner.
        Game.click("▼");
        Game.pick("rolespartner");
        Game.click("Save");
        assertEquals("rolespartner", host.trainer.partner);
        // The partner's member is not copied into the host's team; it only joins once the battle
        // starts.
        assertEquals(1, host.trainer.teams.get(0).size());
        Game.mc.setScreen(null);
        click(host);
        PokemonBattle b = battle();
        // With a partner the fight is doubles. The two trainers appear as one actor named after
        // both, carrying one member of each.
        assertEquals(BattleFormat.Companion.getGEN_9_DOUBLES(), b.getFormat());
        BattleActor foe = b.getSide2().getActors()[0];
        assertEquals("RolesHost & RolesPartner", nameOf(foe));
        assertEquals(2, foe.getPokemonList().size());
        // A player win on the joint battle marks the player beaten on both NPCs.
        BattleRegistry.endBattle(Game.player, true);
        assertTrue(host.trainer.hasBeaten(Game.player.getUUID()));
        assertTrue(partner.trainer.hasBeaten(Game.player.getUUID()));
        host.discard();
        partner.discard();
    }

    private static String nameOf(BattleActor a) {
        // getName is looked up on the actor's runtime class by reflection, since BattleActor as
        // used here declares none. Any reflection failure becomes a test failure.
        try {
            var getName = a.getClass().getMethod("getName");
            getName.setAccessible(true);
            return ((net.minecraft.network.chat.Component) getName.invoke(a)).getString();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    void trainerSpotsApproachesAndBlocks() {
        NexNpc npc = trainer("RolesSpotter", "squirtle");
        // A sight of 10 covers the 7-block gap set next.
        npc.trainer.sight = 10;
        double x0 = Game.player.getX();
        Game.player.teleportTo(npc.getX() + 7, npc.getY(), npc.getZ());   // 7 blocks from the trainer's home
        // It walks up and battles within reach, well before its 100-tick approach runs out.
        for (int i = 0; i < 90 && battle() == null; i++) Game.server.tick();
        // The NPC must end within 3 blocks of the player, which shows it walked over rather than
        // battling from its home.
        assertNotNull(battle());
        assertTrue(npc.distanceToSqr(Game.player) < 3 * 3, "battle started " + Math.sqrt(npc.distanceToSqr(Game.player)) + " blocks off");
        BattleRegistry.endBattle(Game.player, true);
        npc.discard();
        // The player returns to its starting x so the blocker below is placed beside the usual
        // spot.
        Game.player.teleportTo(x0, Game.player.getY(), Game.player.getZ());

        NexNpc wall = trainer("RolesBlocker", "gengar");
        wall.trainer.block = 3;
        // The blocker stands 2 blocks along +x from the player, so a push sends the player toward
        // -x.
        wall.moveTo(Game.player.getX() + 2, Game.player.getY(), Game.player.getZ(), 0f, 0f);
        double x = Game.player.getX();
        int seen = Game.mc.chatLog().size();
        // The block check runs on one tick in ten; the player moves on the tick after the push.
        for (int i = 0; i < 11; i++) Game.server.tick();
        // Being pushed means ending more than half a block back along x, and the first new chat
        // line is the block message.
        assertTrue(Game.player.getX() < x - 0.5, "pushed back from " + x + " to " + Game.player.getX());
        assertEquals("RolesBlocker blocks your way!", Game.mc.chatLog().get(seen).getString());
        // A player who beat it walks past.
        wall.trainer.markBeaten(Game.player.getUUID(), 0);
        // Position and motion are reset so no push left over from before moves the player. Ten
        // ticks cover one block check, and x must then stay exactly the same.
        Game.player.setPos(x, Game.player.getY(), Game.player.getZ());
        Game.player.setDeltaMovement(0, 0, 0);
        for (int i = 0; i < 10; i++) Game.server.tick();
        assertEquals(x, Game.player.getX());
        wall.discard();
    }
}
