/*
 * Shows an NPC's shop from a server tag and sends buy requests back. read decodes the tag into a
 * Shop, keeps an unfiltered copy of the trades in all, then removes invalid trades from the list
 * that is shown. update runs read again and rebuilds the widgets whenever new state arrives. Each
 * visible row gets a buy button whose packet carries the NPC id, the trade's position in all and a
 * repeat count. render draws each row's costs, result, name and remaining stock, and then a
 * tooltip for the item under the mouse.
 */
package ralvavik.nexnpc.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import ralvavik.nexnpc.NexNPC;
import ralvavik.nexnpc.entity.NpcSettings;
import ralvavik.nexnpc.network.RoleNet;
import ralvavik.nexnpc.role.Shop;

public class ShopScreen extends Screen {
    private static final int ROW = 24;
    /**
     * NPC id read from the tag's "npc" entry and sent back in every buy packet.
     */
    final int npc;
    private Shop shop;
    /** The trades as the server lists them, invalid ones included; a buy names its trade by this index. */
    private java.util.List<Shop.Trade> all;
    private int scroll;
    private int rows;
    private int x0;
    private int w;
    private int top;

    public ShopScreen(CompoundTag d) {
        super(NpcSettings.colored(d.getString("name")));
        this.npc = d.getInt("npc");
        read(d);
    }

    private void read(CompoundTag d) {
        // Uses the client level's registry access, so a level must be loaded when the screen is
        // built or updated.
        shop = Shop.fromTag(d.getCompound("shop"), Minecraft.getInstance().level.registryAccess());
        // Copied before removeIf runs, so filtering the shown list leaves this one unchanged. Only
        // the references are copied, so both lists share the same Trade objects.
        all = java.util.List.copyOf(shop.trades);
        // Drop invalid trades before showing them.
        shop.trades.removeIf(t -> !t.valid());
    }

    public void update(CompoundTag d) {
        read(d);
        rebuildWidgets();
    }

    private static Component tr(String key) {
        return Component.translatable(NexNPC.key("shop." + key));
    }

    @Override
    protected void init() {
        w = Math.min(300, width - 20);
        x0 = (width - w) / 2;
        top = 34;
        // Rows that fit between the title band and the close button, never fewer than 2: a height
        // of 250 gives (250 - 68) / 24 = 7 rows.
        rows = Math.max(2, (height - top - 34) / ROW);
        scroll = Mth.clamp(scroll, 0, Math.max(0, shop.trades.size() - rows));

        for (int r = 0; r < rows; r++) {
            int i = scroll + r;
            if (i >= shop.trades.size()) break;
            Shop.Trade t = shop.trades.get(i);
            int y = top + r * ROW;
            // Greyed out when the player can't pay or the trade is sold out.
            int can = Shop.affordable(minecraft.player.getInventory(), t);
            // Only a limited trade can sell out; an unlimited trade never counts as sold out.
            boolean soldOut = t.limited() && t.left <= 0;
            var buy = Button.builder(tr(soldOut ? "sold_out_short" : "buy"), b -> {
                        CompoundTag tag = new CompoundTag();
                        tag.putString("action", "buy");
                        tag.putInt("npc", npc);
                        // Maps the shown position back to the server's position. If trade 1 of 3
                        // was invalid and dropped, the second shown row holds trade 2 and sends
                        // index 2.
                        tag.putInt("index", all.indexOf(t));
                        // Holding shift asks for 64 repeats of the trade in one request instead of
                        // 1.
                        tag.putInt("times", hasShiftDown() ? 64 : 1);
                        PacketDistributor.sendToServer(new RoleNet.Data(tag));
                    })
                    .bounds(x0 + w - 70, y + 2, 66, 20)
                    .tooltip(Tooltip.create(tr("buy.desc")))
                    .build();
            // The button is enabled only when stock remains and affordable returns a positive
            // count for the player's inventory.
            buy.active = !soldOut && can > 0;
            addRenderableWidget(buy);
        }
        addRenderableWidget(Button.builder(Component.translatable(NexNPC.key("gui.close")), b -> onClose())
                .bounds(width / 2 - 50, height - 26, 100, 20)
                .build());
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        int next = Mth.clamp(scroll - (int) Math.signum(sy), 0, Math.max(0, shop.trades.size() - rows));
        if (next != scroll) {
            scroll = next;
            rebuildWidgets();
        }
        return true;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Dim the world without blurring it.
        renderTransparentBackground(g);
        // The panel's bottom edge follows the visible rows and always leaves room for at least one
        // row, which keeps the empty message inside it: 3 trades with 7 rows give 34 + 72 + 4 =
        // 110.
        int y1 = top + Math.min(rows, Math.max(1, shop.trades.size())) * ROW + 4;
        // Draws in layers: a 1-pixel grey frame, the dark body inset by one pixel, then a lighter
        // band up to y 26 behind the title.
        g.fill(x0 - 7, 5, x0 + w + 7, y1 + 3, 0xFF393B40);
        g.fill(x0 - 6, 6, x0 + w + 6, y1 + 2, 0xFF1E1F22);
        g.fill(x0 - 6, 6, x0 + w + 6, 26, 0xFF2B2D30);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        g.drawCenteredString(font, title, width / 2, 12, 0xFFDFE1E5);
        // Keeps the last item found under the mouse. The tooltip is drawn after every row so that
        // no later row paints over it.
        ItemStack hover = ItemStack.EMPTY;
        for (int r = 0; r < rows; r++) {
            int i = scroll + r;
            if (i >= shop.trades.size()) break;
            Shop.Trade t = shop.trades.get(i);
            int y = top + r * ROW;
            // Odd rows get a lighter stripe so neighbouring trades are easy to tell apart.
            if (r % 2 == 1) g.fill(x0 - 2, y, x0 + w + 2, y + ROW, 0xFF2B2D30);
            hover = item(g, t.costA, x0 + 4, y + 4, mouseX, mouseY, hover);
            // The second cost slot and its "+" are drawn only when the trade has a second cost.
            if (!t.costB.isEmpty()) {
                g.drawString(font, "+", x0 + 26, y + 8, 0xFF9DA0A8, false);
                hover = item(g, t.costB, x0 + 34, y + 4, mouseX, mouseY, hover);
            }
            g.drawString(font, "➜", x0 + 60, y + 8, 0xFFDFE1E5, false);
            hover = item(g, t.result, x0 + 74, y + 4, mouseX, mouseY, hover);
            g.drawString(
                    font,
                    font.plainSubstrByWidth(t.result.getHoverName().getString(), w - 170),
                    x0 + 96,
                    y + 4,
                    0xFFDFE1E5,
                    false);
            if (t.limited()) {
                g.drawString(
                        font,
                        tr("left").getString() + " " + t.left + "/" + t.stock,
                        x0 + 96,
                        y + 14,
                        t.left > 0 ? 0xFF9DA0A8 : 0xFFE57373,
                        false);
            }
        }
        if (shop.trades.isEmpty()) g.drawCenteredString(font, tr("nothing"), width / 2, top + 8, 0xFF9DA0A8);
        if (!hover.isEmpty()) g.renderTooltip(font, hover, mouseX, mouseY);
    }

    private ItemStack item(GuiGraphics g, ItemStack s, int x, int y, int mx, int my, ItemStack hover) {
        if (s.isEmpty()) return hover;
        g.renderItem(s, x, y);
        g.renderItemDecorations(font, s, x, y);
        // Hit test over the 16×16 item square; when the mouse is outside it, the earlier hover
        // result is passed through unchanged.
        return mx >= x && mx < x + 16 && my >= y && my < y + 16 ? s : hover;
    }
}
