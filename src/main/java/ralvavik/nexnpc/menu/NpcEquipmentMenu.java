/*
 * Builds the container menu for an NPC's worn items. On the client, six slots are bound to a plain
 * container; on the server, they are bound to a view that reads and writes the NPC's equipment
 * directly. Then come 27 main-inventory slots and 9 hotbar slots. Menu indices 0-5 are the NPC,
 * 6-32 the main inventory and 33-41 the hotbar, and quickMoveStack depends on that order.
 */
package ralvavik.nexnpc.menu;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import ralvavik.nexnpc.NexNPC;
import ralvavik.nexnpc.entity.Boss;
import ralvavik.nexnpc.entity.NexNpc;

/**
 * The NPC's six equipment slots, in Boss.SLOTS order, above the player's inventory. On the client
 * the NPC slots are a plain container that the server fills.
 */
public class NpcEquipmentMenu extends AbstractContainerMenu {
    private static final int NPC_SLOTS = Boss.SLOTS.length;
    private final NexNpc npc;

    public NpcEquipmentMenu(int id, Inventory inv) {
        this(id, inv, new SimpleContainer(NPC_SLOTS), null);
    }

    public NpcEquipmentMenu(int id, Inventory inv, NexNpc npc) {
        this(id, inv, new Worn(npc), npc);
    }

    private NpcEquipmentMenu(int id, Inventory inv, Container equipment, NexNpc npc) {
        super(NexNPC.EQUIPMENT_MENU.get(), id);
        this.npc = npc;
        // Slot i sits at x = 35 + 18i, so the six slots span x 35 to 125 along y 20.
        for (int i = 0; i < NPC_SLOTS; i++) {
            addSlot(new Slot(equipment, i, 35 + i * 18, 20));
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // The inventory index col + row * 9 + 9 skips the hotbar's 0-8. For example, row
                // 2, col 8 is inventory slot 35, drawn at x 152, y 120.
                addSlot(new Slot(inv, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inv, col, 8 + col * 18, 142));
        }
    }

    /** Shift-click moves between the NPC's slots and the player's inventory. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack moved = stack.copy();
        boolean fromNpc = index < NPC_SLOTS;
        // Items from the NPC go to menu indices 6 to 41. The reverse flag makes them fill from the
        // end, so the hotbar is tried before the main inventory. Items from the player go to
        // indices 0 to 5. moveItemStackTo shrinks the stack in place and returns false if nothing
        // moved.
        if (!moveItemStackTo(stack, fromNpc ? NPC_SLOTS : 0, fromNpc ? slots.size() : NPC_SLOTS, fromNpc)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        // Returns the stack as it was before the move; EMPTY instead signals that nothing moved.
        return moved;
    }

    @Override
    public boolean stillValid(Player player) {
        // && binds tighter than ||. So the client menu, with a null npc, is always valid.
        // Otherwise the NPC must be alive and within 8 blocks, since 64 is 8 squared.
        return npc == null || npc.isAlive() && player.distanceToSqr(npc) <= 64.0;
    }

    /** Reads and writes the items the NPC wears. */
    private record Worn(NexNpc npc) implements Container {
        private static EquipmentSlot slot(int i) {
            // The index picks a name from Boss.SLOTS, and EquipmentSlot.byName turns that name
            // into the slot. So the array's order is the order of the menu's first six slots.
            return EquipmentSlot.byName(Boss.SLOTS[i]);
        }

        @Override
        public int getContainerSize() {
            return NPC_SLOTS;
        }

        @Override
        public boolean isEmpty() {
            for (int i = 0; i < NPC_SLOTS; i++) {
                if (!getItem(i).isEmpty()) return false;
            }
            return true;
        }

        @Override
        public ItemStack getItem(int i) {
            return npc.getItemBySlot(slot(i));
        }

        @Override
        public ItemStack removeItem(int i, int count) {
            // split takes up to count items off the stack that getItem returns and hands them back
            // as a new stack.
            return getItem(i).split(count);
        }

        @Override
        public ItemStack removeItemNoUpdate(int i) {
            ItemStack stack = getItem(i);
            setItem(i, ItemStack.EMPTY);
            return stack;
        }

        @Override
        public void setItem(int i, ItemStack stack) {
            npc.setItemSlot(slot(i), stack);
        }

        @Override
        public void setChanged() {
        }

        @Override
        public boolean stillValid(Player player) {
            // Only liveness is checked here; the distance limit is in the menu's own stillValid.
            return npc.isAlive();
        }

        @Override
        public void clearContent() {
            for (int i = 0; i < NPC_SLOTS; i++) setItem(i, ItemStack.EMPTY);
        }
    }
}
