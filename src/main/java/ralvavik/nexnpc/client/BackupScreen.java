/*
 * Shows the server's companion backups as a searchable list with a preview of the highlighted
 * entry, and talks to the server only through CloneNet.Data packets whose "action" string names
 * the request. Server replies arrive through list, data and files: list refills and sorts the full
 * list, data builds the preview entity and files opens an import picker. Selecting a row stores
 * its UUID, clears the preview and asks for that backup's full data. init reruns on every
 * rebuildWidgets call, so the bottom bar's enabled state follows the selection, and the panel
 * bounds it computes drive all drawing and hit-testing.
 */
package ralvavik.nexnpc.client;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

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
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import ralvavik.nexnpc.NexNPC;
import ralvavik.nexnpc.clone.Backups;
import ralvavik.nexnpc.entity.NexNpc;
import ralvavik.nexnpc.network.CloneNet;
import ralvavik.nexnpc.quest.Match;

/**
 * The disk backups: a searchable list of backed-up companions and a
 * preview of the highlighted one, with the row's actions.
 */
public class BackupScreen extends Screen {

    /**
     * Row height in pixels, shared by drawing, click hit-testing and rows().
     */
    private static final int ROW = 16;

    /** Display order of the status codes. */
    private static final int[] ORDER = {Backups.MISSING, Backups.REMOVED, Backups.DEAD, Backups.RESPAWN,
            Backups.DELETED, Backups.LOADED, Backups.UNLOADED, Backups.ALIVE};

    private final Screen parent;
    /**
     * Every received entry, sorted by status rank then name; shown is the subset matching the
     * search, and visible row r maps to shown index scroll + r.
     */
    private final List<CompoundTag> all = new ArrayList<>();
    private final List<CompoundTag> shown = new ArrayList<>();
    /**
     * Stays false until the first list reply, so init requests the list only once despite
     * rerunning on rebuilds, and render can choose "loading" or "empty".
     */
    private boolean loaded;
    /**
     * Selection is kept by id rather than index, so it survives filtering, re-sorting and widget
     * rebuilds.
     */
    private UUID selected;
    /** The highlighted backup rebuilt as an entity, drawn in the preview panel. */
    private NexNpc preview;
    private EditBox search;
    /**
     * Index into shown of the top visible row, kept within 0 to shown.size() - rows().
     */
    private int scroll;
    /**
     * Panel bounds, recomputed in init.
     */
    private int x0;
    private int y0;
    private int x1;
    private int y1;

    public BackupScreen(Screen parent) {
        super(Component.translatable(NexNPC.key("backup.title")));
        this.parent = parent;
    }

    private static Component tr(String key) {
        return Component.translatable(NexNPC.key("backup." + key));
    }

