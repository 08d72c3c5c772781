package ralvavik.nexnpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import ralvavik.nexnpc.client.DialogCanvasScreen;
import ralvavik.nexnpc.client.DialogManagerScreen;
import ralvavik.nexnpc.client.DialogPropsScreen;
import ralvavik.nexnpc.client.DialogRuleScreen;
import ralvavik.nexnpc.client.DialogScreen;
import ralvavik.nexnpc.client.DialogTheme;
import ralvavik.nexnpc.dialog.Conversation;
import ralvavik.nexnpc.dialog.Dialogs;
import ralvavik.nexnpc.entity.NexNpc;
import ralvavik.nexnpc.faction.Factions;
import ralvavik.nexnpc.network.Network;
import ralvavik.nexnpc.quest.Quest;

/** J33-J37: talking to NPCs, conditions and actions, the dialog manager and editor, themes and skins. */
class DialogTest {
    @BeforeAll
    static void boot() {
        Game.boot();
    }

    @AfterEach
    void closeScreen() {
        Game.mc.setScreen(null);
        Game.run("/nexnpc_reply -1");
        Game.player.setData(Factions.POINTS, new CompoundTag());
        deleteNpcs();
    }

    /** J33: right-click opens the picker, a topic, its next page, and Close ends the talk. */
    @Test
    void talkPickerOptionsAndClose() {
        NexNpc npc = npc("Talker");
        Conversation a = conv("Greeting", "Hello {player}", "Next", "Bye");
        Conversation.Node two = new Conversation.Node(1, 200, 0);
        two.text = "Page two";
        two.sound = "minecraft:entity.villager.yes";
        a.nodes.add(two);
        a.nodes.get(0).options.get(0).target = 1;
        save(a, npc);
        save(conv("Rumours", "Heard anything?"), npc);

        talk(npc);
        assertTrue(shown().containsAll(List.of("Choose a topic", "Greeting", "Rumours")), shown().toString());
        choose("Greeting");
        assertTrue(shown().containsAll(List.of("Hello Dev", "Next", "Bye")), shown().toString());
        choose("Next");
        assertTrue(shown().contains("Page two"), shown().toString());
        var sounds = Game.mc.getSoundManager().played();
        assertEquals("minecraft:entity.villager.yes", sounds.get(sounds.size() - 1).getLocation().toString());
        Game.click("Close");
        assertNull(Game.mc.screen);
        // The session is gone, so a stray reply opens nothing.
        Game.run("/nexnpc_reply 0");
        assertNull(Game.mc.screen);
    }

    /** J33: novel, cinematic and chat styles; a chat answer goes back through /nexnpc_reply. */
    @Test
    void talkStyles() {
        NexNpc npc = npc("Stylist");
        Conversation c = conv("Styles", "A rather long line that types out slowly", "Sure");
        c.nodes.get(0).options.get(0).actions.add(rule(Conversation.ActionType.GIVE_ITEM, 0, 0, new ItemStack(Items.ARROW, 2), ""));
        c.style = Conversation.Style.NOVEL;
        save(c, npc);
        Game.player.interactOn(npc, InteractionHand.MAIN_HAND);
        Game.mc.tick();
        // Novel style hides the options while the line types out, then shows them.
        assertFalse(widget("Sure").visible);
        for (int i = 0; i < 30; i++) Game.mc.tick();
        assertTrue(widget("Sure").visible);

        c.style = Conversation.Style.CINEMATIC;
        save(c, npc);
        talk(npc);
        assertInstanceOf(DialogScreen.class, Game.mc.screen);
        assertTrue(shown().containsAll(List.of("Stylist", "Sure")), shown().toString());

        c.style = Conversation.Style.CHAT;
        save(c, npc);
        Game.mc.setScreen(null);
        List<String> chat = chatOf(npc);
        assertNull(Game.mc.screen);
        assertEquals(List.of("[Stylist] A rather long line that types out slowly", "  [Sure]", "  [Close]"), chat);
        int arrows = count(Items.ARROW);
        Game.run("/nexnpc_reply 0");
        assertEquals(arrows + 2, count(Items.ARROW));
        take(Items.ARROW, 2);

        // Novel style with no options: a click on the backdrop ends the typing and shows the hidden Close.
        c.style = Conversation.Style.NOVEL;
        c.nodes.get(0).options.clear();
        save(c, npc);
        Game.player.interactOn(npc, InteractionHand.MAIN_HAND);
        Game.mc.tick();
        assertFalse(widget("Close").visible);
        Game.mc.screen.mouseClicked(1, 1, 0);
        assertTrue(widget("Close").visible);
    }

