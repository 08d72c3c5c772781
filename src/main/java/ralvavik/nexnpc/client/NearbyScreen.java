/*
 * Shows a server-provided snapshot of nearby NPCs and sends per-NPC actions back to the server by
 * entity id. init filters the snapshot by the search text into shown, pages it, and adds four
 * action buttons per row. render paints the row backgrounds, a live model when that NPC is loaded
 * in the client level, the coloured name, and the title with distance. The snapshot is never
 * refreshed here; only a confirmed delete removes an entry locally.
 */
package ralvavik.nexnpc.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

import ralvavik.nexnpc.NexNPC;
import ralvavik.nexnpc.entity.NexNpc;
import ralvavik.nexnpc.entity.NpcSettings;
import ralvavik.nexnpc.network.Network;

/** Paginated, searchable list of nearby NPCs with name + title + distance and quick Edit / Goto / Bring / Destroy. */
public class NearbyScreen extends Screen {

    /**
     * Row pitch in pixels; each row background is ROW - 2 tall and its buttons sit 5 pixels into
     * the row.
     */
    private static final int ROW = 30;
    private int perPage = 6;

    /**
     * Private copy, so dropping a deleted NPC leaves the caller's list untouched.
     */
    private final List<Network.NearbyEntry> entries;
    /**
     * Entries matching the current query, rebuilt on every init and read by render, so buttons and
     * drawn rows agree on which entry is on which row.
     */
    private final List<Network.NearbyEntry> shown = new ArrayList<>();
    private EditBox search;
    private String query = "";
    private int page;
    private int left;
    private int top;

    public NearbyScreen(List<Network.NearbyEntry> entries) {
        super(Component.translatable(NexNPC.key("nearby.title")));
        this.entries = new ArrayList<>(entries);
    }

    @Override
    protected void init() {
        left = width / 2 - 170;
        top = 44;

        // Created once and kept across rebuilds so the typed query survives; typing resets to page
        // 0 and puts focus back on the box after the rebuild.
        if (search == null) {
            search = new EditBox(font, left, 22, 340, 16, Component.translatable(NexNPC.key("gui.search")));
            search.setHint(Component.translatable(NexNPC.key("gui.search")));
            search.setResponder(v -> {
                query = v;
                page = 0;
                rebuildWidgets();
                setFocused(search);
            });
        }
        search.setPosition(left, 22);
        addRenderableWidget(search);

        // At least two rows; e.g. height 260 gives (260 - 44 - 32) / 30 = 6.
        perPage = Math.max(2, (height - top - 32) / ROW);
        shown.clear();
        String q = query.toLowerCase(Locale.ROOT).trim();
        for (var e : entries) {
            // The name is turned into its coloured component and flattened to plain text before
            // lowercasing, so matching runs on the displayed name.
            String plain = NpcSettings.colored(e.name()).getString().toLowerCase(Locale.ROOT);
            if (q.isEmpty() || plain.contains(q)) {
                shown.add(e);
            }
        }

        // Ceiling division with a minimum of one page, then page is clamped, so if a delete
        // empties the last page the view falls back one page.
        int pages = Math.max(1, (shown.size() + perPage - 1) / perPage);
        page = Math.min(page, pages - 1);
        for (int i = 0; i < perPage; i++) {
            int index = page * perPage + i;
            if (index >= shown.size()) {
                break;
            }
            var e = shown.get(index);
            int y = top + i * ROW + 5;
            // The button block is right-aligned: four 42-pixel buttons 2 pixels apart span 174
            // pixels, starting 176 pixels from the row's right edge.
            int bx = left + 340 - 176;
            addRenderableWidget(Button.builder(tr("edit"), b -> action(e, Network.ACTION_EDIT)).bounds(bx, y, 42, 20).build());
            addRenderableWidget(Button.builder(tr("goto"), b -> action(e, Network.ACTION_GOTO)).bounds(bx + 44, y, 42, 20)
                    .tooltip(Tooltip.create(tr("goto.desc"))).build());
            // Bring closes the screen after sending, and Goto closes inside action; Edit only
            // sends and leaves this screen open.
            addRenderableWidget(Button.builder(tr("bring"), b -> {
                action(e, Network.ACTION_BRING);
                onClose();
            }).bounds(bx + 88, y, 42, 20).tooltip(Tooltip.create(tr("bring.desc"))).build());
            // Delete asks first. On yes it sends the action and drops the entry locally. Either
            // answer returns to this screen, whose init then rebuilds the rows from the shortened
            // list.
            addRenderableWidget(Button.builder(Component.literal("✖"), b -> minecraft.setScreen(new ConfirmScreen(yes -> {
                if (yes) {
                    action(e, Network.ACTION_DELETE);
                    entries.remove(e);
                }
                minecraft.setScreen(this);
            }, Component.translatable(NexNPC.key("gui.delete_confirm")),
                    Component.translatable(NexNPC.key("gui.delete_confirm_msg"), NpcSettings.colored(e.name())))))
                    .bounds(bx + 132, y, 42, 20).build());
        }

        // The bottom bar sits 6 pixels below the last row slot, fixed however many rows are
        // filled.
        int by = top + perPage * ROW + 6;
        addRenderableWidget(Button.builder(Component.literal("<"), b -> {
            page--;
            rebuildWidgets();
        }).bounds(left, by, 20, 20).build()).active = page > 0;
        addRenderableWidget(Button.builder(Component.literal(">"), b -> {
            page++;
            rebuildWidgets();
        }).bounds(left + 24, by, 20, 20).build()).active = page < pages - 1;
        addRenderableWidget(Button.builder(Component.translatable(NexNPC.key("gui.close")), b -> onClose())
                .bounds(left + 270, by, 70, 20).build());
    }

