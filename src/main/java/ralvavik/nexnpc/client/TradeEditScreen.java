/*
 * Edits a shop decoded from the given tag, changing its trades directly as widgets change. Save
 * encodes the shop into a "shop_set" packet for the server; cancel returns without sending. init
 * rebuilds every widget from the shop on each change: enabled and restock controls, then one row
 * per visible trade with three item slots, a stock box, move-up and delete. A scroll offset
 * chooses which trades are visible. The visible slot buttons are also kept in a list so render can
 * draw their tooltips last.
 */
package ralvavik.nexnpc.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import ralvavik.nexnpc.NexNPC;
import ralvavik.nexnpc.network.RoleNet;
import ralvavik.nexnpc.role.Shop;

/** Visual trade editor — item slots with hover tooltips, scrollable for up to 27 trades. */
public class TradeEditScreen extends Screen {
    /**
     * Height in pixels of one trade row.
     */
    private static final int ROW = 22;
    private final Screen back;
    private final int npc;
    private final Shop shop;
    /**
     * Slot buttons of the rows now shown. This list is refilled on each init and read by render
     * for tooltips.
     */
    private final List<ItemSlotButton> slots = new ArrayList<>();
    private int scroll;
    private int rows;
    private int x0;
    private int top;

    public TradeEditScreen(Screen back, CompoundTag d) {
        super(Component.translatable(NexNPC.key("shop.edit_title")));
        this.back = back;
        this.npc = d.getInt("npc");
        // Decoding needs the client level's registries, so the screen can only be built while a
        // level is loaded.
        this.shop = Shop.fromTag(d.getCompound("shop"), Minecraft.getInstance().level.registryAccess());
    }

    private static Component tr(String key) { return Component.translatable(NexNPC.key("shop." + key)); }

    @Override
    protected void init() {
        // init runs on every rebuild, so old slots are dropped first to avoid drawing tooltips for
        // rows no longer shown.
        slots.clear();
        int w = Math.min(320, width - 20);
        x0 = (width - w) / 2;

        addRenderableWidget(CycleButton.onOffBuilder(shop.enabled)
                .withTooltip(v -> Tooltip.create(tr("enabled.desc")))
                .create(x0, 30, 150, 20, tr("enabled"), (b, v) -> shop.enabled = v));
        EditBox restock = new EditBox(font, x0 + w - 50, 30, 50, 20, tr("restock"));
        restock.setMaxLength(5);
        // Only up to five digits pass the filter, so parseInt below cannot fail and the value
        // stays at 99999 or below. An empty box stores 0.
        restock.setFilter(s -> s.matches("\\d{0,5}"));
        restock.setValue(String.valueOf(shop.restockMinutes));
        restock.setTooltip(Tooltip.create(tr("restock.desc")));
        restock.setResponder(v -> shop.restockMinutes = v.isEmpty() ? 0 : Integer.parseInt(v));
        addRenderableWidget(restock);

        top = 70;
        // Rows fit between y 70 and a 34 px bottom margin. For height 240, 136/22 gives 6 rows;
        // there are never fewer than 2.
        rows = Math.max(2, (height - top - 34) / ROW);
        // Keeps scroll in range after deletions or a resize. At most, the last trade sits on the
        // bottom row.
        scroll = Mth.clamp(scroll, 0, Math.max(0, shop.trades.size() - rows));

        for (int r = 0; r < rows; r++) {
            int i = scroll + r;
            if (i >= shop.trades.size()) break;
            Shop.Trade t = shop.trades.get(i);
            int y = top + r * ROW;
            // The getters and setters capture the Trade object rather than its index, so slot
            // edits reach the right trade.
            slot(x0 + 22, y, () -> t.costA, s -> t.costA = s);
            slot(x0 + 44, y, () -> t.costB, s -> t.costB = s);
            slot(x0 + 92, y, () -> t.result, s -> t.result = s);
            EditBox stock = new EditBox(font, x0 + w - 98, y, 50, 18, tr("stock"));
            stock.setMaxLength(5);
            stock.setFilter(s -> s.matches("\\d{0,5}"));
            // A stock of 0 shows an empty box with the ∞ hint, and clearing the box stores 0
            // again.
            stock.setValue(t.stock > 0 ? String.valueOf(t.stock) : "");
            stock.setHint(Component.literal("∞").withStyle(ChatFormatting.DARK_GRAY));
            stock.setTooltip(Tooltip.create(tr("stock.desc")));
            stock.setResponder(v -> t.stock = v.isEmpty() ? 0 : Integer.parseInt(v));
            addRenderableWidget(stock);
            addRenderableWidget(Button.builder(Component.literal("▲"), b -> {
                // Swaps the trade with the one above it. The button is disabled on the first
                // trade, so i-1 is never negative.
                Collections.swap(shop.trades, i, i - 1); rebuildWidgets();
            }).bounds(x0 + w - 44, y, 14, 18).build()).active = i > 0;
            addRenderableWidget(Button.builder(Component.literal("✖"), b -> {
                // Removes the trade by identity. The rebuild then clamps scroll to the shorter
                // list.
                shop.trades.remove(t); rebuildWidgets();
            }).bounds(x0 + w - 26, y, 20, 18).build());
        }

        int by = height - 26;
        // The label shows the count against Shop.MAX, and the button is disabled once that limit
        // is reached.
        addRenderableWidget(Button.builder(tr("add").copy().append(" (" + shop.trades.size() + "/" + Shop.MAX + ")"), b -> {
            shop.trades.add(new Shop.Trade());
            // Scrolls to the end so the new trade is on screen.
            scroll = Math.max(0, shop.trades.size() - rows);
            rebuildWidgets();
        }).bounds(x0, by, w / 3 - 2, 20).build()).active = shop.trades.size() < Shop.MAX;
        addRenderableWidget(Button.builder(Component.translatable(NexNPC.key("canvas.save")), b -> save())
                .bounds(x0 + w / 3, by, w / 3 - 2, 20).build());
        addRenderableWidget(Button.builder(Component.translatable(NexNPC.key("gui.cancel")), b -> onClose())
                .bounds(x0 + 2 * w / 3, by, w / 3, 20).build());
    }

