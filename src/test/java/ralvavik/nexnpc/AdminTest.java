/*
 * Drives the admin hub through the test client. Each hub tile must open its manager screen. The
 * Debug tile must flip debug mode and post to chat. A hub opened from the NPC editor must go back
 * there on Escape. The second test uses the player-data panel to give, complete and reset a quest,
 * mark a dialog read and unread, and set faction points, checking the player's data after each
 * click.
 */
package ralvavik.nexnpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;

import ralvavik.nexnpc.client.BackupScreen;
import ralvavik.nexnpc.client.CloneScreen;
import ralvavik.nexnpc.client.DialogManagerScreen;
import ralvavik.nexnpc.client.FactionScreen;
import ralvavik.nexnpc.client.GlobalScreen;
import ralvavik.nexnpc.client.MarksScreen;
import ralvavik.nexnpc.client.NpcEditorScreen;
import ralvavik.nexnpc.client.PlayerDataScreen;
import ralvavik.nexnpc.client.QuestManagerScreen;
import ralvavik.nexnpc.dialog.Conversation;
import ralvavik.nexnpc.dialog.Dialogs;
import ralvavik.nexnpc.entity.NexNpc;
import ralvavik.nexnpc.faction.Faction;
import ralvavik.nexnpc.faction.Factions;
import ralvavik.nexnpc.quest.Quest;
import ralvavik.nexnpc.quest.Quests;

/** J56 the hub's tiles and J57 the player-data panel. */
class AdminTest {
    @BeforeAll
    static void boot() {
        Game.boot();
    }

    /**
     * Each call opens the hub afresh with /npcpao and clears the screen afterwards, so the next
     * tile starts from no screen. The tile name serves as the assertion message.
     */
    static void tile(String tile, Class<? extends Screen> opens) {
        Game.run("/npcpao");
        assertInstanceOf(GlobalScreen.class, Game.mc.screen);
        Game.click(tile);
        assertInstanceOf(opens, Game.mc.screen, tile);
        Game.mc.setScreen(null);
    }

    @Test
    void hubTilesOpenTheManagers() {
        tile("Quests", QuestManagerScreen.class);
        tile("Dialogs", DialogManagerScreen.class);
        tile("Factions", FactionScreen.class);
        tile("Players", PlayerDataScreen.class);
        tile("Clones", CloneScreen.class);
        tile("Quest marks", MarksScreen.class);
        tile("Backups", BackupScreen.class);
        Game.run("/npcpao");
        // Records the chat size before the click, so the test can see that the Debug tile posted
        // at least one line.
        int seen = Game.mc.chatLog().size();
        boolean was = Debug.on();
        Game.click("Debug");
        assertNull(Game.mc.screen);
        assertEquals(!was, Debug.on());
        assertTrue(Game.mc.chatLog().size() > seen);
        // The command flips debug back, leaving it as the test found it.
        Game.run("/npcpao debug");
        assertEquals(was, Debug.on());

        // Opened from the NPC editor, closing the hub goes back to the editor.
        NexNpc npc = Game.spawn("RolesHubNpc");
        Game.edit(npc);
        Game.click("NexNPC");
        assertInstanceOf(GlobalScreen.class, Game.mc.screen);
        Game.mc.screen.keyPressed(InputConstants.KEY_ESCAPE, 0, 0);
        Game.mc.tick();
        assertInstanceOf(NpcEditorScreen.class, Game.mc.screen);
        Game.mc.setScreen(null);
        npc.discard();
    }

    /** The button on the same row as the row label that starts with {@code label}. */
    static AbstractWidget rowButton(String label, String symbol) {
        // First finds the label widget by prefix, failing with the rendered screen if there is
        // none. The button is then the first widget at exactly that label's y whose message equals
        // symbol.
        AbstractWidget row = Game.mc.screen.children().stream().filter(w -> w instanceof AbstractWidget a
                && a.getMessage().getString().startsWith(label)).map(AbstractWidget.class::cast).findFirst()
                .orElseThrow(() -> new AssertionError(label + " " + Game.mc.renderScreen()));
        return Game.mc.screen.children().stream().filter(w -> w instanceof AbstractWidget a && a.getY() == row.getY()
                && a.getMessage().getString().equals(symbol)).map(AbstractWidget.class::cast).findFirst().orElseThrow();
    }