    @Override
    protected void init() {
        // Panel is at most 400x240 and otherwise keeps an 8px margin; an 854x480 window gives x0 =
        // 227, y0 = 120.
        int w = Math.min(width - 16, 400);
        int h = Math.min(height - 16, 240);
        x0 = (width - w) / 2;
        y0 = (height - h) / 2;
        x1 = x0 + w;
        y1 = y0 + h;

        // init builds a new EditBox on each rebuild or resize, so the old query is carried over.
        String q = (search == null) ? "" : search.getValue();
        search = new EditBox(font, x1 - 136, y0 + 4, 130, 14, tr("search"));
        search.setHint(tr("search"));
        search.setValue(q);
        // Editing the query jumps back to the top before refiltering.
        search.setResponder(s -> {
            scroll = 0;
            filter();
        });
        addRenderableWidget(search);

        // Backup-wide actions (top bar).
        int hx = x1 - 140 - 150;
        // hx puts three 48px buttons at 50px steps ending at x1 - 142, just left of the search box
        // at x1 - 136.
        addRenderableWidget(Button.builder(tr("export"),
                        b -> request("backup_export", null))
                .bounds(hx, y0 + 3, 48, 16).tooltip(Tooltip.create(tr("export.desc"))).build());
        addRenderableWidget(Button.builder(tr("import"),
                        b -> request("backup_files", null))
                .bounds(hx + 50, y0 + 3, 48, 16).tooltip(Tooltip.create(tr("import.desc"))).build());
        // Purge sends a fixed 7-day window, but only after confirmation; both answers return to
        // this screen.
        addRenderableWidget(Button.builder(tr("purge"), b -> minecraft.setScreen(new ConfirmScreen(yes -> {
            if (yes) {
                CompoundTag tag = new CompoundTag();
                tag.putString("action", "backup_purge");
                tag.putInt("days", 7);
                PacketDistributor.sendToServer(new CloneNet.Data(tag));
            }
            minecraft.setScreen(this);
        }, tr("purge"), tr("purge.confirm")))).bounds(hx + 100, y0 + 3, 48, 16)
                .tooltip(Tooltip.create(tr("purge.desc"))).build());

        // Actions for the highlighted entry (bottom bar).
        int by = y1 - 26;
        // Read before the buttons are built, so with nothing selected the row actions start
        // disabled.
        boolean sel = current() != null;
        // Five buttons share the width after margins and gaps: w = 400 gives (400 - 28) / 5 = 74,
        // never below 60.
        int bw = Math.max(60, (w - 12 - 16) / 5);
        Button restore = addRenderableWidget(Button.builder(tr("restore"),
                        b -> send("backup_restore"))
                .bounds(x0 + 6, by, bw, 20).tooltip(Tooltip.create(tr("restore.desc"))).build());
        restore.active = sel;
        Button here = addRenderableWidget(Button.builder(tr("here"),
                        b -> send("backup_here"))
                .bounds(x0 + 6 + (bw + 4), by, bw, 20).tooltip(Tooltip.create(tr("here.desc"))).build());
        here.active = sel;
        Button go = addRenderableWidget(Button.builder(tr("go"),
                        b -> send("backup_go"))
                .bounds(x0 + 6 + 2 * (bw + 4), by, bw, 20).build());
        go.active = sel;
        Button forget = addRenderableWidget(Button.builder(tr("forget"), b -> forget())
                .bounds(x0 + 6 + 3 * (bw + 4), by, bw, 20).tooltip(Tooltip.create(tr("forget.desc"))).build());
        forget.active = sel;
        addRenderableWidget(Button.builder(Component.translatable(NexNPC.key("gui.close")), b -> onClose())
                .bounds(x0 + 6 + 4 * (bw + 4), by, bw, 20).build());

        // Skipped after the first list reply, so rebuilds do not refetch.
        if (!loaded) request("backup_list", null);
    }

    private void request(String action, UUID id) {
        CompoundTag tag = new CompoundTag();
        tag.putString("action", action);
        if (id != null) tag.putUUID("id", id);
        PacketDistributor.sendToServer(new CloneNet.Data(tag));
    }

    private void send(String action) {
        CompoundTag e = current();
        if (e == null) return;
        request(action, e.getUUID("id"));
        // Teleporting closes the GUI entirely instead of returning to the parent.
        if (action.equals("backup_go")) minecraft.setScreen(null);
    }

    private void forget() {
        CompoundTag e = current();
        if (e == null) return;
        // The id is captured now so the confirmation callback does not depend on the selection at
        // that time.
        UUID id = e.getUUID("id");
        minecraft.setScreen(new ConfirmScreen(yes -> {
            if (yes) {
                request("backup_forget", id);
                // The entry stays in all until the next list reply arrives.
                select(null);
            }
            minecraft.setScreen(this);
        }, tr("forget.confirm"), Component.literal(e.getString("name"))));
    }

    /** Lists the server's backup files to pick one to import. */
    public void files(ListTag files) {
        List<ListPickerScreen.Entry> out = new ArrayList<>();
        for (int i = 0; i < files.size(); i++) {
            // Each file name serves as both the picker's key and its label.
            out.add(new ListPickerScreen.Entry(files.getString(i),
                    Component.literal(files.getString(i)), ItemStack.EMPTY));
        }
        if (out.isEmpty()) {
            minecraft.player.displayClientMessage(tr("import.none"), false);
            return;
        }
        minecraft.setScreen(new ListPickerScreen(this, tr("import"), out, f -> {
            // Only a non-empty choice sends an import request.
            if (!f.isEmpty()) {
                CompoundTag tag = new CompoundTag();
                tag.putString("action", "backup_import");
                tag.putString("file", f);
                PacketDistributor.sendToServer(new CloneNet.Data(tag));
            }
            minecraft.setScreen(this);
        }));
    }

