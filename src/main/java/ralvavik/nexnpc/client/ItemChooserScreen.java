/*
 * Lets the player choose an item stack and a count, either by clicking a slot in a grid of their
 * own inventory or by searching every registered item through ListPickerScreen. The screen edits a
 * private copy held in current. The count box, a slot click, a search pick and Clear all rewrite
 * that copy. Done hands a further copy to onPick and returns to the previous screen, while Cancel
 * and closing return without calling onPick.
 */
package ralvavik.nexnpc.client;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

import ralvavik.nexnpc.NexNPC;

public class ItemChooserScreen extends Screen {
    private final Screen back;
    private final Consumer<ItemStack> onPick;
    private ItemStack current;
    private EditBox count;
    private int x0, y0;

    public ItemChooserScreen(Screen back, ItemStack current, Consumer<ItemStack> onPick) {
        super(Component.translatable(NexNPC.key("chooser.title")));
        this.back = back;
        // The copy keeps edits here away from the caller's stack until Done passes the result
        // back.
        this.current = current.copy();
        this.onPick = onPick;
    }

    private static Component tr(String key) {
        return Component.translatable(NexNPC.key("chooser." + key));
    }

    @Override
    protected void init() {
        // The layout is a 180-pixel column centred on screen. y0 is kept at 30 or more so the
        // content stays below the title drawn at y 8. For example, a height of 200 gives 100 - 90
        // = 10, which is raised to 30.
        x0 = width / 2 - 90;
        y0 = Math.max(30, height / 2 - 90);

        // Count and selected slot
        String old = count == null ? String.valueOf(Math.max(1, current.getCount())) : count.getValue();
        // init runs again on every resize, so the text of the previous box is carried into the new
        // one. On the first run the stack count is used, with a minimum of 1, so an empty stack
        // with count 0 shows "1".
        count = new EditBox(font, x0 + 120, y0, 60, 18, tr("count"));
        count.setMaxLength(2);
        // The empty string is allowed so the box can be cleared while typing. The responder then
        // hits NumberFormatException and leaves the stack count unchanged.
        count.setFilter(s -> s.isEmpty() || s.matches("\\d{1,2}"));
        count.setValue(old);
        count.setResponder(v -> {
            try {
                // The typed value is clamped to 1..max stack size. For example, "99" on a 16-stack
                // sets 16, but the box still shows 99. An empty selection ignores the box.
                if (!current.isEmpty()) current.setCount(Mth.clamp(Integer.parseInt(v), 1, current.getMaxStackSize()));
            } catch (NumberFormatException ignored) {
            }
        });
        addRenderableWidget(count);

        // Buttons
        int by = y0 + 22 + 4 * 20 + 8;
        // The buttons sit below the grid: three main rows plus the hotbar row (4 × 20) and an
        // 8-pixel gap. Search opens the item list, and its callback receives the picked id, or ""
        // from the picker's Any button.
        addRenderableWidget(Button.builder(tr("search"), b -> minecraft.setScreen(new ListPickerScreen(
                this, tr("search"), ListPickerScreen.items(), id -> {
            // An empty or unparseable id leaves the selection as it was. Both cases come back to
            // this screen.
            ResourceLocation rl = id.isEmpty() ? null : ResourceLocation.tryParse(id);
            if (rl != null) set(new ItemStack(BuiltInRegistries.ITEM.get(rl)));
            minecraft.setScreen(this);
        }))).bounds(x0, by, 88, 20).build());
        addRenderableWidget(Button.builder(tr("clear"), b -> {
            // The count box is reset to "1" so that the next search pick, which reads the box
            // through set, starts at 1.
            current = ItemStack.EMPTY;
            count.setValue("1");
        }).bounds(x0 + 92, by, 88, 20).build());
        addRenderableWidget(Button.builder(Component.translatable(NexNPC.key("gui.done")), b -> {
            onPick.accept(current.copy());
            minecraft.setScreen(back);
        }).bounds(x0, by + 24, 88, 20).build());
        addRenderableWidget(Button.builder(Component.translatable(NexNPC.key("gui.cancel")), b -> onClose())
                .bounds(x0 + 92, by + 24, 88, 20).build());
    }