    /** J34: each condition type shows or hides its option for the player's state. */
    @Test
    void conditionsShowOrHideOptions() {
        NexNpc npc = npc("Judge");
        Conversation read = conv("Read before", "x");
        save(read, null);
        Game.run("/npcpao points Dev 1 set 700");
        Game.player.addTag("dialogtest_tag");
        Game.player.getInventory().add(new ItemStack(Items.STONE, 3));
        npc.trainer.beaten.put(Game.player.getUUID(), 1L);
        long day = Game.player.serverLevel().getDayTime();
        Game.player.serverLevel().setDayTime(1000);
        // A quest in each state: active (a manual step left), ready (its stone is held; turned in at an NPC), done.
        Quest active = Game.newQuest("DtActive", x -> x.objectives.add(Game.objective(Quest.Type.MANUAL, "", "", 1)));
        Quest.Objective held = Game.objective(Quest.Type.ITEM, "", "", 1);
        held.item = new ItemStack(Items.STONE, 1);
        Quest ready = Game.newQuest("DtReady", x -> {
            x.rules.completion = Quest.Completion.NPC;
            x.objectives.add(held);
        });
        Quest done = Game.newQuest("DtDone", x -> { });
        Conversation c = conv("Conditions", "Pick");
        Object[][] cases = {
                {Conversation.ConditionType.HAS_ITEM, 0, 0, new ItemStack(Items.STONE, 3), "", true},
                {Conversation.ConditionType.HAS_ITEM, 0, 0, new ItemStack(Items.STONE, 64), "", false},
                {Conversation.ConditionType.FACTION_AT_LEAST, 1, 700, ItemStack.EMPTY, "", true},
                {Conversation.ConditionType.FACTION_BELOW, 1, 700, ItemStack.EMPTY, "", false},
                {Conversation.ConditionType.DIALOG_READ, read.id, 0, ItemStack.EMPTY, "", false},
                {Conversation.ConditionType.DIALOG_NOT_READ, read.id, 0, ItemStack.EMPTY, "", true},
                {Conversation.ConditionType.IS_DAY, 0, 0, ItemStack.EMPTY, "", true},
                {Conversation.ConditionType.IS_NIGHT, 0, 0, ItemStack.EMPTY, "", false},
                {Conversation.ConditionType.QUEST_CAN_START, 9999, 0, ItemStack.EMPTY, "", false},
                {Conversation.ConditionType.QUEST_ACTIVE, active.id, 0, ItemStack.EMPTY, "", true},
                {Conversation.ConditionType.QUEST_ACTIVE, ready.id, 0, ItemStack.EMPTY, "", false},
                {Conversation.ConditionType.QUEST_READY, ready.id, 0, ItemStack.EMPTY, "", true},
                {Conversation.ConditionType.QUEST_READY, active.id, 0, ItemStack.EMPTY, "", false},
                {Conversation.ConditionType.QUEST_DONE, done.id, 0, ItemStack.EMPTY, "", true},
                {Conversation.ConditionType.QUEST_DONE, active.id, 0, ItemStack.EMPTY, "", false},
                {Conversation.ConditionType.QUEST_NOT_STARTED, 9999, 0, ItemStack.EMPTY, "", true},
                {Conversation.ConditionType.ADVANCEMENT_DONE, 0, 0, ItemStack.EMPTY, "minecraft:story/mine_stone", false},
                {Conversation.ConditionType.ADVANCEMENT_NOT_DONE, 0, 0, ItemStack.EMPTY, "minecraft:story/mine_stone", true},
                {Conversation.ConditionType.HAS_TAG, 0, 0, ItemStack.EMPTY, " dialogtest_tag ", true},
                {Conversation.ConditionType.NOT_TAG, 0, 0, ItemStack.EMPTY, "dialogtest_tag", false},
                {Conversation.ConditionType.TRAINER_BEATEN, 0, 0, ItemStack.EMPTY, "", true},
                {Conversation.ConditionType.TRAINER_NOT_BEATEN, 0, 0, ItemStack.EMPTY, "", false}};
        for (int i = 0; i < cases.length; i++) {
            Object[] k = cases[i];
            Conversation.Option o = new Conversation.Option();
            o.text = "opt" + i;
            o.conditions.add(rule((Conversation.ConditionType) k[0], (int) k[1], (int) k[2], (ItemStack) k[3], (String) k[4]));
            c.nodes.get(0).options.add(o);
        }
        // Chat style lists every option shown, however many.
        c.style = Conversation.Style.CHAT;
        save(c, npc);
        List<String> seen = chatOf(npc);
        for (int i = 0; i < cases.length; i++)
            assertEquals(cases[i][5], seen.contains("  [opt" + i + "]"), cases[i][0] + " " + seen);

        // Night flips the day checks; reading the dialog flips the read checks; the granted advancement
        // flips the advancement checks.
        Game.player.serverLevel().setDayTime(14000);
        Game.player.setData(Factions.READ_DIALOGS, List.of(read.id));
        Game.run("/advancement grant Dev only minecraft:story/mine_stone");
        seen = chatOf(npc);
        Game.player.serverLevel().setDayTime(day);
        assertTrue(seen.containsAll(List.of("  [opt4]", "  [opt7]", "  [opt16]")) && !seen.contains("  [opt5]")
                && !seen.contains("  [opt6]") && !seen.contains("  [opt17]"), seen.toString());
        for (Quest q : List.of(active, ready, done)) Game.run("/npcpao quest Dev " + q.id + " reset");

        // A condition card at the start is walked on the server: the first passing branch wins.
        NexNpc gate = npc("Gatekeeper");
        Conversation g = conv("Gate", "", "if", "else");
        g.nodes.get(0).kind = Conversation.Kind.CONDITION;
        g.nodes.get(0).options.get(0).conditions.add(rule(Conversation.ConditionType.HAS_TAG, 0, 0, ItemStack.EMPTY, "dialogtest_tag"));
        for (int i = 0; i < 2; i++) {
            Conversation.Node page = new Conversation.Node(i + 1, 0, 0);
            page.text = i == 0 ? "Welcome, member" : "Members only";
            g.nodes.add(page);
            g.nodes.get(0).options.get(i).target = i + 1;
        }
        save(g, gate);
        talk(gate);
        assertTrue(shown().contains("Welcome, member"), shown().toString());
        Game.player.removeTag("dialogtest_tag");
        talk(gate);
        assertTrue(shown().contains("Members only"), shown().toString());
        take(Items.STONE, 3);
    }

