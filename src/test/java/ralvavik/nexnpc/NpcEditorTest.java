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

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import ralvavik.nexnpc.client.NpcEditorScreen;
import ralvavik.nexnpc.client.RouteScreen;
import ralvavik.nexnpc.entity.NexNpc;
import ralvavik.nexnpc.entity.NpcSettings;
import ralvavik.nexnpc.entity.NpcStats;

/** J21: the NPC editor, its pages, pickers and footer actions. */
class NpcEditorTest {
    @BeforeAll
    static void boot() {
        Game.boot();
    }

    @AfterEach
    void close() {
        Game.mc.setScreen(null);
        Game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    private static NexNpc create(String name) {
        Game.run("/npcpao create " + name);
        return NexNpc.loaded().stream().filter(n -> n.settings().name().equals(name)).findFirst().orElseThrow();
    }

    /** Right-clicks the NPC with the wand, as an editor does. */
    private static NpcEditorScreen wand(NexNpc npc) {
        Game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(NexNPC.WAND.get()));
        Game.player.interactOn(npc, InteractionHand.MAIN_HAND);
        NpcEditorScreen editor = assertInstanceOf(NpcEditorScreen.class, Game.mc.screen);
        Game.click("General");                            // the editor reopens on the last page viewed
        return editor;
    }

    private static <T extends AbstractWidget> T widget(Class<T> type, String message) {
        return Game.mc.screen.children().stream().filter(type::isInstance).map(type::cast)
                .filter(w -> w.getMessage().getString().startsWith(message)).findFirst()
                .orElseThrow(() -> new AssertionError("no " + message + ": " + Game.mc.renderScreen()));
    }

    @Test
    void saveAppliesSettingsAndStatsOnTheServer() {
        NexNpc npc = create("EdSave");
        wand(npc);
        widget(EditBox.class, "Name").setValue("EdSaved");
        Game.click("Movement: Standing");                 // -> Wander
        widget(EditBox.class, "Radius").setValue("5");
        Game.click("Defense");
        widget(EditBox.class, "Health").setValue("40");
        widget(EditBox.class, "Melee resist").setValue("oops");   // unparsable: keeps the old value
        Game.click("Save");
        assertNull(Game.mc.screen);
        assertEquals("EdSaved", npc.settings().name());
        assertEquals(NpcSettings.Movement.WANDER, npc.settings().movement());
        assertEquals(5, npc.settings().motion().radius());
        assertEquals(40.0, npc.stats().get(NpcStats.Stat.HEALTH));
        assertEquals(0.0, npc.stats().get(NpcStats.Stat.MELEE_RESIST));
        assertEquals(40f, npc.getHealth());
    }

    @Test
    void routeButtonsAreReachableAndSaveThePoints() {
        NexNpc npc = create("EdRoute");
        wand(npc);
        Game.click("Movement: Standing");
        Game.click("Movement: Wander");                   // -> Route
        Game.click("Add route point (0)");
        Game.click("Add route point (1)");
        Game.click("Clear route");                        // lay on the Invulnerable toggle before the mend
        widget(AbstractWidget.class, "Add route point (0)");
        assertEquals("Invulnerable: ON", widget(AbstractWidget.class, "Invulnerable").getMessage().getString());
        Game.click("Route order: In order");
        Game.click("Add route point (0)");
        Game.click("Edit route (1)");
        assertInstanceOf(RouteScreen.class, Game.mc.screen);
        Game.mc.screen.onClose();                         // back to the editor
        Game.click("Save");
        assertEquals(NpcSettings.Movement.ROUTE, npc.settings().movement());
        assertEquals(List.of(Game.player.blockPosition()), npc.settings().motion().points());
        assertTrue(npc.settings().motion().randomOrder());
        assertTrue(npc.settings().invulnerable());
    }
}
