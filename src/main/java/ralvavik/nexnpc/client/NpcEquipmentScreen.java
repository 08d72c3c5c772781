/*
 * Paints the equipment menu's background texture at the menu's position, then lets the base screen
 * draw the slots and items, and adds the hovered item's tooltip on top.
 */
package ralvavik.nexnpc.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

import ralvavik.nexnpc.NexNPC;
import ralvavik.nexnpc.menu.NpcEquipmentMenu;

/** Screen of the NPC equipment menu: a row of six equipment slots over the player's inventory. */
public class NpcEquipmentScreen extends AbstractContainerScreen<NpcEquipmentMenu> {
    private static final ResourceLocation BACKGROUND = NexNPC.id("textures/gui/equipment.png");

    public NpcEquipmentScreen(NpcEquipmentMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        // Copies the texture's top-left imageWidth by imageHeight region to leftPos and topPos,
        // the corner where the base screen places the menu.
        g.blit(BACKGROUND, leftPos, topPos, 0, 0, imageWidth, imageHeight);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        // The tooltip is drawn after super.render so that it appears over the slots, not under
        // them.
        renderTooltip(g, mouseX, mouseY);
    }
}