    /** J34: choosing an option runs its actions: items, points, command, read marks, quests, shop. */
    @Test
    void actionsRunOnChoice() {
        NexNpc npc = npc("Doer");
        Conversation other = conv("Other talk", "x");
        save(other, null);
        Game.run("/npcpao points Dev 0 set 1500");
        Game.player.getInventory().add(new ItemStack(Items.ARROW, 5));
        Conversation c = conv("Actions", "Deal?", "Deal", "Too dear", "Shop");
        Conversation.Option deal = c.nodes.get(0).options.get(0);
        deal.actions.add(rule(Conversation.ActionType.TAKE_ITEM, 0, 0, new ItemStack(Items.ARROW, 5), ""));
        deal.actions.add(rule(Conversation.ActionType.GIVE_ITEM, 0, 0, new ItemStack(Items.SHIELD, 1), ""));
        deal.actions.add(rule(Conversation.ActionType.FACTION_ADD, 0, -200, ItemStack.EMPTY, ""));
        deal.actions.add(rule(Conversation.ActionType.COMMAND, 0, 0, ItemStack.EMPTY, "/npcpao points {player} 2 set 42"));
        deal.actions.add(rule(Conversation.ActionType.DIALOG_MARK_READ, other.id, 0, ItemStack.EMPTY, ""));
        c.nodes.get(0).options.get(1).actions.add(rule(Conversation.ActionType.TAKE_ITEM, 0, 0, new ItemStack(Items.ARROW, 99), ""));
        c.nodes.get(0).options.get(2).actions.add(rule(Conversation.ActionType.OPEN_SHOP, 0, 0, ItemStack.EMPTY, ""));
        save(c, npc);

        talk(npc);
        // An option whose TAKE_ITEM the player can't pay is hidden.
        assertFalse(shown().contains("Too dear"), shown().toString());
        int arrows = count(Items.ARROW), shields = count(Items.SHIELD);
        Game.click("Deal");
        assertEquals(arrows - 5, count(Items.ARROW));
        assertEquals(shields + 1, count(Items.SHIELD));
        take(Items.SHIELD, 1);
        assertTrue(Game.run("/npcpao points Dev 0 get").get(0).endsWith("1300 points"));
        assertTrue(Game.run("/npcpao points Dev 2 get").get(0).endsWith("42 points"));
        assertNull(Game.mc.screen);
        Game.rejoin();   // read marks are kept in the player's saved data
        assertTrue(Game.player.getData(Factions.READ_DIALOGS).containsAll(List.of(other.id, c.id)));

        // Unread takes the mark off again, and OPEN_SHOP swaps the dialog for the shop on the next tick.
        c.nodes.get(0).options.get(2).actions.add(0, rule(Conversation.ActionType.DIALOG_UNREAD, other.id, 0, ItemStack.EMPTY, ""));
        c.nodes.get(0).options.get(2).target = 0;
        save(c, npc);
        talk(npc);
        Game.click("Shop");
        assertInstanceOf(DialogScreen.class, Game.mc.screen);
        Game.ticks(3);
        assertInstanceOf(ralvavik.nexnpc.client.ShopScreen.class, Game.mc.screen);
        assertFalse(Game.player.getData(Factions.READ_DIALOGS).contains(other.id));
    }

