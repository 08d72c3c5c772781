// Stand-in for Minecraft's InventoryMenu: the player's own inventory as a menu (hotbar and main slots only).
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    private static final int HOTBAR = 9;
    private static final int SLOTS = 36;
    private final Player owner;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        this.owner = owner;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col + (row + 1) * 9, 8 + col * 18, 84 + row * 18));
        }
        // Menu indexes are thus 0–26 for the main slots and 27–35 for the hotbar, whereas
        // Minecraft's InventoryMenu puts them at 9–35 and 36–44, after its crafting and armour
        // slots.
        for (int col = 0; col < HOTBAR; col++) addSlot(new Slot(inventory, col, 8 + col * 18, 142));
    }

    /** Shift-click moves between the main inventory and the hotbar. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack moved = stack.copy();
        boolean fromMain = index < SLOTS - HOTBAR;
        if (!moveItemStackTo(stack, fromMain ? SLOTS - HOTBAR : 0, fromMain ? SLOTS : SLOTS - HOTBAR, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        return moved;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }
}
