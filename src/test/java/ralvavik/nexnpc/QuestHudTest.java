/*
 * Checks the client-side quest HUD and the quest marks shown over NPCs against real quest events.
 * hud() renders the mod's registered "quests" layer into a recording GuiGraphics and returns the
 * text it drew. soundsFrom() reads the sounds played since a remembered index, and reloadConfig()
 * reads the HUD config file back to prove that a change was written to disk. The mark tests change
 * the server's mark config through MarkNet packets, check ClientMarks after the quest tick has
 * synced it, and send the old config back at the end.
 */
package ralvavik.nexnpc;

import static ralvavik.nexnpc.Game.spawn;
import static ralvavik.nexnpc.Game.newQuest;
import static ralvavik.nexnpc.Game.objective;
import static ralvavik.nexnpc.Game.ticks;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.neoforged.fml.loading.StandInLoader;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import ralvavik.nexnpc.client.ClientMarks;
import ralvavik.nexnpc.client.ClientQuests;
import ralvavik.nexnpc.client.HudConfig;
import ralvavik.nexnpc.client.HudEditScreen;
import ralvavik.nexnpc.client.MarksScreen;
import ralvavik.nexnpc.client.NexNPCClient;
import ralvavik.nexnpc.client.QuestHud;
import ralvavik.nexnpc.client.QuestLogScreen;
import ralvavik.nexnpc.dialog.Conversation;
import ralvavik.nexnpc.dialog.Dialogs;
import ralvavik.nexnpc.entity.NexNpc;
import ralvavik.nexnpc.network.MarkNet;
import ralvavik.nexnpc.network.Network;
import ralvavik.nexnpc.network.QuestNet;
import ralvavik.nexnpc.quest.Marks;
import ralvavik.nexnpc.quest.Quest;
import ralvavik.nexnpc.quest.Quest.Type;
import ralvavik.nexnpc.quest.Quests;

/** J50 the quest HUD and its settings, J51 quest marks over NPCs. */
class QuestHudTest {
    @BeforeAll
    static void boot() {
        Game.boot();
    }

    /** Draws the mod's HUD layer as the game does each frame; returns the text it drew. */
    private static List<String> hud() {
        // GuiGraphics here records the strings it is asked to draw, and drawn() returns them in
        // order, so tests can search the HUD output as text.
        GuiGraphics g = new GuiGraphics(Game.mc);
        // The layer is looked up by its registered id and rendered with the client's current frame
        // timer, as on a normal frame.
        RegisterGuiLayersEvent.layers().get(NexNPC.id("quests")).render(g, Game.mc.getTimer());
        return g.drawn();
    }

    private static List<String> soundsFrom(int from) {
        // The played-sound list only grows, so callers store its size first and get back just the
        // sounds from the step being tested.
        List<SoundInstance> all = Game.mc.getSoundManager().played();
        return all.subList(from, all.size()).stream().map(s -> s.getLocation().toString()).toList();
    }

    /** Loads nexnpc-hud.toml again as the loader does at start: the HUD settings become what the mod saved. */
    private static void reloadConfig() {
        // Checking that the file exists first makes a missing save fail here, instead of quietly
        // loading stale values.
        Path file = StandInLoader.configDir().resolve("nexnpc-hud.toml");
        assertTrue(Files.isRegularFile(file));
        // Loading the file overwrites the values held in memory, so a setting that was never
        // written to disk would come back as its old value.
        HudConfig.SPEC.load(file);
    }

    private static void kill(ServerPlayer p) {
        // A zombie spawned 2 blocks away takes 1000 damage from the player's attack, so it dies as
        // the player's kill and counts for KILL objectives.
        EntityType.ZOMBIE.spawn(p.serverLevel(), p.blockPosition().offset(2, 0, 0), MobSpawnType.EVENT)
                .hurt(p.damageSources().playerAttack(p), 1000);
        // The server tick handles the kill, and the client tick takes in the toast and sound it
        // sent.
        Game.server.tick();
        Game.mc.tick();
    }

