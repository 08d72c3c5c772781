package ralvavik.nexnpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.function.Predicate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import ralvavik.nexnpc.client.ClientQuests;
import ralvavik.nexnpc.client.HudConfig;
import ralvavik.nexnpc.client.InventoryQuestPanel;
import ralvavik.nexnpc.client.NexNPCClient;
import ralvavik.nexnpc.client.ObjectiveScreen;
import ralvavik.nexnpc.client.QuestEditScreen;
import ralvavik.nexnpc.client.QuestLogScreen;
import ralvavik.nexnpc.client.QuestManagerScreen;
import ralvavik.nexnpc.network.QuestNet;
import ralvavik.nexnpc.quest.Quest;
import ralvavik.nexnpc.quest.Quests;

/** J40 quest manager, J41 quest and objective editors, J49 quest log: driven through their screens. */
class QuestScreenTest {
    @BeforeAll
    static void boot() {
        Game.boot();
    }

    /** J40 + J41: a new quest in a new category, edited on every page and saved, is stored on the server. */
    @Test
    void newQuestEditedAndSaved() {
        openManager();
        assertInstanceOf(QuestManagerScreen.class, Game.mc.screen);
        newCategory("QsaCat");
        // at the default GUI width the search box covers the left end of "New quest": press its middle
        clickStarting("New quest");
        assertInstanceOf(QuestEditScreen.class, Game.mc.screen, Game.mc.renderScreen().toString());
        Quest q = newest("QsaCat");
        assertEquals("QsaCat", q.category);

        box(b -> b.getValue().equals(q.name)).setValue("Qsa Herbs");
        Game.click("Objectives");
        Game.click("Add objective (0/6)");
        assertInstanceOf(ObjectiveScreen.class, Game.mc.screen);
        Game.player.getInventory().setItem(Game.player.getInventory().selected, new ItemStack(Items.ARROW));
        Game.mc.tick();
        Game.click("Hand");
        box(b -> b.getValue().equals("1")).setValue("3");
        Game.click("Done");
        Game.click("Add objective (1/6)");
        clickStarting("Type: "); // ITEM -> KILL
        EditBox amount = box(b -> b.getValue().equals("1"));
        amount.setValue("x4"); // the number filter refuses it
        assertEquals("1", amount.getValue());
        amount.setValue("4");
        Game.click("Done");
        Game.click("Rewards");
        box(b -> b.getValue().equals("0")).setValue("25");
        Game.click("Rules");
        clickStarting("Repeat: ");
        long boxes = Game.mc.screen.children().stream().filter(EditBox.class::isInstance).count();
        clickStarting("Compass: ");                       // Objective -> Off
        clickStarting("Compass: ");                       // -> NPC: the turn-in NPC box shows
        assertEquals(boxes + 1, Game.mc.screen.children().stream().filter(EditBox.class::isInstance).count());
        clickStarting("Save"); // the fail toggles reach into the footer's top edge
        assertInstanceOf(QuestManagerScreen.class, Game.mc.screen);

        Quest saved = Quests.of(Game.server).get(q.id);
        assertEquals("Qsa Herbs", saved.name);
        assertEquals(Quest.Type.ITEM, saved.objectives.get(0).type);
        assertEquals(Items.ARROW, saved.objectives.get(0).item.getItem());
        assertEquals(3, saved.objectives.get(0).goal());
        assertEquals(Quest.Type.KILL, saved.objectives.get(1).type);
        assertEquals(4, saved.objectives.get(1).goal());
        assertEquals(25, saved.rewards.xp);
        assertEquals(Quest.Repeat.MC_DAILY, saved.rules.repeat);
        assertTrue(String.join("|", Game.mc.renderScreen()).contains("Qsa Herbs"));
        Game.mc.setScreen(null);
    }