    /** J34: QUEST_START starts a quest (this one has no steps, so it is done at once); the quest conditions follow. */
    @Test
    void questActionAndConditions() {
        CompoundTag create = new CompoundTag();
        create.putString("create", "DialogTestQuest");
        PacketDistributor.sendToServer(new ralvavik.nexnpc.network.QuestNet.Data(create));
        Game.mc.tick();
        int quest = ralvavik.nexnpc.quest.Quests.of(Game.server).list().stream()
                .filter(q -> q.name.startsWith("DialogTestQuest")).findFirst().orElseThrow().id;
        NexNpc npc = npc("Questgiver");
        Conversation c = conv("Quests", "Work?", "Take", "Thanks");
        c.style = Conversation.Style.CHAT;
        List<Conversation.Option> o = c.nodes.get(0).options;
        o.get(0).conditions.add(rule(Conversation.ConditionType.QUEST_CAN_START, quest, 0, ItemStack.EMPTY, ""));
        o.get(0).actions.add(rule(Conversation.ActionType.QUEST_START, quest, 0, ItemStack.EMPTY, ""));
        o.get(1).conditions.add(rule(Conversation.ConditionType.QUEST_DONE, quest, 0, ItemStack.EMPTY, ""));
        save(c, npc);

        List<String> before = chatOf(npc);
        assertTrue(before.contains("  [Take]") && !before.contains("  [Thanks]"), before.toString());
        Game.run("/nexnpc_reply 0");
        assertEquals(ralvavik.nexnpc.quest.Quests.Status.DONE, ralvavik.nexnpc.quest.Quests.status(Game.player, quest));
        List<String> after = chatOf(npc);
        assertTrue(!after.contains("  [Take]") && after.contains("  [Thanks]"), after.toString());
    }

    /** J33: the picker re-checks a topic's requirements against its own NPC, not the last one opened. */
    @Test
    void pickerChecksTrainerOfItsOwnNpc() {
        NexNpc champ = npc("Champ");
        NexNpc rookie = npc("Rookie");
        champ.trainer.beaten.put(Game.player.getUUID(), 1L);
        Conversation won = conv("After the win", "Well fought");
        won.requires.add(rule(Conversation.ConditionType.TRAINER_BEATEN, 0, 0, ItemStack.EMPTY, ""));
        save(won, champ);
        save(conv("Small talk", "Nice day"), champ);
        Conversation locked = conv("Rookie talk", "Hi");
        locked.requires.add(rule(Conversation.ConditionType.TRAINER_BEATEN, 0, 0, ItemStack.EMPTY, ""));
        save(locked, rookie);

        talk(champ);
        assertTrue(shown().contains("After the win"), shown().toString());
        // Rookie has nothing to say to this player (the debug feed says why), yet it was the last NPC asked.
        Game.run("/npcpao debug");
        List<String> feed = chatOf(rookie);
        Game.run("/npcpao debug");
        assertTrue(feed.stream().anyMatch(l -> l.endsWith("Dialog Rookie talk hidden: Trainer beaten")), feed.toString());
        choose("After the win");
        assertTrue(shown().contains("Well fought"), String.valueOf(shown()));
    }

