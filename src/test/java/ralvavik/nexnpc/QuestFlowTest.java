/*
 * Drives quests through their whole life in a booted game: start, completion with rewards, repeat
 * rules, abandoning and failing. Each test first stores its own quests through save(), which sends
 * the quest payload from the client and ticks once so the server has it. It then acts through chat
 * commands, the admin player-data packet, a dialog option or quest action packets. Results are
 * read from Quests on the server and from ClientQuests for what reached the client. All tests
 * share Game.player, so most reset the quests they leave running or done.
 */
package ralvavik.nexnpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

import ralvavik.nexnpc.client.ClientQuests;
import ralvavik.nexnpc.dialog.Conversation;
import ralvavik.nexnpc.entity.NexNpc;
import ralvavik.nexnpc.faction.Factions;
import ralvavik.nexnpc.network.Network;
import ralvavik.nexnpc.network.PlayerNet;
import ralvavik.nexnpc.network.QuestNet;
import ralvavik.nexnpc.quest.Quest;
import ralvavik.nexnpc.quest.Quests;

/** J42 start, J47 completion and rewards, J48 fail and abandon: quests saved as the editor saves them. */
class QuestFlowTest {
    @BeforeAll
    static void boot() {
        // One game is booted for the whole class, and the tests share its server, client and
        // player.
        Game.boot();
    }

    /** J42: the command and the admin panel start a quest, kept across a re-login; an unknown id or a running quest start nothing. */
    @Test
    void commandAndAdminPanelStart() {
        // A MANUAL objective never finishes on its own, so the quest stays ACTIVE until a command
        // changes it.
        save(7400, "Qsa Start", q -> q.objectives.add(objective(Quest.Type.MANUAL)));
        // Game.run gives back the command's feedback. A successful start reports only the quest's
        // name, and the unknown id 7499 below reports nothing.
        assertEquals(List.of("Qsa Start"), Game.run("/npcpao quest @s 7400 start"));
        // A non-null entry on the client shows the start was synced as well as stored on the
        // server.
        assertNotNull(ClientQuests.active(7400));
        Game.rejoin();   // the running quest is kept in the player's saved data and synced at login
        assertEquals(Quests.Status.ACTIVE, Quests.status(Game.player, 7400));
        // The status sent at login is only handled on the next client tick, so the client copy is
        // checked after it.
        Game.mc.tick();
        assertNotNull(ClientQuests.active(7400));
        // Quests.start returns false for a quest that is already ACTIVE and leaves it running.
        assertFalse(Quests.start(Game.player, 7400)); // already running
        assertEquals(List.of(), Game.run("/npcpao quest @s 7499 start"));
        assertEquals(Quests.Status.NOT_STARTED, Quests.status(Game.player, 7499));

        // The admin packet acts on the player named by UUID, here the test player, so a reset
        // followed by a start must give back ACTIVE.
        admin("quest_reset", 7400);
        assertEquals(Quests.Status.NOT_STARTED, Quests.status(Game.player, 7400));
        admin("quest_start", 7400);
        assertEquals(Quests.Status.ACTIVE, Quests.status(Game.player, 7400));
        // This reset leaves 7400 not started for any later test that reuses the player.
        Game.run("/npcpao quest @s 7400 reset");
    }

    /** J48 from a dialog: the NPC's option runs the QUEST_ABANDON action (QUEST_START: DialogTest). */
    @Test
    void dialogAbandons() {
        save(7450, "Qsa Told", q -> q.objectives.add(objective(Quest.Type.MANUAL)));
        Game.run("/npcpao quest @s 7450 start");
        Game.run("/npcpao create QsaGiver");
        // The NPC made by the create command is searched by name within 8 blocks of the player,
        // and orElseThrow fails the test if it did not appear.
        NexNpc npc = Game.player.serverLevel().getEntitiesOfClass(NexNpc.class, Game.player.getBoundingBox().inflate(8))
                .stream().filter(n -> n.settings().name().equals("QsaGiver")).findFirst().orElseThrow();
        // The conversation id matches the quest id, but the QUEST_ABANDON rule names its quest
        // through ref.
        Conversation c = Conversation.create(7450, "QsaTalk", "QsaFlow");
        c.nodes.get(0).text = "Giving up?";
        Conversation.Option o = new Conversation.Option();
        o.text = "Yes";
        Conversation.Rule<Conversation.ActionType> action = new Conversation.Rule<>(Conversation.ActionType.QUEST_ABANDON);
        action.ref = 7450;
        o.actions.add(action);
        c.nodes.get(0).options.add(o);
        // A single DialogData payload both stores the conversation and assigns it to the NPC,
        // which is given by its entity id.
        CompoundTag tag = new CompoundTag();
        tag.put("conversations", Network.encodeConversations(List.of(c), Game.server.registryAccess()));
        tag.putInt("assign", npc.getId());
        PacketDistributor.sendToServer(new Network.DialogData(tag));
        Game.mc.tick();

        assertEquals(Quests.Status.ACTIVE, Quests.status(Game.player, 7450));
        // Right-clicking opens the NPC's dialog, and reply 0 picks its only option, "Yes". That
        // runs the abandon action, which takes the quest back to NOT_STARTED.
        Game.player.interactOn(npc, InteractionHand.MAIN_HAND);
        Game.run("/nexnpc_reply 0");
        assertEquals(Quests.Status.NOT_STARTED, Quests.status(Game.player, 7450));
        // The NPC and the open dialog screen are removed so they do not affect later tests.
        npc.discard();
        Game.mc.setScreen(null);
    }