    @Test
    void noticesShowTitlesToastsAndPlaySounds() {
        ServerPlayer p = Game.player;
        QuestHud.reset();   // as on logging out: titles queued by other tests are dropped
        int sounds = Game.mc.getSoundManager().played().size();
        // newQuest starts the quest for the test player, which queues the "Quest started" title
        // with the quest's name and description.
        Quest q = newQuest("QhNotice", x -> {
            x.description = "Hunt them down";
            x.objectives.add(objective(Type.KILL, "minecraft:zombie", "", 2));
        });
        List<String> shown = hud();
        assertTrue(shown.contains("Quest started"), shown.toString());
        assertTrue(shown.contains(q.name) && shown.contains("Hunt them down"), shown.toString());
        // The first of the 2 required kills shows a progress toast ending in " 1/2".
        kill(p);
        shown = hud();
        assertTrue(shown.stream().anyMatch(s -> s.endsWith(" 1/2")), shown.toString());   // the progress toast
        assertEquals("nexnpc:quest_start", soundsFrom(sounds).get(0));
        assertTrue(soundsFrom(sounds).contains("nexnpc:quest_progress"));
        // The snapshot is taken again, so the checks below only see sounds made after notices are
        // switched off.
        sounds = Game.mc.getSoundManager().played().size();

        // Notices switched off in the HUD settings: the completion shows and plays nothing.
        Game.mc.setScreen(new HudEditScreen(null));
        // The button shows the current state, so clicking "Notices: ON" turns notices off. The
        // second kill then completes the quest silently.
        Game.click("Notices: ON");
        QuestHud.reset();
        kill(p);
        assertTrue(Quests.data(p).done.containsKey(q.id));
        assertFalse(hud().contains("Quest complete"));
        assertEquals(List.of(), soundsFrom(sounds));
        // Clicking again sets notices back on, and HudConfig.NOTICES confirms the setting was
        // restored.
        Game.click("Notices: OFF");
        assertTrue(HudConfig.NOTICES.get());
        Game.mc.setScreen(null);

        // A one-unit time limit on a MANUAL quest runs out within the 40 ticks below, so the quest
        // fails on time.
        newQuest("QhLate", x -> {   // fails on its time limit
            x.rules.timeLimit = 1;
            x.objectives.add(objective(Type.MANUAL, "", "", 1));
        });
        QuestHud.reset();
        ticks(40);
        shown = hud();
        assertTrue(shown.contains("Quest failed") && shown.contains("Time is up."), shown.toString());
        // The fail sound is the last one played since the snapshot.
        assertEquals("nexnpc:quest_fail", soundsFrom(sounds).get(soundsFrom(sounds).size() - 1));
    }

    @Test
    void keysToggleCompassAndTrackerThatFollowTheTrackedQuest() {
        ServerPlayer p = Game.player;
        // The current toggles are kept so the end of the test can restore and save them.
        boolean compass = HudConfig.COMPASS.get();
        boolean tracker = HudConfig.TRACKER.get();
        Quest.Objective go = objective(Type.LOCATION, "", "", 1);
        BlockPos at = p.blockPosition();
        // The player stands at the centre of the block, and the target lies 30 blocks east and 40
        // south of it. That is a horizontal distance of 50, which the compass shows as "50m".
        p.teleportTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        go.pos = Optional.of(at.offset(30, 1, 40));
        Quest q = newQuest("QhTrack", x -> x.objectives.add(go));
        // The TRACK packet is sent only when another quest is tracked, so the new quest becomes
        // the compass target either way.
        if (Quests.data(p).tracked != q.id) PacketDistributor.sendToServer(new QuestNet.Action(QuestNet.TRACK, q.id));
        Game.mc.tick();
        ticks(40);   // the quest tick sends the compass target
        assertEquals(q.id, ClientQuests.tracked);
        assertEquals(go.pos, ClientQuests.targetPos.map(t -> t.pos()));

        // Each key is pressed only if its element is off, which leaves both the compass and the
        // tracker shown before the checks.
        if (!compass) NexNPCClient.COMPASS_KEY.click();
        if (!tracker) NexNPCClient.TRACKER_KEY.click();
        Game.mc.tick();
        List<String> shown = hud();
        assertTrue(shown.contains("50m"), shown.toString());   // compass distance to the target
        assertTrue(shown.contains(q.name), shown.toString());   // tracker head
        assertTrue(shown.stream().anyMatch(s -> s.startsWith("Go to ")), shown.toString());

        int chat = Game.mc.chatLog().size();
        // One press of each key now turns both off. Each press reports its new state in chat and
        // saves the config, which the reload shows.
        NexNPCClient.COMPASS_KEY.click();
        NexNPCClient.TRACKER_KEY.click();
        Game.mc.tick();
        reloadConfig();
        assertFalse(HudConfig.COMPASS.get() || HudConfig.TRACKER.get());
        assertEquals(List.of("Compass: OFF", "Tracker: OFF"), Game.mc.chatLog().subList(chat, chat + 2)
                .stream().map(c -> c.getString()).toList());
        shown = hud();
        assertFalse(shown.contains("50m") || shown.stream().anyMatch(s -> s.startsWith("Go to ")), shown.toString());

        // Restoring the values in memory is not enough on its own, so SPEC.save() writes them back
        // to the file the other tests reload.
        HudConfig.COMPASS.set(compass);
        HudConfig.TRACKER.set(tracker);
        HudConfig.SPEC.save();
        // The test player is named Dev, and the command clears the tracked quest from its data.
        Game.run("/npcpao quest Dev " + q.id + " reset");
    }

