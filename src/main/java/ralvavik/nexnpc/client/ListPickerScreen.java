/*
 * A full-screen list of entries (id, label, optional icon), narrowed by a search box and scrolled
 * with the mouse wheel. Clicking a row passes its id to onPick, and the Any button passes the
 * empty string. Picking does not close this screen; onPick decides where to go next. Static
 * factories build entry lists from the item registry, the block registry or plain id strings. The
 * search responder stores a lowercased, trimmed query, and filter() rebuilds shown from all.
 * Rendering and click handling both index shown starting at scroll.
 */
package ralvavik.nexnpc.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

import ralvavik.nexnpc.NexNPC;

/**
 * Scrollable pick-list with a search box, generic over entries.
 */
public class ListPickerScreen extends Screen {
    /**
     * Row height in pixels, shared by layout, hit testing, scrolling and drawing.
     */
    private static final int ROW = 20;

    /** One pickable row. {@code icon} may be {@link ItemStack#EMPTY}. */
    public record Entry(String id, Component label, ItemStack icon) {
    }

    private final Screen back;
    private final List<Entry> all;
    private final Consumer<String> onPick;

    private List<Entry> shown;
    private EditBox search;
    private String query = "";
    private int scroll;
    private int x0, y0, w, rows;

    public ListPickerScreen(Screen back, Component title, List<Entry> entries, Consumer<String> onPick) {
        super(title);
        this.back = back;
        this.all = entries;
        this.onPick = onPick;
        // shown starts as the same list as all, and filter() returns to it whenever the query is
        // empty.
        this.shown = entries;
    }

    // ---- Factories ----

    /** All items (with stacks for icons). */
    public static List<Entry> items() {
        List<Entry> out = new ArrayList<>();
        for (Item item : BuiltInRegistries.ITEM) {
            // Air is skipped, so the list holds only real items.
            if (item == Items.AIR) continue;
            ItemStack s = new ItemStack(item);
            out.add(new Entry(BuiltInRegistries.ITEM.getKey(item).toString(), s.getHoverName(), s));
        }
        return out;
    }

    /** All blocks (icon via their item form). Air excluded. */
    public static List<Entry> blocks() {
        List<Entry> out = new ArrayList<>();
        for (Block block : BuiltInRegistries.BLOCK) {
            Item item = block.asItem();
            // A block without an item form gets no icon, and its row text then starts further
            // left.
            ItemStack icon = item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
            String id = BuiltInRegistries.BLOCK.getKey(block).toString();
            // Air is recognised by its id string, after the icon has been computed.
            if (id.equals("minecraft:air")) continue;
            out.add(new Entry(id, block.getName(), icon));
        }
        return out;
    }

    /** Id-string entries with a display name built from {@code prefix}. */
    public static List<Entry> ids(List<String> ids, String prefix) {
        List<Entry> out = new ArrayList<>();
        for (String id : ids) {
            // With an empty prefix the raw id is shown. Otherwise the translation key is prefix +
            // id with ':' replaced by '.', falling back to the id. For example, "p." and
            // "minecraft:zombie" give the key "p.minecraft.zombie".
            out.add(new Entry(id, prefix.isEmpty() ? Component.literal(id)
                    : Component.translatableWithFallback(prefix + id.replace(':', '.'), id), ItemStack.EMPTY));
        }
        return out;
    }

    // ---- Layout ----

