/*
 * Lets the player browse named NPC clone snapshots in numbered tabs, preview one as a live entity,
 * and spawn it at a block position, delete it, or save a given NPC into a slot. Clones come either
 * from a local client store or from per-tab pages fetched from the server. A server page is
 * requested with a "list" packet and arrives through serverList, which caches it per tab and
 * rebuilds the widgets. init then refreshes the visible name list from that cache or from the
 * client store. Tab and storage mode are static, so they persist between openings of the screen.
 */
package ralvavik.nexnpc.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

import ralvavik.nexnpc.NexNPC;
import ralvavik.nexnpc.clone.Clones;
import ralvavik.nexnpc.entity.NexNpc;
import ralvavik.nexnpc.network.CloneNet;
import ralvavik.nexnpc.quest.Match;

/** View, spawn, save and delete NPC clones. */
public class CloneScreen extends Screen {
    /**
     * Height in pixels of one list row, shared by click hit-testing, scrolling and drawing so all
     * three line up.
     */
    private static final int ROW = 16;

    /**
     * Static so the last chosen tab survives closing and reopening the screen; tabs run from 1 to
     * Clones.TABS.
     */
    private static int tab = 1;
    /**
     * True reads the list from the local client store, false from cached server pages; static like
     * tab.
     */
    private static boolean client;

    private final BlockPos target; // spawn location, or null when only saving
    /**
     * Id of the NPC to save, or -1 in browse mode; saving() is true only when it is non-negative.
     */
    private final int saveNpc;
    private final String saveName;
    /**
     * Server pages keyed by tab, each mapping clone name to its stored tag; a missing key means
     * the page has not arrived, which render shows as loading and init uses to decide whether to
     * request it.
     */
    private final Map<Integer, Map<String, CompoundTag>> server = new HashMap<>();
    private final List<String> names = new ArrayList<>();

    /**
     * Name of the highlighted clone or null; the spawn and delete buttons are only active while it
     * is set.
     */
    private String selected;
    /**
     * Entity built from the selected clone's tag and drawn in the right-hand panel; null when
     * nothing is selected or it could not be built.
     */
    private NexNpc preview;
    /**
     * Kept across rebuilds so typed text survives; it is created only on the first init in save
     * mode.
     */
    private EditBox nameBox;
    private int scroll;
    private int x0, y0, x1, y1;

    /** Clone browser opened from a spawn site. */
    public CloneScreen(BlockPos target) { this(target, -1, ""); }

    /** Save the known-id NPC into a slot; no spawning. */
    public CloneScreen(int npc, String name) { this(null, npc, name); }

    private CloneScreen(BlockPos target, int npc, String name) {
        super(Component.translatable(NexNPC.key("cloner.title")));
        this.target = target;
        this.saveNpc = npc;
        this.saveName = name;
    }

    private boolean saving() { return saveNpc >= 0; }

    private static Component tr(String key) {
        return Component.translatable(NexNPC.key("cloner." + key));
    }

    @Override
    protected void init() {
        // The panel is capped at 360 by 230 and keeps an 8-pixel margin on small windows, e.g. a
        // window 300 wide gives w = 284 and x0 = 8.
        int w = Math.min(width - 16, 360), h = Math.min(height - 16, 230);
        x0 = (width - w) / 2;
        y0 = (height - h) / 2;
        x1 = x0 + w;
        y1 = y0 + h;

        // Tab buttons share the width left after reserving 120 pixels, capped at 22 each.
        int tw = Math.min(22, (w - 120) / Clones.TABS);
        for (int i = 1; i <= Clones.TABS; i++) {
            final int t = i;
            // Clearing the selection before loading keeps the preview from showing a clone from
            // the old tab.
            Button b = addRenderableWidget(Button.builder(Component.literal(String.valueOf(i)), btn -> {
                tab = t;
                select(null);
                load();
                rebuildWidgets();
            }).bounds(x0 + 6 + (i - 1) * tw, y0 + 4, tw - 2, 16).build());
            b.active = tab != i;
        }

        // Label and tooltip show the mode in effect when the widgets were last built.
        addRenderableWidget(Button.builder(tr(client ? "client" : "server"), btn -> {
            client = !client;
            select(null);
            load();
            rebuildWidgets();
        }).bounds(x1 - 96, y0 + 4, 90, 16).tooltip(
                Tooltip.create(tr(client ? "client.desc" : "server.desc"))).build());

        // Must run before the buttons below, because it may clear selected, which their enablement
        // reads.
        refreshNames();

        int by = y1 - 26;
        if (saving()) {
            if (nameBox == null) {
                nameBox = new EditBox(font, 0, 0, 10, 20, tr("name"));
                nameBox.setMaxLength(Clones.MAX_NAME);
                // Falls back to "NPC" when the name has no plain text; otherwise it strips & or §
                // formatting codes before cleaning.
                nameBox.setValue(Clones.clean(Match.plain(saveName).isEmpty() ? "NPC"
                        : saveName.replaceAll("(?i)[&§][0-9a-fk-or]", "")));
            }
            nameBox.setPosition(x0 + 6, by);
            nameBox.setWidth(w - 200);
            addRenderableWidget(nameBox);
            addRenderableWidget(Button.builder(tr("save"), b -> save())
                    .bounds(x1 - 188, by, 90, 20).build());
        } else {
            Button spawn = addRenderableWidget(Button.builder(tr("spawn"), b -> spawn())
                    .bounds(x0 + 6, by, 90, 20).build());
            // Spawning needs both a selection and a spawn position, so it stays disabled in a
            // screen opened without a target.
            spawn.active = selected != null && target != null;
            Button del = addRenderableWidget(Button.builder(tr("delete"), b -> delete())
                    .bounds(x0 + 100, by, 80, 20).build());
            del.active = selected != null;
        }
        addRenderableWidget(Button.builder(Component.translatable(NexNPC.key("gui.close")), b -> onClose())
                .bounds(x1 - 94, by, 88, 20).build());

        // Requests the page only when it is not yet cached, so the rebuild triggered by serverList
        // does not send another list request.
        if (!client && !server.containsKey(tab)) load();
    }