    @Test
    void hudEditScreenSavesScaleTogglesAndDraggedPosition() {
        // The log key opens the quest log on the next client tick.
        NexNPCClient.LOG_KEY.click();
        Game.mc.tick();
        assertInstanceOf(QuestLogScreen.class, Game.mc.screen);
        boolean tracker = HudConfig.TRACKER.get();
        // The log's tracker button changes the saved setting straight away, as the reload shows,
        // and the second click puts it back.
        Game.click("Tracker");   // the log's tracker toggle
        reloadConfig();
        assertEquals(!tracker, HudConfig.TRACKER.get());
        Game.click("Tracker");
        Game.click("Quest HUD");
        assertInstanceOf(HudEditScreen.class, Game.mc.screen);
        var screen = Game.mc.screen;

        // One click on the size button raises the compass scale from 100% to 1.25.
        Game.click("Compass size: 100%");
        reloadConfig();
        assertEquals(1.25, HudConfig.COMPASS_SCALE.get());
        // A press at (2, 2) hits no HUD element, so the drag after it moves nothing and COMPASS_X
        // keeps -1. Reset positions also restores that value.
        screen.mouseClicked(2, 2, 0);   // on no element: nothing is grabbed
        Game.mc.tick();
        Game.mc.dragMouse(100, 100, 0, 98, 98);
        screen.mouseReleased(100, 100, 0);
        assertEquals(-1.0, HudConfig.COMPASS_X.get());
        // compassPos gives the compass's top-left corner for this screen size. Grabbing it at (+4,
        // +6) and dragging by (+50, -80) moves that corner by the same amount.
        int[] at = QuestHud.compassPos(screen.width, screen.height);
        screen.mouseClicked(at[0] + 4, at[1] + 6, 0);
        Game.mc.tick();
        Game.mc.dragMouse(at[0] + 4 + 50, at[1] + 6 - 80, 0, 50, -80);
        screen.mouseReleased(at[0] + 4 + 50, at[1] + 6 - 80, 0);
        reloadConfig();
        // The X position is stored as a fraction of the screen width. For example, a compass left
        // edge of 100 on a 400-wide screen ends at (100 + 50) / 400 = 0.375.
        assertEquals((at[0] + 50) / (double) screen.width, HudConfig.COMPASS_X.get(), 1e-9);

        // The tracker's box is only known after a frame has been drawn, so the screen is rendered
        // before it is asked for.
        Game.mc.renderScreen();   // the screen takes the tracker's box from what it draws
        // The box is read as x, y, width and height. The grab point lies 5 inside its top-right
        // corner, and the drag moves it by (-200, +20).
        int[] box = QuestHud.tracker(new GuiGraphics(Game.mc), true);
        screen.mouseClicked(box[0] + box[2] - 5, box[1] + 5, 0);
        Game.mc.tick();
        Game.mc.dragMouse(box[0] + box[2] - 205, box[1] + 25, 0, -200, 20);
        screen.mouseReleased(box[0] + box[2] - 205, box[1] + 25, 0);
        // Both tracker coordinates are stored as fractions of the screen size, taken from the
        // box's new top-left corner.
        assertEquals((box[0] - 200) / (double) screen.width, HudConfig.TRACKER_X.get(), 1e-9);
        assertEquals((box[1] + 20) / (double) screen.height, HudConfig.TRACKER_Y.get(), 1e-9);

        // Reset positions sets both X positions back to -1 and the compass scale back to 1.0 in
        // one click.
        Game.click("Reset positions");
        assertEquals(-1.0, HudConfig.COMPASS_X.get());
        assertEquals(-1.0, HudConfig.TRACKER_X.get());
        assertEquals(1.0, HudConfig.COMPASS_SCALE.get());
        // Done leaves the HUD editor and goes back to the quest log it was opened from.
        Game.click("Done");
        assertInstanceOf(QuestLogScreen.class, Game.mc.screen);
        Game.mc.setScreen(null);
    }