    @Override
    protected void init() {
        // The list is up to 320 pixels wide with at least 10 pixels of margin. The rows fill the
        // height left after 60 pixels for the search box and buttons, with a minimum of 3. For
        // example, a height of 240 gives (240 - 30 - 60) / 20 = 7 rows.
        w = Math.min(320, width - 20);
        x0 = (width - w) / 2;
        y0 = 30;
        rows = Math.max(3, (height - y0 - 60) / ROW);

        // The search box is created once and only repositioned on later inits, so typed text and
        // the current filter survive a resize.
        if (search == null) {
            search = new EditBox(font, x0, y0, w, 18, Component.translatable(NexNPC.key("gui.search")));
            search.setHint(Component.translatable(NexNPC.key("gui.search")));
            search.setResponder(v -> {
                query = v.toLowerCase(Locale.ROOT).trim();
                filter();
            });
        }
        search.setPosition(x0, y0);
        search.setWidth(w);
        addRenderableWidget(search);
        // Focusing the search box lets typing filter the list straight away.
        setInitialFocus(search);

        // "Any" picks the empty id.
        addRenderableWidget(Button.builder(Component.translatable(NexNPC.key("gui.any")), b -> pick(""))
                .bounds(x0, height - 26, w / 2 - 2, 20).build());
        addRenderableWidget(Button.builder(Component.translatable(NexNPC.key("gui.cancel")), b -> onClose())
                .bounds(x0 + w / 2 + 2, height - 26, w / 2 - 2, 20).build());
    }

    private void filter() {
        // Labels are lowercased before matching, but ids are compared as they are against the
        // lowercased query. Scroll resets to 0 so a shorter result list is never viewed past its
        // end.
        shown = query.isEmpty() ? all
                : all.stream().filter(e -> e.id().contains(query)
                        || e.label().getString().toLowerCase(Locale.ROOT).contains(query)).toList();
        scroll = 0;
    }

    private void pick(String id) {
        onPick.accept(id);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        int top = y0 + 22;
        if (mx >= x0 && mx < x0 + w && my >= top && my < top + rows * ROW) {
            // The row comes from the pixel offset plus scroll. For example, with scroll 6, a click
            // 45 pixels below the top hits index 6 + 2 = 8. A click below the last entry falls
            // through to the widgets.
            int i = scroll + (int) ((my - top) / ROW);
            if (i < shown.size()) {
                pick(shown.get(i).id());
                return true;
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Each wheel notch moves 3 rows. The upper bound keeps the last page full and is 0 when
        // everything fits. For example, 50 entries with 7 rows allows scroll 0..43.
        scroll = Mth.clamp(scroll - (int) Math.signum(sy) * 3, 0, Math.max(0, shown.size() - rows));
        return true;
    }

    @Override
    public void onClose() {
        minecraft.setScreen(back);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // An opaque fill replaces the default background, so the screen behind is hidden.
        g.fill(0, 0, width, height, 0xFF1E1F22);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        g.drawCenteredString(font, title, width / 2, 12, 0xFFDFE1E5);

        int top = y0 + 22;
        g.fill(x0 - 1, top - 1, x0 + w + 1, top + rows * ROW + 1, 0xFF393B40);
        g.fill(x0, top, x0 + w, top + rows * ROW, 0xFF2B2D30);

        for (int r = 0; r < rows; r++) {
            int i = scroll + r;
            if (i >= shown.size()) break;
            Entry e = shown.get(i);
            int y = top + r * ROW;
            // The row under the mouse is highlighted with the same bounds the click test uses.
            if (mouseX >= x0 && mouseX < x0 + w && mouseY >= y && mouseY < y + ROW)
                g.fill(x0, y, x0 + w, y + ROW, 0xFF35373B);
            int tx = x0 + 6;
            // Rows with an icon move their text from 6 to 24 pixels in, making room for the
            // 16-pixel item.
            if (!e.icon().isEmpty()) {
                g.renderItem(e.icon(), x0 + 3, y + 2);
                tx = x0 + 24;
            }
            // The label and the id are each cut to the row width minus the left inset and 6 pixels
            // of right padding.
            g.drawString(font, font.plainSubstrByWidth(e.label().getString(), w - (tx - x0) - 6), tx, y + 3, 0xFFDFE1E5, false);
            g.drawString(font, font.plainSubstrByWidth(e.id(), w - (tx - x0) - 6), tx, y + 12, 0xFF6F737A, false);
        }

        if (shown.isEmpty()) {
            g.drawCenteredString(font, Component.translatable(NexNPC.key("texture.empty")), width / 2, top + 10, 0xFF9DA0A8);
        }
        // The number of matching entries is drawn right-aligned above the search box.
        String count = shown.size() + "";
        g.drawString(font, count, x0 + w - font.width(count), 18, 0xFF6F737A, false);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