    private void slot(int x, int y, Supplier<ItemStack> get, Consumer<ItemStack> set) {
        ItemSlotButton b = new ItemSlotButton(this, x, y, get, set);
        slots.add(b);
        addRenderableWidget(b);
    }

    private void save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("action", "shop_set");
        tag.putInt("npc", npc);
        tag.put("shop", shop.toTag(minecraft.level.registryAccess()));
        PacketDistributor.sendToServer(new RoleNet.Data(tag));
        // Closes right after sending, so changes made after a save need another save.
        onClose();
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Any nonzero wheel delta moves exactly one row; a positive delta moves up. The event is
        // always consumed, even at the limits.
        int next = Mth.clamp(scroll - (int) Math.signum(sy), 0, Math.max(0, shop.trades.size() - rows));
        if (next != scroll) { scroll = next; rebuildWidgets(); }
        return true;
    }

    @Override
    public void onClose() { minecraft.setScreen(back); }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Ui.screen(g, width, height);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        g.drawCenteredString(font, title, width / 2, 8, 0xffdfe1e5);
        // Right-aligns the restock label so it ends 6 px left of the restock box, which starts at
        // x0+w-50.
        g.drawString(font, tr("restock"), x0 + Math.min(320, width - 20) - 56 - font.width(tr("restock")), 36, 0xff9da0a8, false);
        int w = Math.min(320, width - 20);
        g.drawString(font, tr("cost"), x0 + 22, top - 12, 0xff9da0a8, false);
        g.drawString(font, tr("gives"), x0 + 92, top - 12, 0xff9da0a8, false);
        g.drawString(font, tr("stock"), x0 + w - 98, top - 12, 0xff9da0a8, false);

        for (int r = 0; r < rows; r++) {
            int i = scroll + r;
            if (i >= shop.trades.size()) break;
            int y = top + r * ROW;
            Shop.Trade t = shop.trades.get(i);
            // The row number turns red when Trade.valid reports the trade as invalid.
            g.drawString(font, (i + 1) + ".", x0, y + 5, t.valid() ? 0xff9da0a8 : 0xffe57373, false);
            g.drawString(font, "+", x0 + 39, y + 5, 0xff9da0a8, false);
            g.drawString(font, "➜", x0 + 72, y + 5, 0xffdfe1e5, false);
        }
        if (shop.trades.isEmpty())
            g.drawCenteredString(font, tr("empty"), width / 2, top + 10, 0xff9da0a8);

        // Tooltips are drawn after every widget so they appear on top.
        for (ItemSlotButton s : slots) s.tooltip(g, mouseX, mouseY);
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