    /** J42 rules: a requirement, the NEVER and ALWAYS repeat rules. */
    @Test
    void requirementsAndRepeatRules() {
        save(7401, "Qsa Never", q -> q.objectives.add(objective(Quest.Type.MANUAL)));
        // 7402 can start only once 7401 has the QUEST_DONE status.
        save(7402, "Qsa Needs", q -> {
            q.objectives.add(objective(Quest.Type.MANUAL));
            Conversation.Rule<Conversation.ConditionType> done = new Conversation.Rule<>(Conversation.ConditionType.QUEST_DONE);
            done.ref = 7401;
            q.rules.requires.add(done);
        });
        save(7403, "Qsa Always", q -> {
            q.objectives.add(objective(Quest.Type.MANUAL));
            q.rules.repeat = Quest.Repeat.ALWAYS;
        });
        // The first start of 7402 is refused because 7401 is not done yet, so the status stays
        // NOT_STARTED.
        Game.run("/npcpao quest @s 7402 start");
        assertEquals(Quests.Status.NOT_STARTED, Quests.status(Game.player, 7402));
        Game.run("/npcpao quest @s 7401 start");
        Game.run("/npcpao quest @s 7401 complete");
        assertEquals(Quests.Status.DONE, Quests.status(Game.player, 7401));
        Game.run("/npcpao quest @s 7402 start");
        assertEquals(Quests.Status.ACTIVE, Quests.status(Game.player, 7402));
        // 7401 sets no repeat rule, and restarting it after completion leaves it DONE.
        Game.run("/npcpao quest @s 7401 start");
        assertEquals(Quests.Status.DONE, Quests.status(Game.player, 7401));

        // With ALWAYS, a completed quest starts again. The done record keeps times() at 1, since
        // it was completed once before the restart.
        Game.run("/npcpao quest @s 7403 start");
        Game.run("/npcpao quest @s 7403 complete");
        Game.run("/npcpao quest @s 7403 start");
        assertEquals(Quests.Status.ACTIVE, Quests.status(Game.player, 7403));
        assertEquals(1, Quests.data(Game.player).done.get(7403).times());
        for (int id : new int[] {7401, 7402, 7403}) Game.run("/npcpao quest @s " + id + " reset");
    }

    /** J47: carried items finish the quest at once: items taken, rewards given, the chain's next quest started. */
    @Test
    void completionRewardsAndNextQuest() {
        save(7411, "Qsa Next", q -> q.objectives.add(objective(Quest.Type.MANUAL)));
        // The ITEM objective asks for 2 arrows, and the quest's rewards cover items, experience,
        // faction points and a command. Its next rule chains on to 7411.
        save(7410, "Qsa Arrows", q -> {
            Quest.Objective o = objective(Quest.Type.ITEM);
            o.item = new ItemStack(Items.ARROW, 2);
            q.objectives.add(o);
            q.rewards.items.add(new ItemStack(Items.BOW));
            q.rewards.xp = 30;
            q.rewards.faction = 1;
            q.rewards.points = 50;
            // {player} stands for the finishing player, so the command adds 7 points with faction
            // 2, as the assertion on aggressive below shows.
            q.rewards.command = "npcpao points {player} 2 add 7";
            q.rules.next = 7411;
        });
        // With 5 arrows already carried, the ITEM objective is met the moment the quest starts.
        Game.player.getInventory().clearContent();
        Game.player.getInventory().add(new ItemStack(Items.ARROW, 5));
        // Earlier tests may have changed the start values, so experience and faction points are
        // captured first and only the differences are checked.
        int xp = Game.player.totalExperience;
        int neutral = Factions.points(Game.player, Factions.of(Game.server).get(1));
        int aggressive = Factions.points(Game.player, Factions.of(Game.server).get(2));

        Game.run("/npcpao quest @s 7410 start");
        // The start finishes the quest at once. Only the 2 required arrows are taken, which leaves
        // 5 - 2 = 3.
        assertEquals(Quests.Status.DONE, Quests.status(Game.player, 7410));
        assertEquals(3, Quests.count(Game.player.getInventory(), new ItemStack(Items.ARROW)));
        assertEquals(1, Quests.count(Game.player.getInventory(), new ItemStack(Items.BOW)));
        assertEquals(xp + 30, Game.player.totalExperience);
        // The faction reward picks faction 1, and points = 50 is the amount added to it.
        assertEquals(neutral + 50, Factions.points(Game.player, Factions.of(Game.server).get(1)));
        assertEquals(aggressive + 7, Factions.points(Game.player, Factions.of(Game.server).get(2)));
        // Finishing 7410 starts 7411 through its next rule and makes it the tracked quest.
        assertEquals(Quests.Status.ACTIVE, Quests.status(Game.player, 7411));
        assertEquals(7411, Quests.data(Game.player).tracked);
        // The client's list of finished quests names the quest that the completion unlocked.
        assertTrue(ClientQuests.DONE.stream().anyMatch(d -> d.quest().id == 7410 && d.unlocked().equals("Qsa Next")));
        Game.player.getInventory().clearContent();
        for (int id : new int[] {7410, 7411}) Game.run("/npcpao quest @s " + id + " reset");
    }