    /** J40: context menu duplicate and delete, a link and a card move saved as layout, a category
        rename, another admin's edit shown live, and no edits from a player without the quests perm. */
    @Test
    void managerCanvasEdits() {
        openManager();
        newCategory("QsbCat");
        clickStarting("New quest");
        Game.click("Cancel"); // nothing changed: straight back to the manager
        Quest a = newest("QsbCat");
        // cards sit at world (10,10) = screen (160,56) with the opening camera; 150x42 each
        Game.mc.screen.mouseClicked(235, 77, 1);
        Game.mc.tick();
        Game.mc.screen.mouseClicked(240, 77 + 24, 0); // "Duplicate"
        Game.mc.tick();
        assertInstanceOf(QuestEditScreen.class, Game.mc.screen); // the author's copy opens
        Game.click("Cancel");
        Quest b = newest("QsbCat");
        assertEquals(a.name + " (2)", b.name);
        assertEquals(a.x + 20, b.x);
        int bx = b.x;

        // link a -> b from a's handle, move b 40 to the right, save the layout
        Game.mc.screen.mouseClicked(310, 77, 0);
        Game.mc.tick();
        Game.mc.screen.mouseReleased(255, 110, 0);
        Game.mc.screen.mouseClicked(255, 110, 0);
        Game.mc.tick();
        Game.mc.dragMouse(295, 110, 0, 40, 0);
        Game.mc.screen.mouseReleased(295, 110, 0);
        assertTrue(String.join("|", Game.mc.renderScreen()).contains("Unsaved"));
        clickStarting("Save");
        assertEquals(b.id, Quests.of(Game.server).get(a.id).rules.next);
        assertEquals(bx + 40, Quests.of(Game.server).get(b.id).x);

        // another admin duplicates a: the copy shows on this manager without opening an editor
        ServerPlayer other = Game.server.getPlayerList().join("QsaEditor", 4);
        try {
            CompoundTag dup = new CompoundTag();
            dup.putInt("duplicate", a.id);
            sendAs(other, dup);
            Game.mc.tick();
            assertInstanceOf(QuestManagerScreen.class, Game.mc.screen);
            assertEquals(3, Game.mc.renderScreen().stream().filter(t -> t.contains(a.name)).count());
        } finally {
            Game.server.getPlayerList().leave(other);
        }
        Quest c = newest("QsbCat");

        // delete b from its context menu: the link into it is cleared too
        Game.mc.screen.mouseClicked(350, 110, 1); // b's right end, clear of the newer copy c
        Game.mc.tick();
        Game.mc.screen.mouseClicked(310, 110 + 40, 0); // "Delete" (the menu stays on screen)
        Game.mc.tick();
        Game.click("Yes");
        assertNull(Quests.of(Game.server).get(b.id));
        assertEquals(-1, Quests.of(Game.server).get(a.id).rules.next);

        // rename the category from its row
        clickRename("QsbCat");
        box(x -> x.getValue().equals("QsbCat")).setValue("QsbRenamed");
        Game.click("Done");
        assertEquals("QsbRenamed", Quests.of(Game.server).get(a.id).category);
        assertTrue(Game.mc.renderScreen().contains("QsbRenamed (2)"));

        // a player without the quests perm: the payload is dropped
        Game.player.setPermissionLevel(0);
        try {
            CompoundTag del = new CompoundTag();
            del.putInt("delete", c.id);
            PacketDistributor.sendToServer(new QuestNet.Data(del));
            Game.mc.tick();
        } finally {
            Game.player.setPermissionLevel(4);
        }
        assertNotNull(Quests.of(Game.server).get(c.id));
        Game.click("Close");
        assertNull(Game.mc.screen);
    }