    private void load() {
        // Client mode only rereads local names; server mode sends a request whose reply reaches
        // serverList later.
        if (client) {
            refreshNames();
            return;
        }
        var tag = new CompoundTag();
        tag.putString("action", "list");
        tag.putInt("tab", tab);
        PacketDistributor.sendToServer(new CloneNet.Data(tag));
    }

    /** Server page arrived. */
    public void serverList(int t, ListTag list) {
        // LinkedHashMap keeps the server's order for display; a repeated name keeps its first
        // position but takes the later entry's data.
        Map<String, CompoundTag> map = new LinkedHashMap<>();
        for (int i = 0; i < list.size(); i++) {
            map.put(list.getCompound(i).getString("name"), list.getCompound(i).getCompound("data"));
        }
        server.put(t, map);
        // Only a page for the visible tab in server mode triggers a rebuild; other pages are just
        // cached.
        if (t == tab && !client) rebuildWidgets();
    }

    /** A clone was stored; refreshes the local list. */
    public void stored() {
        // Only client mode rebuilds here, which reruns refreshNames against the local store.
        if (client) rebuildWidgets();
    }

    private void refreshNames() {
        names.clear();
        if (client) names.addAll(ClientClones.names(tab));
        else names.addAll(server.getOrDefault(tab, Map.of()).keySet());
        // Drops a selection that is no longer listed, e.g. after a tab switch or a delete.
        if (selected != null && !names.contains(selected)) select(null);
        // Clamps scroll so the last page stays full: 20 names with 10 visible rows allow scroll 0
        // to 10, and fewer names than rows force 0.
        scroll = Mth.clamp(scroll, 0, Math.max(0, names.size() - rows()));
    }

    private CompoundTag data(String name) {
        return client ? ClientClones.read(tab, name) : server.getOrDefault(tab, Map.of()).get(name);
    }

    private void select(String name) {
        selected = name;
        preview = null;
        // Any missing piece (no name, no level, no stored tag, no entity) leaves preview null.
        if (name == null || minecraft == null || minecraft.level == null) return;
        CompoundTag d = data(name);
        if (d == null) return;
        NexNpc npc = NexNPC.NPC.get().create(minecraft.level);
        if (npc == null) return;
        // Works on a copy so removing UUID leaves the cached or stored tag intact, and the preview
        // does not take the saved entity's UUID.
        CompoundTag copy = d.copy();
        copy.remove("UUID");
        npc.load(copy);
        preview = npc;
    }

    private void save() {
        String name = Clones.clean(nameBox.getValue());
        // A name that cleans to empty is ignored and the screen stays open.
        if (name.isEmpty()) return;
        var tag = new CompoundTag();
        tag.putString("action", "save");
        tag.putInt("tab", tab);
        tag.putString("name", name);
        tag.putInt("npc", saveNpc);
        tag.putBoolean("client", client);
        PacketDistributor.sendToServer(new CloneNet.Data(tag));
        onClose();
    }

    private void spawn() {
        CompoundTag d = data(selected);
        if (d == null || target == null) return;
        var tag = new CompoundTag();
        tag.putString("action", "spawn");
        tag.putInt("tab", tab);
        tag.putString("name", selected);
        tag.putBoolean("client", client);
        // Only client-mode clones send their tag with the request; server-mode spawns are
        // identified by tab and name alone.
        if (client) tag.put("data", d);
        tag.putLong("pos", target.asLong());
        // The player's facing turned 180 degrees, so the spawned NPC faces back toward the player.
        tag.putFloat("yaw", minecraft.player.getYRot() + 180f);
        PacketDistributor.sendToServer(new CloneNet.Data(tag));
        onClose();
    }