    /** J35: the manager lists, searches, sorts by category, creates, renames, deletes and assigns. */
    @Test
    void managerCategoriesSearchNewRenameDelete() {
        Conversation one = conv("Ferry times", "x");
        one.category = "DialogTestHarbour";
        save(one, null);
        Conversation two = conv("Ferry prices", "y");
        two.category = "DialogTestHarbour";
        save(two, null);
        Game.run("/npcpao dialogs");
        DialogManagerScreen manager = assertInstanceOf(DialogManagerScreen.class, Game.mc.screen);
        Game.click("DialogTestHarbour (2)");
        assertTrue(shown().containsAll(List.of("Ferry times", "Ferry prices")), shown().toString());
        Game.click("All categories");
        box(0).setValue("FERRY P");
        assertTrue(shown().contains("§7DialogTestHarbour §r» Ferry prices"), shown().toString());
        assertFalse(shown().contains("§7DialogTestHarbour §r» Ferry times"), shown().toString());
        box(0).setValue("");

        // Rename the category: the server moves both dialogs.
        clickBeside("DialogTestHarbour (2)", 72);
        box(0).setValue("DialogTestPort");
        Game.click("Done");
        assertEquals("DialogTestPort", Dialogs.of(Game.server).get(one.id).category);
        assertEquals("DialogTestPort", Dialogs.of(Game.server).get(two.id).category);

        // A new category is selected at once; New dialog opens the editor on a dialog in it, and
        // saving stores it on the server.
        Game.click("New category");
        box(0).setValue("  DialogTestDock ");
        Game.click("Done");
        assertFalse(widget("DialogTestDock (0)").active);
        Game.click("New dialog");
        DialogCanvasScreen canvas = assertInstanceOf(DialogCanvasScreen.class, Game.mc.screen);
        box(0).setValue("DialogTest fresh");
        Game.click("Save");
        Conversation fresh = Dialogs.of(Game.server).get(edited(canvas).id);
        assertEquals("DialogTest fresh", fresh.name);
        assertEquals("DialogTestDock", fresh.category);
        Game.click("Close");
        assertEquals(manager, Game.mc.screen);

        // Delete asks first; No keeps it, Yes removes it on the server.
        Game.click("DialogTestPort (2)");
        clickBeside("Ferry times", 220);
        Game.click("No");
        assertNotNull(Dialogs.of(Game.server).get(one.id));
        clickBeside("Ferry times", 220);
        Game.click("Yes");
        assertNull(Dialogs.of(Game.server).get(one.id));
        Game.click("Close");
        assertNull(Game.mc.screen);

        // Without the dialogs permission the server ignores a delete.
        Game.player.setPermissionLevel(0);
        CompoundTag delete = new CompoundTag();
        delete.putInt("delete", two.id);
        PacketDistributor.sendToServer(new Network.DialogData(delete));
        Game.mc.tick();
        Game.player.setPermissionLevel(4);
        assertNotNull(Dialogs.of(Game.server).get(two.id));
    }

    /** J36: an editor opened straight from the NPC editor takes the id the server assigns. */
    @Test
    void directEditorTakesAssignedId() {
        NexNpc npc = npc("Newcomer");
        Game.edit(npc);
        Game.click("Interaction");
        Game.click("New dialog");
        DialogCanvasScreen canvas = assertInstanceOf(DialogCanvasScreen.class, Game.mc.screen);
        int placeholder = edited(canvas).id;
        // The placeholder id is taken meanwhile, so the server hands out another on save.
        Conversation taken = conv("DialogTest taken", "z");
        taken.id = placeholder;
        save(taken, null);
        box(0).setValue("DialogTest mine");
        Game.click("Save");
        Game.click("Save");
        assertEquals("DialogTest taken", Dialogs.of(Game.server).get(placeholder).name);
        int assigned = edited(canvas).id;
        assertTrue(assigned != placeholder);
        assertEquals("DialogTest mine", Dialogs.of(Game.server).get(assigned).name);
        assertTrue(npc.settings().dialogs().contains(assigned));
        // Close goes back to the NPC's editor.
        Game.click("Close");
        assertInstanceOf(ralvavik.nexnpc.client.NpcEditorScreen.class, Game.mc.screen);
    }

    /** J35: a manager opened from the hub hears other players' saves and deletes. */
    @Test
    void managerLiveUpdates() {
        Game.run("/npcpao");
        Game.click("Dialogs");
        assertInstanceOf(DialogManagerScreen.class, Game.mc.screen);
        Conversation c = conv("DialogTest from Scribe", "hi");
        CompoundTag tag = new CompoundTag();
        tag.put("conversations", Network.encodeConversations(List.of(c), Game.server.registryAccess()));
        fromOtherPlayer(tag);
        assertTrue(shown().contains("§7General §r» DialogTest from Scribe"), shown().toString());
        CompoundTag delete = new CompoundTag();
        delete.putInt("delete", c.id);
        fromOtherPlayer(delete);
        assertFalse(shown().contains("§7General §r» DialogTest from Scribe"), shown().toString());
        Game.click("Close");
    }