    private void action(Network.NearbyEntry e, int action) {
        // The packet carries only the entity id and the action code.
        PacketDistributor.sendToServer(new Network.NpcAction(e.id(), action));
        if (action == Network.ACTION_GOTO) {
            onClose();
        }
    }

    private static Component tr(String key) {
        return Component.translatable(NexNPC.key("nearby." + key));
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Ui.screen(g, width, height);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        // The count covers every remaining entry, not just those matching the search.
        g.drawCenteredString(font, title.copy().append(" (" + entries.size() + ")"), width / 2, 8, 0xFFE0B040);
        if (shown.isEmpty()) {
            g.drawCenteredString(font, tr("empty"), width / 2, top + 40, 0xFFA0A0A0);
        }
        for (int i = 0; i < perPage; i++) {
            int index = page * perPage + i;
            if (index >= shown.size()) {
                break;
            }
            var e = shown.get(index);
            int y = top + i * ROW;
            // Row shades alternate by on-page index, and a 2-pixel accent strip marks the left
            // edge.
            g.fill(left, y, left + 340, y + ROW - 2, (i & 1) == 0 ? 0xA0141820 : 0xA01A2029);
            g.fill(left, y, left + 2, y + ROW - 2, 0xFFE0B040);

            // The model is drawn only when that id is currently loaded as an NPC in the client
            // level; otherwise the row shows text alone.
            if (minecraft.level != null && minecraft.level.getEntity(e.id()) instanceof NexNpc npc) {
                NexNpcRenderer.gui(() -> InventoryScreen.renderEntityInInventoryFollowsMouse(g, left + 4, y + 1,
                        left + 28, y + ROW - 3, 12, 0.0625f, mouseX, mouseY, npc));
            }
            g.drawString(font, NpcSettings.colored(e.name()), left + 32, y + 5, -1);
            String sub = e.title().isEmpty() ? "" : NpcSettings.colored(e.title()).getString() + "  ";
            // Title and distance are clipped to 124 pixels to stay clear of the buttons; an empty
            // title leaves just the distance in metres.
            g.drawString(font, font.plainSubstrByWidth(sub + e.distance() + "m", 124), left + 32, y + 16, 0xFF9EA7B3);
        }
    }
}