    @Test
    void marksFollowTheQuestStateOfEachNpc() {
        ServerPlayer p = Game.player;
        // The current server config is kept and sent back at the end, so later tests see the marks
        // as they were.
        CompoundTag old = Marks.of(Game.server).config();
        NexNpc giver = spawn("QhGiver");
        NexNpc scout = spawn("QhScout");
        // The TALK objective targets QhScout, and the finished quest must be handed in at QhGiver.
        // That gives the two NPCs different marks at each stage.
        Quest q = newQuest("QhMarked", x -> {
            x.rules.completion = Quest.Completion.NPC;
            x.rules.turnIn = "QhGiver";
            x.objectives.add(objective(Type.TALK, "", "QhScout", 1));
        });

        // Without the quests permission the saved config is dropped.
        p.setPermissionLevel(0);
        CompoundTag denied = new CompoundTag();
        denied.putFloat("scale", 2f);
        PacketDistributor.sendToServer(new MarkNet.Config(denied, false));
        Game.mc.tick();
        p.setPermissionLevel(4);
        assertFalse(Marks.of(Game.server).config().contains("scale"));

        // The true flag asks the server to open the marks screen. No config is changed by this
        // empty tag.
        PacketDistributor.sendToServer(new MarkNet.Config(new CompoundTag(), true));   // Global menu: Marks
        Game.mc.tick();
        assertInstanceOf(MarksScreen.class, Game.mc.screen);
        Game.click("None");   // Ready -> Exclamation mark
        Game.click("None");   // Objective -> Exclamation mark
        Game.click("Exclamation mark");   // Ready -> Question mark
        Game.click("Save");
        // After Save, the first group's ready state holds type "question". In getList, 10 is the
        // NBT compound tag type.
        assertEquals("question", ClientMarks.config.getList("groups", 10).getCompound(0)
                .getCompound("ready").getString("type"));

        // 40 ticks let the quest tick send fresh marks. The scout carries the objective mark, and
        // the giver has none while the quest is active.
        ticks(40);
        assertEquals(Marks.Type.EXCLAMATION, ClientMarks.type(ClientMarks.get(scout.getId())));
        assertEquals(-1, ClientMarks.get(giver.getId()));   // active quest: no mark configured
        // Talking to the scout completes the only objective, so the ready mark moves to the
        // turn-in NPC and the scout's mark is cleared.
        p.interactOn(scout, InteractionHand.MAIN_HAND);
        Game.mc.tick();
        ticks(40);
        assertEquals(Marks.Type.QUESTION, ClientMarks.type(ClientMarks.get(giver.getId())));
        assertEquals(-1, ClientMarks.get(scout.getId()));
        // The hand-in at the giver completes the quest, and a completed quest with no completed
        // mark configured leaves the giver without one.
        p.interactOn(giver, InteractionHand.MAIN_HAND);
        Game.mc.tick();
        ticks(40);
        assertTrue(Quests.data(p).done.containsKey(q.id));
        assertEquals(-1, ClientMarks.get(giver.getId()));

        PacketDistributor.sendToServer(new MarkNet.Config(old, false));
        Game.mc.tick();
        giver.discard();
        scout.discard();
    }
    /**
     * Fills the first text box of the name prompt and confirms it with Done.
     */
    private static void name(String text) {
        Game.mc.screen.children().stream().filter(c -> c instanceof EditBox).map(c -> (EditBox) c)
                .findFirst().orElseThrow().setValue(text);
        Game.click("Done");
    }