    /** Receives the backup list from the server. */
    public void list(ListTag entries) {
        all.clear();
        for (int i = 0; i < entries.size(); i++) all.add(entries.getCompound(i));
        // Statuses earlier in ORDER come first; ties sort by plain name ignoring case, so "alex"
        // precedes "Bob".
        all.sort(Comparator.<CompoundTag>comparingInt(e -> rank(e.getInt("status")))
                .thenComparing(e -> Match.plain(e.getString("name")), String.CASE_INSENSITIVE_ORDER));
        loaded = true;
        // A selection whose id vanished from the new list is dropped with its preview.
        if (selected != null && all.stream().noneMatch(e -> e.getUUID("id").equals(selected))) select(null);
        filter();
        // Reruns init; loaded is now true, so no second list request is sent.
        rebuildWidgets(); // the actions change with the selection
    }

    /** Receives the full data of a backup and builds its preview entity. */
    public void data(UUID id, CompoundTag d) {
        // Replies for a row no longer selected are dropped, so quick clicks cannot show a stale
        // preview.
        if (!id.equals(selected) || minecraft == null || minecraft.level == null) return;
        NexNpc npc = NexNPC.NPC.get().create(minecraft.level);
        if (npc == null) return;
        CompoundTag copy = d.copy();
        copy.remove("UUID"); // keep the preview from sharing the original's UUID
        // Loads from a copy, so the received tag is left unchanged.
        npc.load(copy);
        preview = npc;
    }

    private static int rank(int status) {
        // Unknown codes get ORDER.length and sort after every known status.
        for (int i = 0; i < ORDER.length; i++) if (ORDER[i] == status) return i;
        return ORDER.length;
    }

    private void filter() {
        shown.clear();
        // A case-insensitive substring match on plain names; an empty query keeps every entry.
        String q = (search == null) ? "" : Match.plain(search.getValue()).toLowerCase(Locale.ROOT);
        for (CompoundTag e : all) {
            if (!q.isEmpty() && !Match.plain(e.getString("name")).toLowerCase(Locale.ROOT).contains(q)) continue;
            shown.add(e);
        }
        // Re-clamped because a shorter list can leave scroll past its end.
        scroll = Mth.clamp(scroll, 0, Math.max(0, shown.size() - rows()));
    }

    private CompoundTag current() {
        if (selected == null) return null;
        // Searches all rather than shown, so a selection hidden by the filter keeps its preview
        // and actions.
        for (CompoundTag e : all) if (e.getUUID("id").equals(selected)) return e;
        return null;
    }

    private void select(UUID id) {
        selected = id;
        preview = null; // rebuilt once the data arrives
        // Clearing the selection sends nothing.
        if (id != null) request("backup_get", id);
    }

    private int rows() {
        // The list runs from y0 + 26 to y1 - 34; at h = 240 that is 180px, or 11 rows of 16, and
        // never fewer than 1.
        return Math.max(1, (y1 - 34 - (y0 + 26)) / ROW);
    }

