// Stand-in for Minecraft's LocalPlayer: the client twin of the local ServerPlayer (same id, name, UUID, inventory, position).
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    public Input input = new Input();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    protected final Minecraft minecraft;
    private final ServerPlayer twin;

    // Stand-in constructor: the twin of a server player.
    public LocalPlayer(Minecraft minecraft, ClientLevel level, ServerPlayer twin) {
        super(level, twin.getGameProfile());
        this.minecraft = minecraft;
        this.twin = twin;
        this.connection = new ClientPacketListener(this);
        this.inventoryMenu = new InventoryMenu(twin.getInventory(), false, this);
        this.containerMenu = inventoryMenu;
        setId(twin.getId());
        syncFromServer();
    }

    // Stand-in: the server player this player mirrors.
    public ServerPlayer serverPlayer() {
        return twin;
    }

    // Stand-in: copies the server player's position and rotation, as the server's movement packets would.
    public void syncFromServer() {
        setOldPosAndRot();   // the client tick keeps the last position for interpolation before moving
        setPos(twin.getX(), twin.getY(), twin.getZ());
        setYRot(twin.getYRot());
        setXRot(twin.getXRot());
    }

    // Closes the open menu here and, as the close packet would, on the server twin.
    public void closeContainer() {
        twin.closeContainer();
        containerMenu = inventoryMenu;
    }

    @Override
    public Inventory getInventory() {
        return twin.getInventory();
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return twin.getItemBySlot(slot);
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        minecraft.gui.getChat().addMessage(message);
    }

    @Override
    public boolean isSpectator() {
        return twin.isSpectator();
    }

    @Override
    public boolean isCreative() {
        return twin.isCreative();
    }
}