    /** J41 fault: deleting a quest from inside its editor removes its card from the manager. */
    @Test
    void deleteFromEditorRemovesCard() {
        openManager();
        newCategory("QscCat");
        clickStarting("New quest");
        Game.click("Cancel");
        Quest q = newest("QscCat");
        Game.mc.screen.mouseClicked(235, 77, 0);
        Game.mc.tick();
        Game.mc.screen.mouseReleased(235, 77, 0); // a click without moving opens the editor
        assertInstanceOf(QuestEditScreen.class, Game.mc.screen);
        Game.click("Delete");
        Game.click("Yes");
        assertInstanceOf(QuestManagerScreen.class, Game.mc.screen);
        assertNull(Quests.of(Game.server).get(q.id));
        List<String> shown = Game.mc.renderScreen();
        assertFalse(shown.stream().anyMatch(t -> t.contains(q.name)), shown.toString());
        assertTrue(shown.contains("QscCat (0)"), shown.toString());
        Game.mc.setScreen(null);
    }

    /** J49: key J opens the log; list, details, track, abandon, the completed tab; the inventory button and panel. */
    @Test
    void questLogTrackAndAbandon() {
        saveQuest(7440, "Qsa Log One", "Bring the arrows home", Quest.Type.ITEM);
        saveQuest(7441, "Qsa Log Two", "", Quest.Type.MANUAL);
        Game.run("/npcpao quest @s 7440 start");
        Game.run("/npcpao quest @s 7441 start");
        NexNPCClient.LOG_KEY.click();
        Game.mc.tick();
        assertInstanceOf(QuestLogScreen.class, Game.mc.screen);
        Game.mc.screen.mouseClicked(15, 36 + 18 * row(7440) + 4, 0); // list rows start at (14,36), 18 high
        Game.mc.tick();
        List<String> shown = Game.mc.renderScreen();
        assertFalse(shown.contains("Abandon"), shown.toString()); // this quest may not be abandoned
        Game.mc.screen.mouseClicked(15, 36 + 18 * row(7441) + 4, 0);
        Game.mc.tick();
        shown = Game.mc.renderScreen();
        assertTrue(shown.contains("Qsa Log Two") && shown.contains("Qsa Log One"), shown.toString());
        assertTrue(shown.contains("Abandon"), shown.toString());

        int tracked = Quests.data(Game.player).tracked;
        Game.mc.screen.mouseClicked(397, 36, 0); // the guide button beside the title
        Game.mc.tick();
        assertEquals(tracked == 7441 ? -1 : 7441, Quests.data(Game.player).tracked);
        if (tracked == 7441) Game.mc.screen.mouseClicked(397, 36, 0);
        Game.mc.tick();
        assertEquals(7441, Quests.data(Game.player).tracked);

        Game.mc.setScreen(new InventoryScreen(Game.mc.player));
        assertTrue(Game.mc.renderScreen().contains("Qsa Log Two")); // the panel shows the tracked quest
        InventoryQuestPanel panel = (InventoryQuestPanel) Game.mc.screen.children().stream()
                .filter(c -> c instanceof InventoryQuestPanel).findFirst().orElseThrow();
        int px = HudConfig.PANEL_X.get(), py = HudConfig.PANEL_Y.get();
        try {
            int x = panel.getX() + 5, y = panel.getY() + 5;
            Game.mc.screen.mouseClicked(x, y, 0);
            Game.mc.tick();
            Game.mc.dragMouse(x - 30, y + 10, 0, -30, 10);
            Game.mc.screen.mouseReleased(x - 30, y + 10, 0);
            Game.mc.renderScreen(); // placed again from the saved offset
            assertEquals(x - 35, panel.getX());
            assertEquals(y + 5, panel.getY());
        } finally {
            HudConfig.PANEL_X.set(px);
            HudConfig.PANEL_Y.set(py);
        }
        Game.click("Quest Log");
        assertInstanceOf(QuestLogScreen.class, Game.mc.screen);
        Game.mc.screen.mouseClicked(15, 36 + 18 * row(7441) + 4, 0);
        Game.mc.tick();
        Game.click("Abandon");
        Game.click("Yes");
        Game.server.tick(); // the state goes out on the server tick, the log rebuilds on the client tick
        Game.mc.tick();
        assertEquals(Quests.Status.NOT_STARTED, Quests.status(Game.player, 7441));
        assertEquals(-1, row(7441));
        assertFalse(Game.mc.renderScreen().contains("Qsa Log Two"));

        Game.run("/npcpao quest @s 7440 complete");
        clickStarting("Completed");
        Game.mc.screen.mouseClicked(15, 36 + 4, 0); // newest completion first
        Game.mc.tick();
        shown = Game.mc.renderScreen();
        assertTrue(shown.contains("Qsa Log One") && shown.contains("Bring the arrows home"), shown.toString());
        Game.mc.screen.keyPressed(GLFW.GLFW_KEY_J, 0, 0);
        Game.mc.tick();
        assertNull(Game.mc.screen);
        Game.run("/npcpao quest @s 7440 reset");
    }

