// Stand-in for Minecraft's AbstractContainerScreen: a screen over a menu; slot clicks go to the server twin's open menu, whose contents the client menu then copies.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen implements MenuAccess<T> {
    protected int imageWidth = 176;
    protected int imageHeight = 166;
    protected int titleLabelX = 8;
    protected int titleLabelY = 6;
    protected int inventoryLabelX = 8;
    protected int inventoryLabelY = imageHeight - 94;
    protected final T menu;
    protected final Component playerInventoryTitle = Component.translatableWithFallback("container.inventory", "Inventory");
    protected int leftPos;
    protected int topPos;

    public AbstractContainerScreen(T menu, Inventory playerInventory, Component title) {
        super(title);
        this.menu = menu;
    }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Only the background, widgets and labels are drawn here. Vanilla also draws each slot's
        // item, the hovered-slot highlight and the stack carried on the cursor.
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.pose().pushPose();
        graphics.pose().translate((float) leftPos, (float) topPos, 0.0F);
        renderLabels(graphics, mouseX, mouseY);
        graphics.pose().popPose();
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(graphics, mouseX, mouseY, partialTick);
        renderBg(graphics, partialTick, mouseX, mouseY);
    }

    protected abstract void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY);

    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(font, title, titleLabelX, titleLabelY, 0x404040, false);
        graphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0x404040, false);
    }

    protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        Slot slot = findSlot(mouseX, mouseY);
        if (menu.getCarried().isEmpty() && slot != null && slot.hasItem()) {
            graphics.renderTooltip(font, slot.getItem(), mouseX, mouseY);
        }
    }

    private Slot findSlot(double mouseX, double mouseY) {
        if (menu == null) {
            return null;
        }
        for (Slot slot : menu.slots) {
            double x = mouseX - leftPos;
            double y = mouseY - topPos;
            if (x >= slot.x - 1 && x < slot.x + 17 && y >= slot.y - 1 && y < slot.y + 17) {
                return slot;
            }
        }
        return null;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (super.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        Slot slot = findSlot(mouseX, mouseY);
        // A click that misses every slot is simply left unhandled. Vanilla throws the carried
        // stack when the click lands outside the window, and it also handles middle clicks, drag
        // splitting and double-click collection.
        if (slot == null || (button != 0 && button != 1)) {
            return false;
        }
        slotClicked(slot, slot.index, button, hasShiftDown() ? ClickType.QUICK_MOVE : ClickType.PICKUP);
        return true;
    }

    // Stand-in for the click packet: the server's menu takes the click, then this menu copies its slots.
    protected void slotClicked(Slot slot, int slotId, int button, ClickType type) {
        LocalPlayer player = minecraft.player;
        ServerPlayer twin = player == null ? null : player.serverPlayer();
        if (twin != null && twin.containerMenu != null && twin.containerMenu.containerId == menu.containerId) {
            twin.containerMenu.clicked(slotId, button, type, twin);
            twin.containerMenu.broadcastChanges();
            copyContents(twin.containerMenu, menu);
        } else if (player != null) {
            menu.clicked(slotId, button, type, player);
        }
    }

    // Stand-in for the content packet: copies the server menu's slots (those not shared with it) and carried stack.
    public static void copyContents(AbstractContainerMenu from, AbstractContainerMenu to) {
        for (int i = 0; i < Math.min(from.slots.size(), to.slots.size()); i++) {
            Slot source = from.slots.get(i);
            Slot target = to.slots.get(i);
            if (source.container != target.container) {
                target.set(source.getItem().copy());
            }
        }
        to.setCarried(from.getCarried().copy());
    }

    @Override
    public void onClose() {
        if (minecraft.player != null) {
            minecraft.player.closeContainer();
        }
        super.onClose();
    }

    @Override
    public T getMenu() {
        return menu;
    }

    public int getGuiLeft() {
        return leftPos;
    }

    public int getGuiTop() {
        return topPos;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