    private void delete() {
        // Captured now because the confirm callback runs later, after selected may have changed.
        String name = selected;
        minecraft.setScreen(new ConfirmScreen(yes -> {
            if (yes) {
                if (client) ClientClones.delete(tab, name);
                else {
                    var tag = new CompoundTag();
                    tag.putString("action", "delete");
                    tag.putInt("tab", tab);
                    tag.putString("name", name);
                    PacketDistributor.sendToServer(
                            new CloneNet.Data(tag));
                    // Removes the entry from the cache at once, so the list updates without
                    // waiting for a new server page.
                    Map<String, CompoundTag> map = server.get(tab);
                    if (map != null) map.remove(name);
                }
                select(null);
            }
            // Showing this screen again reruns init, which rebuilds the list with the deletion
            // applied.
            minecraft.setScreen(this);
        }, tr("delete.confirm"), Component.literal(name)));
    }

    /**
     * Rows fit between the tab bar at y0 + 26 and the footer at y1 - 34; with h = 230 that is 170
     * / 16 = 10 rows, and at least 1.
     */
    private int rows() { return Math.max(1, (y1 - 34 - (y0 + 26)) / ROW); }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        int lx = x0 + 6, ly = y0 + 26;
        if (mx >= lx && mx < lx + listW() && my >= ly && my < ly + rows() * ROW) {
            // Row under the cursor plus scroll gives the name index; clicks below the last name
            // fall through to the widgets.
            int i = scroll + (int) ((my - ly) / ROW);
            if (i < names.size()) {
                select(names.get(i));
                // In save mode, clicking an existing name copies it into the box for reuse as the
                // save name.
                if (saving()) nameBox.setValue(names.get(i));
                rebuildWidgets();
                return true;
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Each wheel event moves one row whatever the delta's size; a positive sy scrolls up.
        scroll = Mth.clamp(scroll - (int) Math.signum(sy), 0, Math.max(0, names.size() - rows()));
        return true;
    }

    /**
     * List width is the panel width minus 120 pixels reserved for the preview column on the right.
     */
    private int listW() { return x1 - x0 - 120; }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderTransparentBackground(g);
        g.fill(x0 - 1, y0 - 1, x1 + 1, y1 + 1, 0xFF393B40);
        g.fill(x0, y0, x1, y1, 0xFF1E1F22);
        g.fill(x0, y0, x1, y0 + 22, 0xFF2B2D30);
        g.fill(x0, y0 + 22, x1, y0 + 23, 0xFF393B40);
        g.fill(x0, y1 - 32, x1, y1, 0xFF2B2D30);
        g.fill(x0, y1 - 32, x1, y1 - 31, 0xFF393B40);
        int px = x0 + listW() + 12;
        g.fill(px - 1, y0 + 25, x1 - 5, y1 - 35, 0xFF393B40);
        g.fillGradient(px, y0 + 26, x1 - 6, y1 - 36, 0xFF141517, 0xFF26282C);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        int lx = x0 + 6, ly = y0 + 26, lw = listW();
        for (int r = 0; r < rows(); r++) {
            int i = scroll + r;
            if (i >= names.size()) break;
            String n = names.get(i);
            int y = ly + r * ROW;
            if (n.equals(selected)) g.fill(lx, y, lx + lw, y + ROW - 1, 0xFF43454A);
            else if (mouseX >= lx && mouseX < lx + lw && mouseY >= y && mouseY < y + ROW) {
                g.fill(lx, y, lx + lw, y + ROW - 1, 0xFF35373B);
            }
            // Long names are cut to fit the row, leaving 4 pixels of padding on each side.
            g.drawString(font, font.plainSubstrByWidth(n, lw - 8), lx + 4, y + 4, 0xFFDFE1E5, false);
        }
        if (names.isEmpty()) {
            // With no names shown, an uncached server page reads as loading and everything else as
            // empty.
            g.drawString(font, tr(!client && !server.containsKey(tab) ? "loading" : "empty"),
                    lx + 4, ly + 4, 0xFF9DA0A8, false);
        }
        if (preview != null) {
            int px = x0 + lw + 12, pw = x1 - 6 - px;
            int top = y0 + 26, bottom = y1 - 36;
            // Fits the entity to the preview box; with a 360 by 230 panel, pw = 102 and the height
            // is 168, giving min(61.2, 70.0) = 61.
            int scale = (int) Math.min(pw * 0.6f, (bottom - top) / 2.4f);
            NexNpc npc = preview;
            NexNpcRenderer.gui(() -> InventoryScreen.renderEntityInInventoryFollowsMouse(
                    g, px, top, px + pw, bottom, scale, 0.0625f, mouseX, mouseY, npc));
        }
    }

    @Override public boolean isPauseScreen() { return false; }
}