    /** Clicks the ✎ button on the row of the category's button. */
    private static void clickRename(String category) {
        int y = Integer.MIN_VALUE;
        for (GuiEventListener c : Game.mc.screen.children())
            if (c instanceof AbstractWidget w && w.getMessage().getString().startsWith(category + " (")) y = w.getY();
        for (GuiEventListener c : Game.mc.screen.children())
            if (c instanceof AbstractWidget w && w.getY() == y && w.getMessage().getString().equals("\u270e")) {
                Game.mc.screen.mouseClicked(w.getX() + 1, w.getY() + 1, 0);
                Game.mc.tick();
                return;
            }
        throw new AssertionError("No rename button for " + category + " on " + Game.mc.renderScreen());
    }

    private static int row(int quest) {
        for (int i = 0; i < ClientQuests.ACTIVE.size(); i++) if (ClientQuests.ACTIVE.get(i).quest().id == quest) return i;
        return -1;
    }

    private static void saveQuest(int id, String name, String description, Quest.Type type) {
        Quest q = Quest.create(id, name, "QsaFlow", 0, 0);
        q.description = description;
        q.rules.abandon = type != Quest.Type.ITEM;
        Quest.Objective o = new Quest.Objective();
        o.type = type;
        o.item = new ItemStack(Items.ARROW, 64);
        q.objectives.add(o);
        CompoundTag tag = new CompoundTag();
        tag.put("quests", QuestNet.encode(List.of(q), Game.server.registryAccess()));
        PacketDistributor.sendToServer(new QuestNet.Data(tag));
        Game.mc.tick();
    }

    private static void newCategory(String name) {
        Game.click("New category");
        box(b -> true).setValue(name);
        Game.click("Done");
    }

    /** A quest manager payload from another player, as the server receives it. */
    private static void sendAs(ServerPlayer p, CompoundTag tag) {
        NetworkRegistry.get(QuestNet.Data.TYPE).handler(PacketFlow.SERVERBOUND).handle(new QuestNet.Data(tag),
                new IPayloadContext() {
                    @Override public Player player() { return p; }
                    @Override public PacketFlow flow() { return PacketFlow.SERVERBOUND; }
                });
    }

    /** The hub's Quests tile: the manager that subscribes to live updates. */
    private static void openManager() {
        Game.run("/npcpao");
        Game.click("Quests");
    }

    private static Quest newest(String category) {
        return Quests.of(Game.server).list().stream().filter(q -> q.category.equals(category))
                .reduce((a, b) -> b).orElseThrow();
    }

    private static EditBox box(Predicate<EditBox> test) {
        for (GuiEventListener c : Game.mc.screen.children())
            if (c instanceof EditBox b && test.test(b)) return b;
        throw new AssertionError("No such box on " + Game.mc.renderScreen());
    }

    /** Clicks the middle of the first widget whose message starts with {@code prefix}. */
    private static void clickStarting(String prefix) {
        for (GuiEventListener c : Game.mc.screen.children())
            if (c instanceof AbstractWidget w && w.getMessage().getString().startsWith(prefix)) {
                Game.mc.screen.mouseClicked(w.getX() + w.getWidth() / 2, w.getY() + w.getHeight() / 2, 0);
                Game.mc.tick();
                return;
            }
        throw new AssertionError("No widget '" + prefix + "' on " + Game.mc.renderScreen());
    }
}
