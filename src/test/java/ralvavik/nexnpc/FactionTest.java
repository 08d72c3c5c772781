package ralvavik.nexnpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.PacketDistributor;

import ralvavik.nexnpc.client.DialogScreen;
import ralvavik.nexnpc.client.FactionScreen;
import ralvavik.nexnpc.dialog.Conversation;
import ralvavik.nexnpc.entity.NexNpc;
import ralvavik.nexnpc.entity.RespawnQueue;
import ralvavik.nexnpc.faction.Faction;
import ralvavik.nexnpc.faction.Factions;
import ralvavik.nexnpc.network.Network;

/** J38-J39: the faction sheet, per-player points and hostility, NPC against NPC. */
class FactionTest {
    @BeforeAll
    static void boot() {
        Game.boot();
    }

    @AfterEach
    void restore() {
        Game.mc.setScreen(null);
        Game.player.setPermissionLevel(4);
        PacketDistributor.sendToServer(new Network.FactionList(Network.encode(Faction.defaults()), false));
        Game.mc.tick();
        Game.player.setHealth(Game.player.getMaxHealth());
        Game.player.setData(Factions.POINTS, new net.minecraft.nbt.CompoundTag());
        DialogTest.deleteNpcs();
    }

    /** J38: add, edit, make enemies, save; at most 8; delete drops the enemy links; cancel keeps the server's. */
    @Test
    void sheetEditsAndSavesOnServer() {
        Game.run("/npcpao factions");
        assertInstanceOf(FactionScreen.class, Game.mc.screen);
        Game.click("New faction");
        DialogTest.box(0).setValue("Pirates");
        DialogTest.box(1).setValue("123456");
        DialogTest.box(2).setValue("800");
        DialogTest.box(4).setValue("not a number");
        Game.click("Friendly: OFF");
        Game.click("Save");
        assertNull(Game.mc.screen);
        Faction pirates = byName("Pirates");
        assertEquals(0x123456, pirates.color());
        assertEquals(800, pirates.defaultPoints());
        assertEquals(500, pirates.hostilePoints());
        assertEquals(List.of(0), pirates.enemies());
        assertTrue(DialogTest.savedFile("nexnpc_factions").contains("Pirates"));

        // Up to 8 factions: the ninth can't be added, and Cancel leaves the server as it was.
        Game.run("/npcpao factions");
        for (int i = 0; i < 5; i++) Game.click("New faction");
        assertFalse(DialogTest.widget("New faction").active);
        Game.click("Cancel");
        assertEquals(4, Factions.of(Game.server).list().size());

        // Deleting Friendly drops it from the Pirates' enemies too.
        Game.run("/npcpao factions");
        Game.click("Friendly");
        Game.click("Delete");
        Game.click("Yes");
        Game.click("Save");
        assertTrue(Factions.of(Game.server).list().stream().noneMatch(f -> f.name().equals("Friendly")));
        assertEquals(List.of(), byName("Pirates").enemies());

        // From an NPC's editor the sheet opens on the server's list and Cancel goes back there.
        NexNpc npc = DialogTest.npc("Diplomat");
        Game.edit(npc);
        Game.click("Combat");
        Game.click("Edit factions");
        assertInstanceOf(FactionScreen.class, Game.mc.screen);
        assertTrue(DialogTest.widget("Pirates").active);
        Game.click("Cancel");
        assertInstanceOf(ralvavik.nexnpc.client.NpcEditorScreen.class, Game.mc.screen);

        // Without the factions permission a sheet sent to the server is ignored.
        Game.player.setPermissionLevel(0);
        PacketDistributor.sendToServer(new Network.FactionList(Network.encode(Faction.defaults()), false));
        Game.mc.tick();
        assertTrue(Factions.of(Game.server).list().stream().anyMatch(f -> f.name().equals("Pirates")));
    }

    /** J39: points are per player and kept across a re-login; an unknown faction id reads faction 1 (get, set and add: CommandTest). */
    @Test
    void pointsPerPlayer() {
        Game.run("/npcpao points Dev 1 set 1234");
        Game.rejoin();   // points are kept in the player's saved data across a re-login
        assertEquals(List.of("Dev, faction Neutral: 1234 points"), Game.run("/npcpao points Dev 99 get"));
        // Another player still has the faction's default.
        var other = Game.server.getPlayerList().join("Pointless", 0);
        assertEquals(List.of("Pointless, faction Neutral: 1000 points"), Game.run("/npcpao points Pointless 1 get"));
        Game.server.getPlayerList().leave(other);
    }

    /** J39: an NPC attacks a player below its faction's hostile points and won't talk; enemy factions fight. */
    @Test
    void hostilityToPlayersAndNpcs() {
        Game.run("/npcpao points Dev 0 set 1500");
        Game.run("/npcpao points Dev 1 set 1000");
        Game.run("/npcpao points Dev 2 set 100");
        NexNpc raider = npc("Raider", 2);
        Conversation hello = Conversation.create(90000 + raider.getId(), "Raider talk", "General");
        hello.nodes.get(0).text = "Arr";
        DialogTest.save(hello, raider);
        assertEquals(Game.player, targetAfterTicks(raider));
        Game.player.interactOn(raider, InteractionHand.MAIN_HAND);
        Game.mc.tick();
        assertFalse(Game.mc.screen instanceof DialogScreen);

        // At 500 points the raider is no longer hostile; a friendly guard still fights it, once it
        // can be hurt (an invulnerable NPC is no one's target).
        Game.run("/npcpao points Dev 2 set 500");
        raider.setTarget(null);
        NexNpc guard = npc("Guard", 0);
        NexNpc bystander = npc("Bystander", 1);
        assertEquals(raider, targetAfterTicks(guard));
        assertEquals(guard, targetAfterTicks(raider));
        assertNull(targetAfterTicks(bystander));
        // The fight goes on after this test: whoever dies in it must not respawn into a later one.
        for (NexNpc n : List.of(raider, guard, bystander)) {
            if (n.nexId != null) RespawnQueue.of(Game.player.serverLevel()).cancel(n.nexId);
            n.discard();
        }
    }

    // ---- helpers ----

    /** A new NPC that can be hurt, standing with the given faction, set through the editor's save. */
    private static NexNpc npc(String name, int faction) {
        NexNpc npc = DialogTest.npc(name);
        var stats = npc.stats().toTag();
        stats.putInt("faction", faction);
        var settings = npc.settings().toTag();
        settings.putBoolean("invulnerable", false);
        PacketDistributor.sendToServer(new Network.SaveNpc(npc.getId(), settings, stats));
        Game.mc.tick();
        return npc;
    }

    private static LivingEntity targetAfterTicks(NexNpc npc) {
        for (int i = 0; i < 200 && npc.getTarget() == null; i++) Game.server.tick();
        LivingEntity target = npc.getTarget();
        Game.player.setHealth(Game.player.getMaxHealth());
        return target;
    }

    private static Faction byName(String name) {
        return Factions.of(Game.server).list().stream().filter(f -> f.name().equals(name)).findFirst().orElseThrow();
    }
}
