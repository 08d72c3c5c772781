// Stand-in for Minecraft's InventoryScreen: the survival inventory screen over the player's menu; entity previews draw nothing.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;

public class InventoryScreen extends AbstractContainerScreen<InventoryMenu> {
    public InventoryScreen(Player player) {
        super(inventoryMenu(player), player.getInventory(), Component.translatableWithFallback("container.crafting", "Crafting"));
        titleLabelX = 97;
    }

    /**
     * A player that is neither a LocalPlayer nor a ServerPlayer gets a null menu here. Vanilla
     * takes the player's own inventoryMenu.
     */
    private static InventoryMenu inventoryMenu(Player player) {
        if (player instanceof LocalPlayer local) {
            return local.inventoryMenu;
        }
        return player instanceof ServerPlayer server ? server.inventoryMenu : null;
    }

    /**
     * This draws nothing, where vanilla draws the inventory texture and the player model.
     */
    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(font, title, titleLabelX, titleLabelY, 0x404040, false);
    }

    public static void renderEntityInInventoryFollowsMouse(GuiGraphics graphics, int x1, int y1, int x2, int y2,
                                                           int scale, float yOffset, float mouseX, float mouseY,
                                                           LivingEntity entity) {
    }

    public static void renderEntityInInventoryFollowsAngle(GuiGraphics graphics, int x1, int y1, int x2, int y2,
                                                           int scale, float yOffset, float angleX, float angleY,
                                                           LivingEntity entity) {
    }
}