    /**
     * Applies the currently typed count to a newly picked item, clamped to that item's stack
     * limit, and writes the result back into the box. For example, a count of 32 on an item that
     * stacks to 1 becomes 1. An unparseable box counts as 1.
     */
    private void set(ItemStack s) {
        int n = 1;
        try {
            n = Integer.parseInt(count.getValue());
        } catch (NumberFormatException ignored) {
        }
        current = s.copyWithCount(Mth.clamp(n, 1, s.getMaxStackSize()));
        count.setValue(String.valueOf(current.getCount()));
    }

    // ---- Inventory grid ----

    /** @return absolute inventory slot index hit, -1 if none. */
    private int slotAt(double mx, double my) {
        // Rows 0–2 map to main inventory slots 9–35 and row 3 maps to hotbar slots 0–8, drawn 4
        // pixels lower. Cells are 18 pixels wide on a 20-pixel pitch, so the 2-pixel gaps hit
        // nothing. For example, row 1, column 2 gives 9 + 9 + 2 = 20.
        int gy = y0 + 22;
        for (int r = 0; r < 4; r++) for (int c = 0; c < 9; c++) {
            int x = x0 + c * 20, y = gy + r * 20 + (r == 3 ? 4 : 0);
            if (mx >= x && mx < x + 18 && my >= y && my < y + 18) return r == 3 ? c : 9 + r * 9 + c;
        }
        return -1;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        int slot = slotAt(mx, my);
        // A click on any slot is consumed even when the slot is empty, so it does not reach the
        // widgets underneath.
        if (slot >= 0) {
            ItemStack s = minecraft.player.getInventory().getItem(slot);
            if (!s.isEmpty()) {
                // The whole stack is taken, including its count, and the box is updated to match.
                current = s.copy();
                count.setValue(String.valueOf(current.getCount()));
            }
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(back);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Ui.screen(g, width, height);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Background and widgets are drawn first so the labels, preview and grid land on top of
        // them.
        super.render(g, mouseX, mouseY, partialTick);
        g.drawCenteredString(font, title, width / 2, 8, 0xFFDFE1E5);
        g.drawString(font, tr("selected"), x0, y0 + 5, 0xFF9DA0A8, false);
        // Current selection preview
        int sx = x0 + 96;
        // An 18×18 frame sits around the 16-pixel item preview.
        g.fill(sx - 1, y0 - 1, sx + 17, y0 + 17, 0xFF393B40);
        if (!current.isEmpty()) {
            g.renderItem(current, sx, y0);
            g.renderItemDecorations(font, current, sx, y0);
        }

        // Grid
        int gy = y0 + 22;
        ItemStack hover = ItemStack.EMPTY;
        for (int r = 0; r < 4; r++) for (int c = 0; c < 9; c++) {
            // This must use the same slot mapping and offsets as slotAt, or clicks and highlights
            // would point at different slots.
            int slot = r == 3 ? c : 9 + r * 9 + c;
            int x = x0 + c * 20, y = gy + r * 20 + (r == 3 ? 4 : 0);
            ItemStack s = minecraft.player.getInventory().getItem(slot);
            boolean hot = mouseX >= x && mouseX < x + 18 && mouseY >= y && mouseY < y + 18;
            g.fill(x, y, x + 18, y + 18, hot ? 0xFF35373B : 0xFF2B2D30);
            if (!s.isEmpty()) {
                g.renderItem(s, x + 1, y + 1);
                g.renderItemDecorations(font, s, x + 1, y + 1);
                // The hovered stack is remembered and its tooltip drawn after the whole grid, so
                // the tooltip is not covered by later cells.
                if (hot) hover = s;
            }
        }

        // The help text sits about 22 pixels below the Done/Cancel row, which ends at gy + 132.
        g.drawCenteredString(font, tr("help"), width / 2, gy + 80 + 30 + 44, 0xFF9DA0A8);
        // An inventory tooltip takes priority. Otherwise hovering the 16-pixel preview shows the
        // selected stack.
        if (!hover.isEmpty()) g.renderTooltip(font, hover, mouseX, mouseY);
        else if (!current.isEmpty() && mouseX >= sx && mouseX < sx + 16 && mouseY >= y0 && mouseY < y0 + 16)
            g.renderTooltip(font, current, mouseX, mouseY);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running behind the screen in single player.
        return false;
    }
}