    static boolean shows(String label) {
        return Game.mc.screen.children().stream().anyMatch(w -> w instanceof AbstractWidget a && a.getMessage().getString().startsWith(label));
    }

    /** Clicks the player row (Dev is the only player), which asks the server for fresh data. */
    static void selectDev() {
        // The panel is at most 440 by 250 and centred, and the click lands 7 right and 29 down
        // from its corner. On an 854 by 480 screen, w = 440 and h = 250, so the click is at (207 +
        // 7, 115 + 29) = (214, 144).
        int w = Math.min(Game.mc.screen.width - 16, 440), h = Math.min(Game.mc.screen.height - 16, 250);
        Game.mc.screen.mouseClicked((Game.mc.screen.width - w) / 2 + 7, (Game.mc.screen.height - h) / 2 + 29, 0);
        Game.mc.tick();
    }

    @Test
    void playerDataGivesCompletesResetsQuestsMarksDialogsAndSetsPoints() {
        // The ids 5701 and 5702 are fixed, and the test removes both when it ends.
        Quest q = Quest.create(5701, "RolesAdminQuest", "General", 0, 0);
        Quest.Objective o = new Quest.Objective();
        o.type = Quest.Type.KILL;
        o.target = "minecraft:zombie";
        o.amount = 3;
        q.objectives.add(o);
        Quests.of(Game.server).put(q);
        Dialogs.of(Game.server).put(Conversation.create(5702, "RolesAdminTalk", "General"));

        Game.run("/npcpao");
        Game.click("Players");
        selectDev();
        Game.click("Give quest");
        Game.pick("RolesAdminQuest");
        assertTrue(Quests.data(Game.player).active.containsKey(5701));
        // ✔ on the quest's row moves the quest from active to done, and the row stays, now showing
        // the id.
        Game.press(rowButton("RolesAdminQuest", "✔"));
        assertFalse(Quests.data(Game.player).active.containsKey(5701));
        assertTrue(Quests.data(Game.player).done.containsKey(5701));
        assertTrue(shows("RolesAdminQuest  #5701"));
        // ✖ asks for confirmation; after Yes the quest leaves done and its row goes away.
        Game.press(rowButton("RolesAdminQuest", "✖"));
        Game.click("Yes");
        assertFalse(Quests.data(Game.player).done.containsKey(5701));
        assertFalse(shows("RolesAdminQuest"));

        Game.click("Dialogs");
        Game.click("Mark as read");
        Game.pick("RolesAdminTalk");
        assertTrue(Game.player.getData(Factions.READ_DIALOGS).contains(5702));
        Game.press(rowButton("RolesAdminTalk", "✖"));
        assertFalse(Game.player.getData(Factions.READ_DIALOGS).contains(5702));
        assertFalse(shows("RolesAdminTalk"));

        Game.click("Factions");
        // Takes the first faction in the list, so at least one faction must exist.
        Faction f = Factions.of(Game.server).list().get(0);
        int before = Factions.points(Game.player, f);
        EditBox points = Game.widget(EditBox.class, 0);
        // "-" is not a number, so Apply leaves the points unchanged.
        points.setValue("-");
        Game.click("Apply");
        assertEquals(before, Factions.points(Game.player, f));
        points.setValue("1234");
        Game.click("Apply");
        assertEquals(1234, Factions.points(Game.player, f));
        // Restores the starting points so that later tests see the same value.
        Game.widget(EditBox.class, 0).setValue(String.valueOf(before));
        Game.click("Apply");
        assertEquals(before, Factions.points(Game.player, f));
        Game.mc.setScreen(null);
        Quests.of(Game.server).remove(5701);
        Dialogs.of(Game.server).remove(5702);
    }
}
