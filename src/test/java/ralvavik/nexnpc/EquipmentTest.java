/*
 * Checks through the running client and server that an NPC made by command opens in the editor,
 * that the Appearance page leads to its equipment menu and screen, and that shift-moving a bow
 * from the player's first hotbar slot puts it in the NPC's main hand.
 */
package ralvavik.nexnpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import ralvavik.nexnpc.client.NpcEditorScreen;
import ralvavik.nexnpc.client.NpcEquipmentScreen;
import ralvavik.nexnpc.entity.NexNpc;
import ralvavik.nexnpc.menu.NpcEquipmentMenu;

/** J28: the editor's Equipment button opens the NPC's equipment menu, and an item moved in is worn. */
class EquipmentTest {
    @BeforeAll
    static void boot() {
        Game.boot();
    }

    @Test
    void itemMovedIntoSlotIsWorn() {
        Game.run("/npcpao create Smith");
        // The create command places the NPC at the player, so a search 8 blocks around the player
        // finds it; orElseThrow fails the test when no NPC there has the name.
        NexNpc npc = Game.player.serverLevel().getEntitiesOfClass(NexNpc.class, Game.player.getBoundingBox().inflate(8))
                .stream().filter(n -> n.settings().name().equals("Smith")).findFirst().orElseThrow();
        Game.edit(npc);
        assertInstanceOf(NpcEditorScreen.class, Game.mc.screen);
        Game.click("Appearance");
        Game.click("Equipment");
        assertInstanceOf(NpcEquipmentMenu.class, Game.player.containerMenu);
        assertInstanceOf(NpcEquipmentScreen.class, Game.mc.screen);

        Game.player.getInventory().setItem(0, new ItemStack(Items.BOW));
        // The hotbar is taken as the menu's last nine slots, so size minus 9 is hotbar slot 0,
        // where the bow was just put.
        int hotbar0 = Game.player.containerMenu.slots.size() - 9;
        Game.player.containerMenu.quickMoveStack(Game.player, hotbar0);
        assertEquals(Items.BOW, npc.getItemBySlot(EquipmentSlot.MAINHAND).getItem());
    }
}