    private int listW() {
        // Leaves 150px on the right for the preview panel.
        return x1 - x0 - 150; // the preview panel on the right
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        int lx = x0 + 6;
        int ly = y0 + 26;
        if (mx >= lx && mx < lx + listW() && my >= ly && my < ly + rows() * ROW) {
            // A click 40px below the list top hits row 40 / 16 = 2, offset by scroll.
            int i = scroll + (int) ((my - ly) / ROW);
            if (i < shown.size()) {
                select(shown.get(i).getUUID("id"));
                rebuildWidgets();
                return true;
            }
        }
        // Clicks outside the rows or below the last entry go to the widgets.
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // One row per wheel notch whatever the delta; wheel-up lowers scroll. The event is always
        // consumed.
        scroll = Mth.clamp(scroll - (int) Math.signum(sy), 0, Math.max(0, shown.size() - rows()));
        return true;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderTransparentBackground(g);
        // Border, body, then the top and bottom bars, each with a one-pixel divider.
        g.fill(x0 - 1, y0 - 1, x1 + 1, y1 + 1, 0xFF393B40);
        g.fill(x0, y0, x1, y1, 0xFF1E1F22);
        g.fill(x0, y0, x1, y0 + 22, 0xFF2B2D30);
        g.fill(x0, y0 + 22, x1, y0 + 23, 0xFF393B40);
        g.fill(x0, y1 - 32, x1, y1, 0xFF2B2D30);
        g.fill(x0, y1 - 32, x1, y1 - 31, 0xFF393B40);

        // The preview panel.
        int px = x0 + listW() + 12;
        // Border and gradient of the preview panel, inset between the two bars.
        g.fill(px - 1, y0 + 25, x1 - 5, y1 - 35, 0xFF393B40);
        g.fillGradient(px, y0 + 26, x1 - 6, y1 - 36, 0xFF141517, 0xFF26282C);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        g.drawString(font, title, x0 + 8, y0 + 7, 0xFFDFE1E5, false);

        int lx = x0 + 6;
        int ly = y0 + 26;
        int lw = listW();
        for (int r = 0; r < rows(); r++) {
            int i = scroll + r;
            if (i >= shown.size()) break;
            CompoundTag e = shown.get(i);
            int y = ly + r * ROW;
            boolean sel = e.getUUID("id").equals(selected);
            // The selected highlight wins over the hover highlight.
            if (sel) g.fill(lx, y, lx + lw, y + ROW - 1, 0xFF43454A);
            else if (mouseX >= lx && mouseX < lx + lw && mouseY >= y && mouseY < y + ROW)
                g.fill(lx, y, lx + lw, y + ROW - 1, 0xFF35373B);
            Component st = tr("status." + e.getInt("status"));
            int sw = font.width(st);
            // The name is cut short to leave room for the status label plus padding.
            g.drawString(font, font.plainSubstrByWidth(Match.plain(e.getString("name")), lw - sw - 16),
                    lx + 4, y + 4, 0xFFDFE1E5, false);
            // MISSING and REMOVED entries get the brighter label colour.
            g.drawString(font, st, lx + lw - sw - 4, y + 4,
                    e.getInt("status") == Backups.MISSING || e.getInt("status") == Backups.REMOVED
                            ? 0xFFDFE1E5 : 0xFF9DA0A8, false);
        }
        if (shown.isEmpty()) {
            g.drawString(font, tr(loaded ? "empty" : "loading"), lx + 4, ly + 4, 0xFF9DA0A8, false);
        }

        // Details and preview of the highlighted backup.
        CompoundTag cur = current();
        int px = x0 + lw + 12;
        int pw = x1 - 6 - px;
        int top = y0 + 26;
        int bottom = y1 - 36;
        if (cur != null) {
            BlockPos p = BlockPos.of(cur.getLong("pos"));
            String dim = cur.getString("dim");
            // Drops the namespace: "minecraft:overworld" becomes "overworld"; with no colon,
            // indexOf gives -1 and the whole string stays.
            dim = dim.substring(dim.indexOf(':') + 1);
            g.drawString(font, font.plainSubstrByWidth(
                    p.getX() + " " + p.getY() + " " + p.getZ() + "  " + dim, pw - 6),
                    px + 4, bottom - 22, 0xFF9DA0A8, false);
            // The time is read as epoch milliseconds and shown in the default time zone.
            String when = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(cur.getLong("time")));
            g.drawString(font, font.plainSubstrByWidth(tr("saved").getString() + " " + when, pw - 6),
                    px + 4, bottom - 11, 0xFF9DA0A8, false);
        }
        if (preview != null) {
            // At w = 400 the panel is 132px wide and 152px tall above the text, so scale = min(66,
            // 63.3) = 63.
            int scale = (int) Math.min(pw * 0.5F, (bottom - 26 - top) / 2.4F);
            // Copied to a local so the lambda captures this preview even if the field changes.
            NexNpc npc = preview;
            NexNpcRenderer.gui(() -> InventoryScreen.renderEntityInInventoryFollowsMouse(
                    g, px, top, px + pw, bottom - 26, scale, 0.0625F, mouseX, mouseY, npc));
        }
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps a single-player world running while the screen is open.
        return false;
    }
}