    /** J36: cards, options, links, rules, properties, preview and save in the editor. */
    @Test
    void editorNodesLinksRulesPropsPreviewSave() {
        Conversation c = conv("DialogTest canvas", "Start text", "Go on");
        save(c, null);
        edit("DialogTest canvas");
        DialogCanvasScreen canvas = assertInstanceOf(DialogCanvasScreen.class, Game.mc.screen);
        Conversation conv = edited(canvas);
        // Right-click empty canvas, pick "New dialog card": a second card appears, selected.
        Game.mc.screen.mouseClicked(100, 200, 1);
        Game.mc.screen.mouseClicked(102, 202, 0);
        assertEquals(2, conv.nodes.size());
        Conversation.Node card = conv.nodes.get(1);
        box(1).setValue("Ann");
        assertEquals("Ann", card.speaker);
        // Drag from the start card's option port (world 150,54 = screen 190,110) onto the new card.
        Game.mc.screen.mouseClicked(190, 110, 0);
        Game.mc.screen.mouseReleased(card.x + 40 + 60, card.y + 56 + 20, 0);
        assertEquals(card.id, conv.node(0).options.get(0).target);
        Game.click("Add option (0/5)");
        assertEquals(1, card.options.size());
        // Duplicate the card, then delete the copy; the start card can't be deleted.
        Game.click("⧉");
        assertEquals(3, conv.nodes.size());
        Game.click("Delete card");
        assertEquals(2, conv.nodes.size());
        // Properties: the style cycles and is kept.
        Game.click("☰ Properties");
        assertInstanceOf(DialogPropsScreen.class, Game.mc.screen);
        Game.click("Style: Classic");
        assertEquals(Conversation.Style.NOVEL, conv.style);
        Game.click("Done");
        // Preview walks from the start card along the link, then backs out to the editor.
        Game.click("Test");
        ticks(40);
        assertTrue(shown().containsAll(List.of("Start text", "Go on")), shown().toString());
        choose("Go on");
        assertTrue(shown().contains("Ann"), shown().toString());
        Game.mc.screen.onClose();
        assertEquals(canvas, Game.mc.screen);
        Game.click("Save");
        Conversation stored = Dialogs.of(Game.server).get(c.id);
        assertEquals(card.id, stored.node(0).options.get(0).target);
        assertEquals(Conversation.Style.NOVEL, stored.style);
        assertEquals("Ann", stored.node(card.id).speaker);
        assertTrue(savedFile("nexnpc_dialogs").contains("DialogTest canvas"));

        // Ctrl+Z takes a new card back out, Ctrl+Y puts it back (the canvas keeps a snapshot every 10 ticks).
        ticks(10);
        Game.mc.screen.mouseClicked(230, 150, 1);
        Game.mc.screen.mouseClicked(232, 152, 0);
        assertEquals(3, conv.nodes.size());
        com.mojang.blaze3d.platform.InputConstants.setKeyDown(com.mojang.blaze3d.platform.InputConstants.KEY_LCONTROL, true);
        Game.mc.screen.keyPressed(org.lwjgl.glfw.GLFW.GLFW_KEY_Z, 0, 0);
        assertEquals(2, conv.nodes.size());
        Game.mc.screen.keyPressed(org.lwjgl.glfw.GLFW.GLFW_KEY_Y, 0, 0);
        com.mojang.blaze3d.platform.InputConstants.setKeyDown(com.mojang.blaze3d.platform.InputConstants.KEY_LCONTROL, false);
        assertEquals(3, conv.nodes.size());
    }