    @Test
    void markGroupMadeInMarksScreenDecidesTheMarkOfItsQuests() {
        CompoundTag old = Marks.of(Game.server).config();
        NexNpc watcher = spawn("QhWatcher");
        PacketDistributor.sendToServer(new MarkNet.Config(new CompoundTag(), true));
        Game.mc.tick();
        Game.click("+");
        // A name of only spaces adds nothing, and the marks screen stays open with a single group
        // button.
        name("  ");   // a blank name adds no group
        assertInstanceOf(MarksScreen.class, Game.mc.screen);
        assertEquals(1, Game.mc.screen.children().stream().filter(c -> c instanceof AbstractWidget w
                && w.getMessage().getString().startsWith("Group: ")).count());
        // With one group, cycling comes back to the same group, so the screen does not change.
        Game.click("Group: General");   // one group: the cycle stays on it
        Game.click("+");
        // The name is stored trimmed, which is why the lookup below matches "QhWatch" without
        // spaces.
        name(" QhWatch ");
        Game.click("None");   // Ready
        Game.click("None");   // Objective -> Exclamation mark
        Game.click("Exclamation mark");   // Ready -> Question mark
        Game.click("Exclamation mark");   // Objective -> Question mark
        Game.click("Save");
        int group = ClientMarks.groups().entrySet().stream().filter(e -> e.getValue().equals("QhWatch"))
                .findFirst().orElseThrow().getKey();
        // The new group gets an id above 0, and the quest then selects it through markGroup.
        assertTrue(group > 0);

        Quest q = newQuest("QhGrouped", x -> {
            x.rules.markGroup = group;
            x.objectives.add(objective(Type.TALK, "", "QhWatcher", 1));
        });
        ticks(40);
        int mark = ClientMarks.get(watcher.getId());
        // A mark value joins the group id and the state, as group * 16 + state ordinal. For group
        // 2 and state ordinal 1, that is 2 * 16 + 1 = 33.
        assertEquals(group * 16 + Marks.State.OBJECTIVE.ordinal(), mark);
        assertEquals(Marks.Type.QUESTION, ClientMarks.type(mark));

        // The config is sent back and the quest reset, so the new group and its quest do not carry
        // over to later tests.
        PacketDistributor.sendToServer(new MarkNet.Config(old, false));
        Game.run("/npcpao quest Dev " + q.id + " reset");
        watcher.discard();
    }
    @Test
    void markOfAQuestGiverFromItsDialogGoesFromAvailableToCompleted() {
        ServerPlayer p = Game.player;
        CompoundTag old = Marks.of(Game.server).config();
        // This config has one group with marks only for the available and completed states. Every
        // other state shows no mark.
        CompoundTag group = new CompoundTag();   // what MarksScreen's Save sends
        group.putString("name", "General");
        for (String state : new String[] {"available", "completed"}) {
            CompoundTag type = new CompoundTag();
            type.putString("type", state.equals("available") ? "exclamation" : "star");
            group.put(state, type);
        }
        ListTag groups = new ListTag();
        groups.add(group);
        CompoundTag config = new CompoundTag();
        config.put("groups", groups);
        PacketDistributor.sendToServer(new MarkNet.Config(config, false));
        Game.mc.tick();

        Quest q = newQuest("QhOffered", x -> x.objectives.add(objective(Type.MANUAL, "", "", 1)));
        // Resetting right after newQuest leaves the quest defined but not taken. That makes it
        // available from the NPC whose dialog can start it.
        Game.run("/npcpao quest Dev " + q.id + " reset");   // made, not yet taken
        NexNpc offer = spawn("QhOffer");
        // One above the highest stored id gives a conversation id that no existing dialog uses.
        int id = Dialogs.of(Game.server).list().stream().mapToInt(c -> c.id).max().orElse(0) + 1;
        Conversation c = Conversation.create(id, "QhOfferTalk", "General");
        Conversation.Option take = new Conversation.Option();
        Conversation.Rule<Conversation.ActionType> start = new Conversation.Rule<>(Conversation.ActionType.QUEST_START);
        start.ref = q.id;
        take.actions.add(start);
        c.nodes.get(0).options.add(take);
        Dialogs.of(Game.server).put(c);
        // Once the dialog is on the NPC, its QUEST_START option marks the NPC as a giver of the
        // available quest.
        offer.apply(offer.settings().withDialogs(List.of(id)));

        ticks(40);
        assertEquals(Marks.Type.EXCLAMATION, ClientMarks.type(ClientMarks.get(offer.getId())));
        p.interactOn(offer, InteractionHand.MAIN_HAND);
        Game.mc.tick();
        // DialogChoose(0) picks the dialog's only option, which starts the quest.
        PacketDistributor.sendToServer(new Network.DialogChoose(0));   // the player picks the option
        Game.mc.tick();
        Game.mc.setScreen(null);
        assertTrue(Quests.data(p).active.containsKey(q.id));
        ticks(40);
        // While the quest is active, the NPC has no mark, because this config sets none for that
        // state.
        assertEquals(-1, ClientMarks.get(offer.getId()));   // active: no mark configured
        Game.run("/npcpao quest Dev " + q.id + " complete");
        ticks(40);
        // Completing the quest by command switches the NPC's mark to the star configured for
        // completed.
        assertEquals(Marks.Type.STAR, ClientMarks.type(ClientMarks.get(offer.getId())));

        PacketDistributor.sendToServer(new MarkNet.Config(old, false));
        Game.mc.tick();
        offer.discard();
    }
}