    /** J48: abandon (refused where the quest forbids it; the quest package goes with it) and failing on death. */
    @Test
    void abandonAndDeath() {
        // abandon = false makes the server refuse an ABANDON request for this quest.
        save(7420, "Qsa Stay", q -> {
            q.objectives.add(objective(Quest.Type.MANUAL));
            q.rules.abandon = false;
        });
        // A DELIVER objective gives the player a package item tied to the quest when it starts.
        // packages() counts such stacks.
        save(7421, "Qsa Parcel", q -> {
            Quest.Objective o = objective(Quest.Type.DELIVER);
            o.npc = "QsaPostman";
            q.objectives.add(o);
        });
        Game.player.getInventory().clearContent();
        Game.run("/npcpao quest @s 7420 start");
        Game.run("/npcpao quest @s 7421 start");
        assertEquals(1, packages(7421));
        // Each ABANDON packet is handled on the tick after it is sent. 7420 refuses it and stays
        // ACTIVE, while 7421 drops back to NOT_STARTED and its package leaves the inventory.
        PacketDistributor.sendToServer(new QuestNet.Action(QuestNet.ABANDON, 7420));
        Game.mc.tick();
        PacketDistributor.sendToServer(new QuestNet.Action(QuestNet.ABANDON, 7421));
        Game.mc.tick();
        assertEquals(Quests.Status.ACTIVE, Quests.status(Game.player, 7420));
        assertEquals(Quests.Status.NOT_STARTED, Quests.status(Game.player, 7421));
        assertEquals(0, packages(7421));
        Game.run("/npcpao quest @s 7420 reset");

        save(7422, "Qsa Mortal", q -> {
            q.objectives.add(objective(Quest.Type.MANUAL));
            q.rules.fail.add(Quest.Fail.DEATH);
        });
        // A separate player takes the death, so the shared test player is not killed.
        ServerPlayer victim = Game.server.getPlayerList().join("QsaVictim", 0);
        try {
            Game.run("/npcpao quest QsaVictim 7422 start");
            assertEquals(Quests.Status.ACTIVE, Quests.status(victim, 7422));
            // With the DEATH fail rule, dying ends the quest, and its status returns to
            // NOT_STARTED rather than DONE.
            victim.kill();
            assertEquals(Quests.Status.NOT_STARTED, Quests.status(victim, 7422));
        } finally {
            // The extra player leaves in finally, so it is removed even when an assertion fails.
            Game.server.getPlayerList().leave(victim);
        }
    }

    /**
     * Counts inventory slots, not items, whose stack Quests.packageQuest links to the given quest
     * id. A stack of several packages counts as one.
     */
    private static int packages(int quest) {
        int n = 0;
        for (int s = 0; s < Game.player.getInventory().getContainerSize(); s++)
            if (Quests.packageQuest(Game.player.getInventory().getItem(s)) == quest) n++;
        return n;
    }

    /**
     * Builds an objective with only its type set. Callers fill in item, npc or other fields as
     * their case needs.
     */
    private static Quest.Objective objective(Quest.Type type) {
        Quest.Objective o = new Quest.Objective();
        o.type = type;
        return o;
    }

    /** Stores a quest the way the editor's Save does: a full-save payload of the quest manager. */
    private static void save(int id, String name, Consumer<Quest> setup) {
        // setup fills in objectives and rules before the quest is encoded with the server's
        // registries. Those registries are needed to write item stacks such as rewards.
        Quest q = Quest.create(id, name, "QsaFlow", 0, 0);
        setup.accept(q);
        CompoundTag tag = new CompoundTag();
        tag.put("quests", QuestNet.encode(List.of(q), Game.server.registryAccess()));
        PacketDistributor.sendToServer(new QuestNet.Data(tag));
        // One client tick lets the server handle the payload before the caller goes on to start
        // the quest.
        Game.mc.tick();
    }

    /** The player data panel's quest buttons, aimed at the player themself. */
    private static void admin(String action, int id) {
        // The panel's packet carries the action name, the target player's UUID and the quest id.
        CompoundTag tag = new CompoundTag();
        tag.putString("action", action);
        tag.putUUID("uuid", Game.player.getUUID());
        tag.putInt("id", id);
        PacketDistributor.sendToServer(new PlayerNet.Data(tag));
        // The client tick sends the packet, the server tick lets it be handled, and the last
        // client tick takes in what the server sent back.
        Game.mc.tick();
        Game.server.tick();
        Game.mc.tick();
    }
}