    /** J36: rule edits through a branch's or an option's rule button mark the canvas unsaved. */
    @Test
    void ruleEditMarksCanvasUnsaved() {
        Conversation c = conv("DialogTest rules", "Hi", "Ask");
        Conversation.Node branches = new Conversation.Node(1, 0, 100);
        branches.kind = Conversation.Kind.CONDITION;
        branches.options.add(new Conversation.Option());
        c.nodes.add(branches);
        save(c, null);
        edit("DialogTest rules");
        Conversation conv = edited(Game.mc.screen);
        // A condition card's branch rules (card at world 0,100 = screen 40,156).
        Game.mc.screen.mouseClicked(100, 170, 0);
        Game.mc.screen.mouseReleased(100, 170, 0);
        Game.click("⚙ 0");
        Game.click("Add condition");
        Game.click("Done");
        assertTrue(shown().contains("Unsaved changes"), shown().toString());
        Game.click("Save");
        assertEquals(1, Dialogs.of(Game.server).get(c.id).node(1).options.get(0).conditions.size());
        // An option's rules on the dialog card.
        Game.mc.screen.mouseClicked(100, 70, 0);
        Game.mc.screen.mouseReleased(100, 70, 0);
        Game.click("⚙");
        assertInstanceOf(DialogRuleScreen.class, Game.mc.screen);
        // A condition switched to "Has tag" with its tag typed, and an action giving the held item.
        Game.click("Add condition");
        Game.click("Type: Has item");
        pickRow("has_tag");
        box(0).setValue("vip!");
        box(0).setValue("vip");
        // An advancement condition asks the server for the list, then opens the picker.
        Game.click("Add condition");
        Game.click("Type: Has item");
        pickRow("advancement_done");
        Game.click("Advancement: Choose an advancement");
        assertInstanceOf(ralvavik.nexnpc.client.ListPickerScreen.class, Game.mc.screen);
        Game.click("Cancel");
        Game.click("Add action");
        Game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BOW));
        Game.click("Hand");
        Game.click("Done");
        assertTrue(shown().contains("Unsaved changes"), shown().toString());
        Game.click("Close");
        assertInstanceOf(ConfirmScreen.class, Game.mc.screen);
        Game.click("No");
        Game.click("Save");
        Conversation.Option stored = Dialogs.of(Game.server).get(c.id).node(0).options.get(0);
        assertEquals(Conversation.ConditionType.HAS_TAG, stored.conditions.get(0).type);
        assertEquals("vip", stored.conditions.get(0).text);
        assertEquals(Conversation.ActionType.GIVE_ITEM, stored.actions.get(0).type);
        assertEquals(Items.BOW, stored.actions.get(0).item.getItem());
        Game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    /** J37: themes come from nexnpc_themes/*.json; a bad file is skipped; skins tint the tools. */
    @Test
    void themesAndSkinsFromResources() {
        assertEquals(0xFFFFD700, DialogTheme.get("dialogtest_gold").text);
        assertEquals(0x80102030, DialogTheme.get("dialogtest_gold").background);
        // The broken theme and an unknown id both fall back to the default colours.
        assertEquals(DialogTheme.get("no_such_theme").text, DialogTheme.get("dialogtest_bad").text);
        assertFalse(DialogTheme.ids().contains("dialogtest_bad"));

        Conversation c = conv("DialogTest themed", "Hi");
        save(c, null);
        edit("DialogTest themed");
        Conversation conv = edited(Game.mc.screen);
        Game.click("☰ Properties");
        Game.click("Theme: Dark");
        assertEquals("dialogtest_gold", conv.theme);
        assertTrue(shown().contains("Theme: Gold Leaf"), shown().toString());

        // The "tools" skin tints the wand; the cloner's missing key keeps the default.
        ItemStack wand = new ItemStack(NexNPC.WAND.get());
        assertEquals(0xFF123456, RegisterColorHandlersEvent.Item.colorOf(NexNPC.WAND.get()).getColor(wand, 0));
        assertEquals(-1, RegisterColorHandlersEvent.Item.colorOf(NexNPC.WAND.get()).getColor(wand, 1));
        assertEquals(0xFFB070FF, RegisterColorHandlersEvent.Item.colorOf(NexNPC.CLONER.get())
                .getColor(new ItemStack(NexNPC.CLONER.get()), 0));
    }

    // ---- helpers ----

    private static final List<NexNpc> CREATED = new java.util.ArrayList<>();

    static NexNpc npc(String name) {
        Game.run("/npcpao create " + name);
        NexNpc npc = Game.player.serverLevel().getEntitiesOfClass(NexNpc.class, Game.player.getBoundingBox().inflate(8))
                .stream().filter(n -> n.settings().name().equals(name)).findFirst().orElseThrow();
        CREATED.add(npc);
        return npc;
    }

    /** Deletes the NPCs the tests made, as the editor's delete does. */
    static void deleteNpcs() {
        CREATED.forEach(n -> PacketDistributor.sendToServer(new Network.NpcAction(n.getId(), Network.ACTION_DELETE)));
        Game.mc.tick();
        CREATED.clear();
    }

    /** A conversation with a fresh id whose start node says {@code text} and offers {@code options}. */
    static Conversation conv(String name, String text, String... options) {
        int id = Dialogs.of(Game.server).list().stream().mapToInt(x -> x.id).max().orElse(-1) + 1;
        Conversation c = Conversation.create(id, name, "General");
        c.nodes.get(0).text = text;
        for (String o : options) {
            Conversation.Option opt = new Conversation.Option();
            opt.text = o;
            c.nodes.get(0).options.add(opt);
        }
        return c;
    }

    static <T> Conversation.Rule<T> rule(T type, int ref, int amount, ItemStack item, String text) {
        Conversation.Rule<T> r = new Conversation.Rule<>(type);
        r.ref = ref;
        r.amount = amount;
        r.item = item;
        r.text = text;
        return r;
    }

    /** Saves the conversation as the editor does, assigning it to the NPC. */
    static void save(Conversation c, NexNpc npc) {
        CompoundTag tag = new CompoundTag();
        tag.put("conversations", Network.encodeConversations(List.of(c), Game.server.registryAccess()));
        if (npc != null) tag.putInt("assign", npc.getId());
        PacketDistributor.sendToServer(new Network.DialogData(tag));
        Game.mc.tick();
    }

    /** The manager packet as a second player's client sends it. */
    private static void fromOtherPlayer(CompoundTag tag) {
        ServerPlayer from = Game.server.getPlayerList().join("Scribe", 4);
        NetworkRegistry.get(Network.DialogData.TYPE).handler(PacketFlow.SERVERBOUND).handle(new Network.DialogData(tag),
                new IPayloadContext() {
                    @Override public Player player() { return from; }
                    @Override public PacketFlow flow() { return PacketFlow.SERVERBOUND; }
                });
        Game.server.getPlayerList().leave(from);
        Game.mc.tick();
    }

    /** The world's saved-data file after a save, as SNBT text. */
    static String savedFile(String name) {
        Game.server.overworld().getDataStorage().save();
        try {
            return net.minecraft.nbt.NbtIo.readCompressed(Game.server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT)
                    .resolve("data").resolve(name + ".dat"), net.minecraft.nbt.NbtAccounter.unlimitedHeap()).toString();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Searches an open list picker and clicks its first row. */
    private static void pickRow(String search) {
        box(0).setValue(search);
        try {
            var screen = Game.mc.screen;
            java.lang.reflect.Field x0 = screen.getClass().getDeclaredField("x0"), y0 = screen.getClass().getDeclaredField("y0");
            x0.setAccessible(true);
            y0.setAccessible(true);
            screen.mouseClicked(x0.getInt(screen) + 2, y0.getInt(screen) + 24, 0);
            Game.mc.tick();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the manager, searches for the dialog and opens it in the editor. */
    private static void edit(String name) {
        Game.run("/npcpao dialogs");
        box(0).setValue(name);
        Game.click("§7General §r» " + name);
    }

    /** Right-clicks the NPC with an empty main hand and lets the text type out. */
    static void talk(NexNpc npc) {
        Game.player.interactOn(npc, InteractionHand.MAIN_HAND);
        for (int i = 0; i < 41; i++) Game.mc.tick();
    }

    private static void ticks(int n) {
        for (int i = 0; i < n; i++) Game.mc.tick();
    }

    /** Clicks a dialog option and lets the next page type out. */
    private static void choose(String option) {
        Game.click(option);
        ticks(40);
    }

    /** The text the open screen draws plus its widgets' labels. */
    static List<String> shown() {
        List<String> out = new java.util.ArrayList<>(Game.mc.renderScreen());
        if (Game.mc.screen != null)
            for (GuiEventListener child : Game.mc.screen.children())
                if (child instanceof AbstractWidget w) out.add(w.getMessage().getString());
        return out;
    }

    /** The chat lines a right-click on the NPC adds. */
    private static List<String> chatOf(NexNpc npc) {
        int seen = Game.mc.chatLog().size();
        talk(npc);
        return Game.mc.chatLog().subList(seen, Game.mc.chatLog().size()).stream().map(x -> x.getString()).toList();
    }

    /** The conversation an open editor (or its properties page) works on. */
    private static Conversation edited(net.minecraft.client.gui.screens.Screen canvas) {
        try {
            java.lang.reflect.Field f = canvas.getClass().getDeclaredField("conv");
            f.setAccessible(true);
            return (Conversation) f.get(canvas);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static int count(net.minecraft.world.item.Item item) {
        int n = 0;
        for (int i = 0; i < Game.player.getInventory().getContainerSize(); i++)
            if (Game.player.getInventory().getItem(i).is(item)) n += Game.player.getInventory().getItem(i).getCount();
        return n;
    }

    /** Takes back items a test gave the player. */
    private static void take(net.minecraft.world.item.Item item, int n) {
        for (int i = 0; i < Game.player.getInventory().getContainerSize() && n > 0; i++) {
            ItemStack stack = Game.player.getInventory().getItem(i);
            if (!stack.is(item)) continue;
            int k = Math.min(n, stack.getCount());
            stack.shrink(k);
            n -= k;
        }
    }

    static AbstractWidget widget(String text) {
        for (GuiEventListener child : Game.mc.screen.children())
            if (child instanceof AbstractWidget w && w.getMessage().getString().equals(text)) return w;
        throw new AssertionError("No widget '" + text + "': " + shown());
    }

    static EditBox box(int n) {
        return Game.mc.screen.children().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast)
                .skip(n).findFirst().orElseThrow();
    }

    /** Clicks whatever sits {@code dx} pixels right of the widget labelled {@code text}. */
    private static void clickBeside(String text, int dx) {
        AbstractWidget w = widget(text);
        Game.mc.screen.mouseClicked(w.getX() + dx + 1, w.getY() + 1, 0);
        Game.mc.tick();
    }
}
