/*
 * Edits one NPC in a centered modal window: the constructor copies its settings and stats into
 * mutable fields and string maps, and init() lays out a tab rail plus the widgets of the selected
 * page, placing most of them cell by cell through next(). Widget callbacks write into those
 * fields, and most settings changes call npc.preview with a NpcSettings rebuilt by
 * currentSettings(). save() folds boss, loot and stat text back into the stats object and sends
 * settings and stats together in one SaveNpc packet; onClose restores the original settings unless
 * saved is set. The equipment, faction, dialog and global buttons call save() before sending their
 * request or opening another screen. Tab switches and structural edits call rebuildWidgets(),
 * which re-runs init(), so any per-page state that must survive is kept in fields, not in widgets.
 */
package ralvavik.nexnpc.client;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

import ralvavik.nexnpc.NexNPC;
import ralvavik.nexnpc.entity.Boss;
import ralvavik.nexnpc.entity.NexNpc;
import ralvavik.nexnpc.entity.NpcSettings;
import ralvavik.nexnpc.entity.NpcStats;
import ralvavik.nexnpc.faction.Faction;
import ralvavik.nexnpc.network.Network;

/** Tabbed NPC editor: a rail of page icons on the left, a framed live preview of the NPC and
 *  two columns of settings beside it. */
public class NpcEditorScreen extends Screen {

    /**
     * Upper bound for rowH; the dialog page also uses it directly as the offset of its second row.
     */
    private static final int ROW = 24;   // body row pitch (widgets are 20 tall)
    /**
     * Tab buttons are SIDE - 2 wide, and page content starts at cx0 = px0 + SIDE + 6.
     */
    private static final int SIDE = 40;  // category rail width
    // Layout rectangles, computed in init() to fit the actual screen.
    private int top, colA, colB, cw = 150, rowH = ROW, rows = 6, px0, py0, px1, py1, cx0;

    /**
     * The entity whose id goes into every packet; it also receives preview calls and is drawn in
     * the preview frame.
     */
    private final NexNpc npc;
    /**
     * Settings as they were when the editor opened: the fallback for unparsable radius and scale
     * text, and what onClose previews again when nothing was saved.
     */
    private final NpcSettings original;
    /**
     * Changed in place by the stat, flag, faction, respawn, boss and loot widgets, then serialized
     * by save().
     */
    private final NpcStats stats;
    private final List<Faction> factions;
    /**
     * Static, so the next editor opened starts on the page that was last selected.
     */
    private static NpcStats.Page lastPage = NpcStats.Page.GENERAL;

    /**
     * Id to name for every dialog the screen was given; used to filter, list and label dialogs.
     */
    private final Map<Integer, String> dialogs;
    /**
     * Ordered dialog ids this NPC uses. The constructor drops ids missing from dialogs, and the
     * add paths cap the list at 16.
     */
    private final List<Integer> npcDialogs;
    /**
     * Zero-based index of the five-row dialog page shown; dialogPage() clamps it on every rebuild.
     */
    private int dialogPage;

    /**
     * Raw edit-box text under the keys name, title, skin, scale and radius. Numbers stay as typed
     * and are only parsed in currentSettings(), so a half-typed value never clears the box.
     */
    private final Map<String, String> text = new HashMap<>();
    /**
     * Raw text per stat, parsed back in save() with the stat's current value as the fallback.
     */
    private final Map<NpcStats.Stat, String> statText = new EnumMap<>(NpcStats.Stat.class);
    /**
     * Plain text drawn by render(); init() clears it because each rebuild adds the labels again.
     */
    private final List<Label> labels = new ArrayList<>();
    private NpcStats.Page page = lastPage;

    /**
     * These fields mirror the NpcSettings components, and currentSettings() assembles them into a
     * new settings object.
     */
    private NpcSettings.SkinMode skinMode;
    private boolean slim;
    private String model;
    /**
     * Head, body, arms, legs, in the order the Parts constructor takes them.
     */
    private float[] parts;
    /**
     * Replaced by the VoiceScreen callback, which then previews the result.
     */
    NpcSettings.Voice voice;
    private NpcSettings.Movement movement;
    private boolean look;
    private NpcSettings.NameVisibility nameVisibility;
    private boolean invulnerable;
    /**
     * Stays as loaded until the set-home button stores the NPC's current block position.
     */
    private Optional<BlockPos> home;
    /**
     * This same list object, not a copy, is handed to RouteView and RouteScreen. The add button
     * caps it at 32 points.
     */
    private final List<BlockPos> points;
    private boolean randomOrder;
    private int nameColor, titleColor;

    /**
     * Set by save() and by a confirmed delete; onClose only reverts the preview while it is false.
     */
    private boolean saved;
    /**
     * Cell cursor consumed by next(); init() resets it to 0 before each page is built.
     */
    private int slot;

    /** Loot rows being edited; loaded from the stats on the first visit of the LOOT page. */
    private final List<net.minecraft.world.item.ItemStack> lootItems = new ArrayList<>();
    /**
     * Parallel to lootItems: the entry at the same index is that row's drop chance, from 0 to 100.
     */
    private final List<Integer> lootChance = new ArrayList<>();
    /**
     * Rebuilt on each loot() call; render() reads these to draw icons and hover tooltips.
     */
    private final List<int[]> lootIcons = new ArrayList<>(); // x, y, item index
    /**
     * Once true, lootItems survive rebuilds and save() rewrites stats.drops from them. If the LOOT
     * page is never opened, save() leaves the drops untouched.
     */
    private boolean lootLoaded;

    /**
     * Read from stats.boss on the first visit to the BOSS page; while null, save() leaves
     * stats.boss as it is.
     */
    private Boss boss;

    public NpcEditorScreen(NexNpc npc, NpcSettings settings, NpcStats stats,
                           List<Faction> factions, Map<Integer, String> dialogs) {
        super(Component.translatable(NexNPC.key("gui.editor")));
        this.npc = npc;
        this.original = settings;
        this.stats = stats;
        this.factions = factions;
        this.dialogs = dialogs;
        // A dialog id missing from the known map would have no name to show, so it is dropped here
        // and is not sent back on save.
        this.npcDialogs = new ArrayList<>(settings.dialogs());
        npcDialogs.removeIf(id -> !dialogs.containsKey(id));
        this.model = settings.model();
        this.voice = settings.voice();
        this.points = new ArrayList<>(settings.motion().points());
        this.randomOrder = settings.motion().randomOrder();
        this.nameColor = settings.colors().name();
        this.titleColor = settings.colors().title();
        var p = settings.parts();
        // Copied into a plain array so the sliders can write single parts; currentSettings() wraps
        // it in Parts again.
        this.parts = new float[] {p.head(), p.body(), p.arms(), p.legs()};
        this.skinMode = settings.skinMode();
        this.slim = settings.slim();
        this.movement = settings.movement();
        this.look = settings.lookAtPlayers();
        this.nameVisibility = settings.nameVisibility();
        this.invulnerable = settings.invulnerable();
        this.home = settings.home();
        text.put("name", settings.name());
        text.put("title", settings.title());
        text.put("skin", settings.skin());
        // Numbers are stored as text because the edit boxes read and write these strings directly.
        text.put("scale", String.valueOf(settings.scale()));
        text.put("radius", String.valueOf(settings.motion().radius()));
        // Each stat is shown in its own format, so statText holds one entry for every stat whether
        // or not its page is opened.
        for (NpcStats.Stat s : NpcStats.Stat.values()) {
            statText.put(s, s.format(stats.get(s)));
        }
    }

    @Override
    protected void init() {
        // init() runs again on every rebuild and resize, and labels from the previous layout would
        // otherwise still be drawn.
        labels.clear();
        // Hand the route being edited to the client renderer while the editor is open.
        RouteView.editing = npc;
        RouteView.editingPoints = points;
        // Each page's first next() call must land in column A, row 0.
        slot = 0;
        NpcStats.Page[] pages = NpcStats.Page.values();
        // A centered modal window sized to the screen — the world stays visible around it.
        int pw = Math.min(width - 12, 480), ph = Math.min(height - 12, 252);
        // For a 640×360 screen: pw = 480, ph = 252, px0 = 80, py0 = 54, px1 = 560, py1 = 306, cx0
        // = 126, top = 82.
        px0 = (width - pw) / 2;
        py0 = (height - ph) / 2;
        px1 = px0 + pw;
        py1 = py0 + ph;
        cx0 = px0 + SIDE + 6;
        top = py0 + 28;
        // Two columns, each as wide as the window allows, the rows compressed to fit.
        colA = cx0 + 90;
        // Two columns plus 6 px gaps must fit to the right of colA. With colA = 216 and px1 = 560,
        // (560 - 6 - 216 - 6) / 2 = 166 is capped to 150, and narrow screens never go below 90.
        cw = Math.max(90, Math.min(150, (px1 - 6 - colA - 6) / 2));
        colB = colA + cw + 6;
        // Six rows (seven for the General page of a route, which needs 14 cells) must fit above
        // the footer. The floor of 21 keeps 20-tall widgets apart. In the example, 166 / 6 = 27 is
        // capped to 24.
        rows = page == NpcStats.Page.GENERAL && movement == NpcSettings.Movement.ROUTE ? 7 : 6;
        rowH = Math.max(21, Math.min(ROW, (py1 - 34 - top) / rows));

        // Tabs shrink to share the rail: a 252-tall window split over nine pages gives (252 - 46)
        // / 9 = 22 px each, and never more than 32.
        int tab = Math.min(32, (py1 - py0 - 46) / pages.length);
        for (int i = 0; i < pages.length; i++) {
            // Each button is tab - 2 tall, which leaves a 2 px gap between tabs.
            addRenderableWidget(new TabButton(px0 + 3, py0 + 5 + i * tab, tab - 2, pages[i]));
        }
        // Global settings panel: bottom of the rail, out of the category stack's way.
        addRenderableWidget(new IconButton(px0 + 3, py1 - 34, 38, 30, "global", 0xFFFFD37F, () -> {
            // Sends the pending edits and sets saved before this screen is replaced.
            save();
            minecraft.setScreen(new GlobalScreen(npc.getId()));
        }, Component.translatable(NexNPC.key("global.title"))));

        // Each page helper takes its cells from next() in call order, so the order of calls here
        // and inside the helpers decides where each widget sits.
        switch (page) {
            case GENERAL -> general();
            case APPEARANCE -> appearance();
            case INTERACTION -> dialogPage();
            case COMBAT -> {
                slot = 11; // pin the faction editor to the page's last cell
                // With six rows, slot 11 gives column 11 / 6 = 1 and row 11 % 6 = 5, i.e. (colB,
                // top + 5 * rowH).
                int[] fp = next();
                addRenderableWidget(Button.builder(label("edit_factions"), b -> {
                    save(); // persist, then ask the server for the faction list
                    CompoundTag tag = new CompoundTag();
                    tag.putInt("npc", npc.getId());
                    PacketDistributor.sendToServer(new Network.FactionList(tag, true));
                }).bounds(fp[0], fp[1], cw, 20).build());
                // The remaining combat widgets fill the cells again from slot 0.
                slot = 0;
                stats(NpcStats.Page.COMBAT);
                cycle(CycleButton.<NpcStats.OnAttacked>builder(NpcSettings.Labeled::label)
                        .withValues(NpcStats.OnAttacked.values())
                        .withInitialValue(stats.onAttacked), "on_attacked", (b, v) -> stats.onAttacked = v);
                // Adds nothing when there are no factions.
                factionButton();
            }
            case DEFENSE -> {
                stats(NpcStats.Page.DEFENSE);
                // Only flags whose defense() is true get a toggle here; each toggle adds its flag
                // to stats.flags or removes it.
                for (NpcStats.Flag f : NpcStats.Flag.values()) {
                    if (f.defense()) {
                        cycle(CycleButton.onOffBuilder(stats.has(f)), f.key(), (b, v) -> {
                            if (v) stats.flags.add(f); else stats.flags.remove(f);
                        });
                    }
                }
            }
            case RESPAWN -> {
                // Built before the stats so that the respawn mode takes the first cell.
                cycle(CycleButton.<NpcStats.RespawnMode>builder(NpcSettings.Labeled::label)
                        .withValues(NpcStats.RespawnMode.values())
                        .withInitialValue(stats.respawn), "respawn_mode", (b, v) -> stats.respawn = v);
                stats(NpcStats.Page.RESPAWN);
            }
            case LOOT -> loot();
            case BOSS -> bossPage();
            case ROLES -> rolesPage();
        }
        // The footer uses fixed coordinates and does not take cells.
        bottom();
    }

    /** Dialogs: pick the ones this character says, reorder them, create or edit. */
    private void dialogPage() {
        // Column x positions; this page places its widgets by hand instead of through next().
        int a = colA, b = colB;
        addRenderableWidget(Button.builder(label("new_npc_dialog"), btn -> openDialogs("create", 1))
                .bounds(a, top, cw, 20)
                .tooltip(Tooltip.create(label("new_npc_dialog.desc"))).build());

        // Add one that already exists, picked from a list.
        List<Integer> free = dialogs.keySet().stream().filter(id -> !npcDialogs.contains(id)).toList();
        Button add = Button.builder(label("add_existing"), btn -> {
            List<ListPickerScreen.Entry> entries = new ArrayList<>();
            for (int id : free) {
                entries.add(new ListPickerScreen.Entry(
                        String.valueOf(id), Component.literal(dialogs.getOrDefault(id, "?")),
                        net.minecraft.world.item.ItemStack.EMPTY));
            }
            minecraft.setScreen(new ListPickerScreen(
                    this, label("add_existing"), entries, v -> {
                        // An empty pick, a full list of 16 or an id already present leaves
                        // npcDialogs as it is.
                        if (!v.isEmpty() && npcDialogs.size() < 16) {
                            int id = Integer.parseInt(v);
                            if (!npcDialogs.contains(id)) npcDialogs.add(id);
                        }
                        minecraft.setScreen(this);
                    }));
        }).bounds(b, top, cw, 20)
                .tooltip(Tooltip.create(label("add_existing.desc"))).build();
        // Disabled when every known dialog is already used or the cap of 16 has been reached.
        add.active = !free.isEmpty() && npcDialogs.size() < 16;
        addRenderableWidget(add);

        // A null mode sends only the plain request, and the 0 is ignored.
        addRenderableWidget(Button.builder(label("all_dialogs"), btn -> openDialogs(null, 0))
                .bounds(a, top + ROW, cw, 20).build());
        // 48 px narrower to leave room for the two 20-wide paging arrows at b + cw - 44 and b + cw
        // - 20.
        addRenderableWidget(Button.builder(label("voice"),
                btn -> minecraft.setScreen(new VoiceScreen(this, voice, v -> {
                    voice = v;
                    npc.preview(currentSettings());
                }))).bounds(b, top + ROW, cw - 48, 20)
                .tooltip(Tooltip.create(label("voice.desc"))).build());

        // Paged list, five rows a page; each row has move-up and remove buttons.
        int per = 5, pages = Math.max(1, (npcDialogs.size() + per - 1) / per);
        // Keeps the index valid after removals. With 10 dialogs there are 2 pages, so a stored
        // page 2 is pulled back to 1.
        dialogPage = Math.min(dialogPage, pages - 1);
        addRenderableWidget(Button.builder(Component.literal("◀"), btn -> {
            dialogPage--; rebuildWidgets();
        }).bounds(b + cw - 44, top + ROW, 20, 20).build()).active = dialogPage > 0;
        addRenderableWidget(Button.builder(Component.literal("▶"), btn -> {
            dialogPage++; rebuildWidgets();
        }).bounds(b + cw - 20, top + ROW, 20, 20).build()).active = dialogPage < pages - 1;

        if (npcDialogs.isEmpty()) {
            labels.add(new Label(label("no_npc_dialogs"), a, top + 60));
        }
        // The row button takes total - 48, leaving room for two 20-wide buttons with 4 px gaps
        // before the right margin.
        int total = px1 - 8 - a;
        for (int i = 0; i < per; i++) {
            // Position in the whole list, not only on this page; the numbering, move and remove
            // actions all use it.
            int index = dialogPage * per + i;
            if (index >= npcDialogs.size()) break;
            int id = npcDialogs.get(index);
            // Rows start 50 px below top, one every 20 px; the 18-tall buttons leave 2 px between
            // rows.
            int y = top + 50 + i * 20;
            // The row opens the dialog for editing.
            addRenderableWidget(Button.builder(
                            Component.literal((index + 1) + ". "
                                    + dialogs.getOrDefault(id, "?") + "  ✎"),
                            btn -> openDialogs("edit", id))
                    .bounds(a, y, total - 48, 18)
                    .tooltip(Tooltip.create(label("edit_dialog.desc"))).build());
            // Remove then re-insert one place earlier, which swaps the row with the one above it;
            // the button is disabled for the first row.
            addRenderableWidget(Button.builder(Component.literal("▲"), btn -> {
                npcDialogs.remove(index);
                npcDialogs.add(index - 1, id);
                rebuildWidgets();
            }).bounds(a + total - 44, y, 20, 18)
                    .tooltip(Tooltip.create(label("move_up.desc"))).build()).active = index > 0;
            // If this empties the last page, the clamp on dialogPage moves the view back one page
            // on the rebuild.
            addRenderableWidget(Button.builder(Component.literal("✖"), btn -> {
                npcDialogs.remove(index);
                rebuildWidgets();
            }).bounds(a + total - 20, y, 20, 18)
                    .tooltip(Tooltip.create(label("remove_dialog.desc"))).build());
        }
    }

    /** Saves, then asks the server for the dialog list, optionally to edit one dialog or to
     *  create a new one. */
    private void openDialogs(String mode, int value) {
        // Sends the current edits and sets saved before the server is asked for the dialog list.
        save();
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("request", true);
        tag.putInt("npc", npc.getId());
        // "edit" adds the dialog id and "create" adds a flag; any other mode, null included, sends
        // only request and npc.
        if ("edit".equals(mode)) tag.putInt("edit", value);
        if ("create".equals(mode)) tag.putBoolean("create", true);
        PacketDistributor.sendToServer(new Network.DialogData(tag));
    }

    /** Model, skin, scale, equipment and per-part proportions. */
    private void appearance() {
        int[] mp = next();
        // An empty model string stands for the player model.
        Component modelLabel = model.isEmpty()
                ? label("model.player") : ModelPickerScreen.name(model);
        addRenderableWidget(Button.builder(
                        label("model").copy().append(": ").append(modelLabel),
                        b -> minecraft.setScreen(new ModelPickerScreen(this, model, v -> {
                            model = v;
                            npc.preview(currentSettings());
                            minecraft.setScreen(this);
                        }))).bounds(mp[0], mp[1], cw, 20).build());

        cycle(CycleButton.<NpcSettings.SkinMode>builder(NpcSettings.Labeled::label).withValues(NpcSettings.SkinMode.values())
                .withInitialValue(skinMode), "skin_mode", (b, v) -> { skinMode = v; rebuildWidgets(); });
        // RESOURCE picks a texture through a picker screen; every other mode edits the skin as
        // text of up to 512 characters.
        if (skinMode == NpcSettings.SkinMode.RESOURCE) {
            int[] sp = next();
            labels.add(new Label(label("skin"), sp[0], sp[1] + 6));
            String current = text.get("skin");
            Component shown = Component.literal(
                    current.isEmpty() ? "..." : current.substring(current.lastIndexOf('/') + 1));
            addRenderableWidget(Button.builder(shown,
                            b -> minecraft.setScreen(new TexturePickerScreen(this, current, v -> {
                                text.put("skin", v);
                                npc.preview(currentSettings());
                                minecraft.setScreen(this);
                            }))).bounds(sp[0] + 52, sp[1], cw - 52, 20).build());
        } else {
            box("skin", 52, 512);
        }
        cycle(CycleButton.onOffBuilder(slim), "slim", (b, v) -> slim = v);
        // At most 8 characters; currentSettings() reads a comma as a decimal point, and unparsable
        // text falls back to the original scale.
        box("scale", 52, 8);

        int[] ep = next();
        addRenderableWidget(Button.builder(label("equipment"), b -> {
            // Saves first, so the server has the latest settings when the equipment request
            // arrives.
            save();
            PacketDistributor.sendToServer(new Network.NpcAction(npc.getId(), Network.ACTION_EQUIPMENT));
        }).bounds(ep[0], ep[1], cw, 20).build());

        // Per-part scale sliders.
        String[] keys = {"part.head", "part.body", "part.arms", "part.legs"};
        for (int i = 0; i < 4; i++) {
            // A per-iteration copy of i, because the lambda cannot capture the loop variable.
            final int index = i;
            int[] p = next();
            addRenderableWidget(new PartSlider(p[0], p[1], cw, label(keys[i]), parts[i],
                    v -> { parts[index] = v; npc.preview(currentSettings()); }));
        }
        int[] rp = next();
        addRenderableWidget(Button.builder(label("part.reset"), b -> {
            // A new array of all 1s; the rebuild moves the sliders to match.
            parts = new float[] {1, 1, 1, 1};
            npc.preview(currentSettings());
            rebuildWidgets();
        }).bounds(rp[0], rp[1], cw, 20).build());
    }

    private void general() {
        // The name takes up to 64 characters and the title up to 128; each also gets a color
        // button.
        colorBox("name", 64, () -> nameColor, c -> nameColor = c);
        colorBox("title", 128, () -> titleColor, c -> titleColor = c);
        cycle(CycleButton.<NpcSettings.Movement>builder(NpcSettings.Labeled::label)
                .withValues(NpcSettings.Movement.values())
                .withInitialValue(movement), "movement", (b, v) -> { movement = v; rebuildWidgets(); });
        if (movement == NpcSettings.Movement.WANDER) {
            // At most 3 characters; currentSettings() parses the text and truncates it to an int.
            box("radius", 52, 3);
        } else if (movement == NpcSettings.Movement.ROUTE) {
            int[] p = next();
            addRenderableWidget(Button.builder(
                            label("route.add").copy().append(" (" + points.size() + ")"), b -> {
                                // Appends the player's current block position until the route
                                // holds 32 points; the rebuild refreshes the count shown in the
                                // label.
                                if (points.size() < 32) points.add(minecraft.player.blockPosition());
                                rebuildWidgets();
                            }).bounds(p[0], p[1], cw, 20)
                    .tooltip(Tooltip.create(label("route.add.desc"))).build()).active = points.size() < 32;
        }
        cycle(CycleButton.onOffBuilder(look), "look", (b, v) -> look = v);
        cycle(CycleButton.<NpcSettings.NameVisibility>builder(NpcSettings.Labeled::label)
                .withValues(NpcSettings.NameVisibility.values())
                .withInitialValue(nameVisibility), "name_visibility", (b, v) -> nameVisibility = v);
        cycle(CycleButton.onOffBuilder(invulnerable)
                .withTooltip(v -> Tooltip.create(label("invulnerable.desc"))), "invulnerable",
                (b, v) -> invulnerable = v);
        // Presence flags, stored with the other stat flags.
        for (NpcStats.Flag f : new NpcStats.Flag[] {NpcStats.Flag.PEACEFUL, NpcStats.Flag.HIDDEN,
                NpcStats.Flag.FROZEN}) {
            cycle(CycleButton.onOffBuilder(stats.has(f))
                            .withTooltip(v -> Tooltip.create(label(f.key() + ".desc"))),
                    f.key(), (btn, v) -> { if (v) stats.flags.add(f); else stats.flags.remove(f); });
        }

        int[] hp = next();
        // Uses the NPC's position, not the player's, and does not call preview.
        addRenderableWidget(Button.builder(label("set_home"),
                b -> home = Optional.of(npc.blockPosition())).bounds(hp[0], hp[1], cw, 20).build());

        if (movement == NpcSettings.Movement.ROUTE) {
            // Opens the route editor for the points.
            int[] up = next();
            addRenderableWidget(Button.builder(label("route.edit").copy().append(" (" + points.size() + ")"), b -> {
                // Points RouteView at this NPC and list again before RouteScreen opens.
                RouteView.editing = npc;
                RouteView.editingPoints = points;
                minecraft.setScreen(new RouteScreen(this, points));
            }).bounds(up[0], up[1], cw, 20)
                    .tooltip(Tooltip.create(label("route.edit.desc"))).build());
            int[] cp = next();
            addRenderableWidget(Button.builder(label("route.clear"), b -> {
                // The button is disabled while the route is already empty.
                points.clear();
                rebuildWidgets();
            }).bounds(cp[0], cp[1], cw, 20).build()).active = !points.isEmpty();
            // Random vs in-order walking of the route.
            cycle(CycleButton.booleanBuilder(label("route.random_on"), label("route.in_order"))
                    .withInitialValue(randomOrder), "route.order", (b, v) -> randomOrder = v);
        }
    }

    /**
     * The get and set callbacks let the ColorButton read and write the color field that belongs to
     * this text.
     */
    private void colorBox(String key, int max, IntSupplier get, IntConsumer set) {
        int[] p = next();
        labels.add(new Label(label(key), p[0], p[1] + 6));
        // 24 px narrower so that the 20-wide color button fits at the right edge of the cell.
        EditBox box = new EditBox(font, p[0] + 52, p[1], cw - 52 - 24, 20, label(key));
        box.setMaxLength(max);
        box.setValue(text.get(key));
        box.setResponder(v -> { text.put(key, v); npc.preview(currentSettings()); });
        addRenderableWidget(box);
        addRenderableWidget(new ColorButton(p[0] + cw - 20, p[1], get,
                c -> { set.accept(c); npc.preview(currentSettings()); }, this));
    }

    /** Stats of this page's category, as right-aligned text fields. */
    private void stats(NpcStats.Page target) {
        // One cell per stat whose page matches target; the order follows the Stat enum.
        for (NpcStats.Stat s : NpcStats.Stat.values()) {
            if (s.page != target) continue;
            int[] p = next();
            labels.add(new Label(label("stat." + s.key()), p[0], p[1] + 6));
            // A 56-wide box aligned to the right edge of the cell, with the label on the left.
            EditBox box = new EditBox(font, p[0] + cw - 56, p[1], 56, 20, label("stat." + s.key()));
            box.setMaxLength(12);
            box.setValue(statText.get(s));
            // Only stores the text; stats are parsed in save() and are not previewed.
            box.setResponder(v -> statText.put(s, v));
            box.setTooltip(Tooltip.create(Component.translatable(
                    NexNPC.key("gui.stat." + s.key() + ".desc"))));
            addRenderableWidget(box);
        }
    }

    private void factionButton() {
        // No faction button when the list is empty.
        if (factions.isEmpty()) return;
        List<Integer> ids = factions.stream().map(Faction::id).toList();
        // A stored faction that is missing from the list becomes the first id, so the cycle's
        // initial value is one of its values.
        if (!ids.contains(stats.faction)) stats.faction = ids.get(0);
        // The label looks the id up again for its name and color, and shows "?" if none matches.
        cycle(CycleButton.<Integer>builder(id -> factions.stream().filter(f -> f.id() == id).findFirst()
                        .map(f -> Component.literal(f.name()).withColor(f.color()))
                        .orElse(Component.literal("?")))
                .withValues(ids).withInitialValue(stats.faction),
                "faction", (b, v) -> stats.faction = v);
    }

    /** Cycle button in the next cell; every change previews through the spawned entity. */
    private <T> void cycle(CycleButton.Builder<T> builder, String key,
                           BiConsumer<CycleButton<T>, T> onChange) {
        // Every change runs the page's own setter first, so the preview sees the new value.
        int[] p = next();
        addRenderableWidget(builder.create(p[0], p[1], cw, 20, label(key), (b, v) -> {
            onChange.accept(b, v);
            npc.preview(currentSettings());
        }));
    }

    /**
     * labelWidth is the room kept for the label, and the box fills the rest of the cell.
     */
    private void box(String key, int labelWidth, int max) {
        int[] p = next();
        labels.add(new Label(label(key), p[0], p[1] + 6));
        EditBox box = new EditBox(font, p[0] + labelWidth, p[1], cw - labelWidth, 20, label(key));
        box.setMaxLength(max);
        box.setValue(text.get(key));
        box.setResponder(v -> { text.put(key, v); npc.preview(currentSettings()); });
        addRenderableWidget(box);
    }

    /** Body flows column by column downward: col0 top-to-bottom, then col1. */
    private int[] next() {
        // Six cells per column (seven on a route's General page): slots 0-5 go down column A, and
        // 6-11 go down column B. For example, slot 7 gives (colB, top + rowH).
        int col = slot / rows;
        int row = slot % rows;
        slot++;
        return new int[] {col == 0 ? colA : colB, top + row * rowH};
    }

    /** Delete / restore on the left, save and cancel on the right of the panel. */
    private void bottom() {
        // The footer row sits 26 px above the window bottom; the 16-tall icons are offset by 2 to
        // line up with the 20-tall buttons.
        int by = py1 - 26;
        addRenderableWidget(new IconButton(cx0 + 8, by + 2, 16, 16, "trash", 0xFFE5534B,
                () -> minecraft.setScreen(new ConfirmScreen(confirmed -> {
                    if (confirmed) {
                        saved = true; // keeps onClose from reverting the preview
                        PacketDistributor.sendToServer(new Network.NpcAction(npc.getId(), Network.ACTION_DELETE));
                        // A null screen closes the editor without another onClose revert, since
                        // saved is already true.
                        minecraft.setScreen(null);
                    } else {
                        minecraft.setScreen(this);
                    }
                }, label("delete_confirm"),
                        Component.translatable(NexNPC.key("gui.delete_confirm_msg"),
                                currentSettings().displayName()))),
                label("delete")));
        addRenderableWidget(new IconButton(cx0 + 30, by + 2, 16, 16, "respawn", 0xFF57D16A,
                () -> PacketDistributor.sendToServer(new Network.NpcAction(npc.getId(), Network.ACTION_RESTORE)),
                label("restore")));
        // Midpoint of the content area right of the rail: save spans center - 82 to center - 2 and
        // cancel center + 2 to center + 82.
        int center = (cx0 + px1 - 4) / 2;
        addRenderableWidget(Button.builder(label("save"), b -> {
            // save() sets saved, so the onClose that follows keeps the preview.
            save();
            onClose();
        }).bounds(center - 82, by, 80, 20).build());
        // Reverts the preview only if save() has not already run, for example through the
        // equipment or dialog buttons.
        addRenderableWidget(Button.builder(label("cancel"), b -> onClose())
                .bounds(center + 2, by, 80, 20).build());
    }

    private static Component label(String key) {
        // Every label key is prefixed with "gui." and then passed through NexNPC.key.
        return Component.translatable(NexNPC.key("gui." + key));
    }

    /**
     * A piece of text and where render() draws it.
     */
    private record Label(Component text, int x, int y) {}

    /** The current settings, for previewing changes on the spawned character. */
    private NpcSettings currentSettings() {
        // The radius is parsed as a float and truncated: "2.7" gives 2, and unparsable text gives
        // the original radius.
        var motion = new NpcSettings.Motion(movement,
                (int) parseF(text.get("radius"), original.motion().radius()), home,
                List.copyOf(points), randomOrder);
        return new NpcSettings(text.get("name"), text.get("title"), skinMode,
                text.get("skin"), slim, parseF(text.get("scale"), original.scale()),
                motion, look, nameVisibility, invulnerable, List.copyOf(npcDialogs), model,
                new NpcSettings.Parts(parts[0], parts[1], parts[2], parts[3]),
                new NpcSettings.Colors(nameColor, titleColor), voice)
                .sanitized();
    }

    private static float parseF(String s, float def) {
        // Trims and reads a comma as a decimal point, so "1,5" gives 1.5. Null or unparsable text
        // raises a RuntimeException, and def is returned.
        try { return Float.parseFloat(s.trim().replace(',', '.')); }
        catch (RuntimeException e) { return def; }
    }

    /** Loot rows plus the XP range; items are registry ids, counts and chances numeric. */
    private void loot() {
        // Loaded only once; rows whose item parses as empty are skipped together with their
        // chance, so both lists stay parallel.
        if (!lootLoaded) {
            lootLoaded = true;
            for (int i = 0; i < stats.drops.size(); i++) {
                var tag = stats.drops.getCompound(i);
                var s = net.minecraft.world.item.ItemStack.parseOptional(
                        minecraft.level.registryAccess(), tag.getCompound("item"));
                if (!s.isEmpty()) {
                    lootItems.add(s);
                    lootChance.add(tag.getInt("chance"));
                }
            }
        }
        lootIcons.clear();
        // Rows start at top and are 22 px apart, ignoring the cell grid.
        int y = top;
        // Row width from colA to 8 px inside the window's right edge.
        int w = px1 - 8 - colA;
        for (int i = 0; i < lootItems.size(); i++) {
            final int index = i;
            var s = lootItems.get(i);
            // Inset 2 px so the 16 px icon sits inside its one-pixel black frame.
            lootIcons.add(new int[] {colA + 2, y + 2, i});
            labels.add(new Label(Component.literal(
                    font.plainSubstrByWidth(s.getHoverName().getString(), w - 170)), colA + 22, y + 6));
            // Writes the count straight onto the stack, clamped from 1 to 64.
            lootNumber(colA + w - 140, y, 36, s.getCount(), v -> s.setCount(Mth.clamp(v, 1, 64)));
            labels.add(new Label(Component.literal("x"), colA + w - 150, y + 6));
            // Clamped from 0 to 100 before it is stored.
            lootNumber(colA + w - 78, y, 36, lootChance.get(i), v -> lootChance.set(index, Mth.clamp(v, 0, 100)));
            labels.add(new Label(Component.literal("%"), colA + w - 40, y + 6));
            addRenderableWidget(Button.builder(Component.literal("✖"), b -> {
                // Removes from both lists at the same index so they stay parallel.
                lootItems.remove(index);
                lootChance.remove(index);
                rebuildWidgets();
            }).bounds(colA + w - 20, y, 20, 20).build());
            y += 22;
        }
        // The add buttons only appear while there are fewer than 9 rows.
        if (lootItems.size() < 9) {
            addRenderableWidget(Button.builder(label("loot.hand"), b -> {
                var held = minecraft.player.getMainHandItem();
                if (!held.isEmpty()) {
                    // A copy, so later changes to the held stack do not reach the loot row; an
                    // empty hand adds nothing.
                    lootItems.add(held.copy());
                    lootChance.add(100);
                }
                rebuildWidgets();
            }).bounds(colA, y + 2, cw, 20)
                    .tooltip(Tooltip.create(label("loot.hand.desc"))).build());
            addRenderableWidget(Button.builder(label("loot.pick"), b -> minecraft.setScreen(
                    new ListPickerScreen(this, label("loot.pick"),
                            ListPickerScreen.items(), id -> {
                        // An empty or unparsable id adds nothing and only returns to this screen.
                        var rl = id.isEmpty() ? null : ResourceLocation.tryParse(id);
                        if (rl != null) {
                            lootItems.add(new net.minecraft.world.item.ItemStack(
                                    net.minecraft.core.registries.BuiltInRegistries.ITEM.get(rl)));
                            lootChance.add(100);
                        }
                        minecraft.setScreen(this);
                    }))).bounds(colB, y + 2, cw, 20).build());
        }
        // The XP row sits 60 px above the window bottom, or 30 px below the last loot row if that
        // is lower; with py1 = 306 and few rows it lands at 246.
        int xy = Math.max(y + 30, py1 - 60);
        labels.add(new Label(label("loot.xp"), colA, xy + 6));
        // Both XP bounds are floored at 0.
        lootNumber(colA + 60, xy, 50, stats.xpMin, v -> stats.xpMin = Math.max(0, v));
        labels.add(new Label(Component.literal("-"), colA + 116, xy + 6));
        lootNumber(colA + 124, xy, 50, stats.xpMax, v -> stats.xpMax = Math.max(0, v));
    }

    private void lootNumber(int x, int y, int w, int value, IntConsumer set) {
        EditBox box = new EditBox(font, x, y, w, 20, Component.empty());
        box.setMaxLength(6);
        box.setValue(String.valueOf(value));
        // The filter allows at most six digits, so parseInt cannot fail or overflow.
        box.setFilter(str -> str.matches("\\d{0,6}"));
        // An empty box is ignored and the last value stays.
        box.setResponder(str -> { if (!str.isEmpty()) set.accept(Integer.parseInt(str)); });
        addRenderableWidget(box);
    }

    /** Shop role button, plus the trainer role when Pokémon support is loaded. */
    private void rolesPage() {
        // The shop button always takes the first cell.
        int[] a = next();
        addRenderableWidget(Button.builder(label("roles.shop"), b -> role("shop_get"))
                .bounds(a[0], a[1], cw, 20)
                .tooltip(Tooltip.create(label("roles.shop.desc"))).build());
        // The trainer button is only added when Pokemon.loaded() returns true.
        if (!Pokemon.loaded()) return;
        int[] t = next();
        addRenderableWidget(Button.builder(label("roles.trainer"), b -> role("trainer_get"))
                .bounds(t[0], t[1], cw, 20)
                .tooltip(Tooltip.create(label("roles.trainer.desc"))).build());
    }

    private void role(String action) {
        var tag = new CompoundTag();
        // The action string and NPC id make up the whole request.
        tag.putString("action", action);
        tag.putInt("npc", npc.getId());
        PacketDistributor.sendToServer(new ralvavik.nexnpc.network.RoleNet.Data(tag));
    }

    private void bossPage() {
        // Read once and kept across rebuilds; every edit below changes this object, and save()
        // writes it back.
        if (boss == null) boss = Boss.read(stats.boss);
        Boss b = boss;
        // Rebuilds because every other boss row is hidden while the boss is disabled.
        cycle(CycleButton.onOffBuilder(b.enabled), "boss.enabled", (btn, v) -> {
            b.enabled = v;
            rebuildWidgets();
        });
        if (!b.enabled) return;
        // The arena is clamped from 0 to 256, the reset is at least 5, and the per-player values
        // are at least 0; none of these preview.
        bossNumber("boss.arena", b.arena, v -> b.arena = Math.max(0, Math.min(256, v)));
        bossNumber("boss.reset", b.reset, v -> b.reset = Math.max(5, v));
        bossNumber("boss.hp_per_player", b.healthPerPlayer, v -> b.healthPerPlayer = Math.max(0, v));
        bossNumber("boss.dmg_per_player", b.damagePerPlayer, v -> b.damagePerPlayer = Math.max(0, v));
        cycle(CycleButton.onOffBuilder(b.shareLoot), "boss.share_loot", (btn, v) -> b.shareLoot = v);
        int[] mp = next();
        addRenderableWidget(Button.builder(
                        label("boss.music").copy().append(": ")
                                .append(b.music.isEmpty() ? label("boss.none")
                                        : Component.literal(b.music.replace("minecraft:", ""))),
                        btn -> minecraft.setScreen(new SoundPickerScreen(
                                this, b.music, v -> { b.music = v; minecraft.setScreen(this); })))
                .bounds(mp[0], mp[1], cw, 20).build());
        bossNumber("boss.music_length", b.musicLength, v -> b.musicLength = Math.max(5, v));
        int[] fp = next();
        addRenderableWidget(Button.builder(
                        label("boss.phases").copy().append(" (" + b.phases.size() + ")"),
                        btn -> {
                            // BossScreen gets this same Boss object and an empty callback; its npc
                            // field is set before the screen opens.
                            var s = new BossScreen(this, b, () -> {});
                            s.npc = npc;
                            minecraft.setScreen(s);
                        })
                .bounds(fp[0], fp[1], cw, 20).build());
    }

    private void bossNumber(String key, int value, IntConsumer set) {
        int[] p = next();
        labels.add(new Label(label(key), p[0], p[1] + 6));
        // A 50-wide box aligned to the right edge of the cell.
        EditBox box = new EditBox(font, p[0] + cw - 50, p[1], 50, 20, label(key));
        box.setMaxLength(5);
        box.setValue(String.valueOf(value));
        // At most five digits, so parseInt cannot fail.
        box.setFilter(str -> str.matches("\\d{0,5}"));
        box.setResponder(str -> { if (!str.isEmpty()) set.accept(Integer.parseInt(str)); });
        box.setTooltip(Tooltip.create(label(key + ".desc")));
        addRenderableWidget(box);
    }

    private void save() {
        // Set first, so every exit through save() keeps the preview when the screen closes.
        saved = true;
        // Only written when the boss page has been opened in this editor.
        if (boss != null) stats.boss = boss.write();
        // The loot rows edit ItemStacks in place; this packet is the only thing that saves them.
        if (lootLoaded) {
            // Replaced with a new list built from lootItems and lootChance, row by row.
            stats.drops = new net.minecraft.nbt.ListTag();
            for (int i = 0; i < lootItems.size(); i++) {
                var tag = new CompoundTag();
                tag.put("item", lootItems.get(i).save(minecraft.level.registryAccess()));
                tag.putInt("chance", lootChance.get(i));
                stats.drops.add(tag);
            }
        }
        for (NpcStats.Stat s : NpcStats.Stat.values()) {
            // Unparsable text keeps the stat's current value, e.g. "abc" leaves it unchanged.
            stats.set(s, parseF(statText.get(s), (float) stats.get(s)));
        }
        // Settings and stats go to the server together in one packet.
        PacketDistributor.sendToServer(new Network.SaveNpc(npc.getId(),
                currentSettings().toTag(), stats.toTag()));
    }

    @Override
    public void onClose() {
        // Revert the live preview when nothing was saved.
        if (!saved) npc.preview(original);
        // Closes the screen after the revert check above.
        super.onClose();
    }

    /** Window frame, category rail, page header, preview frame and footer. */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Fills are drawn in order, so each later one covers the earlier ones.
        renderTransparentBackground(g);
        g.fill(px0 + 4, py0 + 4, px1 + 4, py1 + 4, 0x80000000); // backdrop drop shadow
        g.fill(px0 - 1, py0 - 1, px1 + 1, py1 + 1, 0xFF393B40); // frame
        g.fill(px0, py0, px1, py1, 0xFF1E1F22);                 // window body
        g.fill(px0, py0, px0 + SIDE + 2, py1, 0xFF2B2D30);      // category rail
        // A 1 px divider between the rail and the content.
        g.fill(px0 + SIDE + 2, py0, px0 + SIDE + 3, py1, 0xFF393B40);
        g.fill(cx0 - 3, py0, px1, py0 + 24, 0xFF2B2D30);        // page header
        // A 1 px divider under the header.
        g.fill(cx0 - 3, py0 + 24, px1, py0 + 25, 0xFF393B40);
        // Frame for the 3D view, tucked right under the page header.
        int fx = cx0 + 6;
        // A 1 px border around the 76×130 gradient; render() draws the entity in the same box.
        g.fill(fx - 1, top - 1, fx + 77, top + 131, 0xFF393B40);
        g.fillGradient(fx, top, fx + 76, top + 130, 0xFF141517, 0xFF26282C);
        // Divider and footer band from py1 - 32, behind the footer buttons that bottom() places at
        // py1 - 26.
        g.fill(cx0 - 3, py1 - 32, px1, py1 - 31, 0xFF393B40);
        g.fill(cx0 - 3, py1 - 31, px1, py1, 0xFF2B2D30);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // super.render draws the widgets, and the labels are then drawn on top of them.
        super.render(g, mouseX, mouseY, partialTick);
        for (Label l : labels) {
            g.drawString(font, l.text(), l.x(), l.y(), 0xFF9DA0A8, false);
        }
        if (page == NpcStats.Page.LOOT) {
            // Item icons in a dark frame, with a tooltip on hover.
            for (int[] i : lootIcons) {
                // The third entry of each icon record is the row index in lootItems.
                var s = lootItems.get(i[2]);
                g.fill(i[0] - 1, i[1] - 1, i[0] + 17, i[1] + 17, 0xFF000000);
                g.renderItem(s, i[0], i[1]);
                // The hover test covers the 16×16 icon area.
                if (mouseX >= i[0] && mouseX < i[0] + 16 && mouseY >= i[1] && mouseY < i[1] + 16) {
                    g.renderTooltip(font, s, mouseX, mouseY);
                }
            }
        }
        g.drawString(font, label("page." + page.name().toLowerCase()),
                cx0 + 6, py0 + 8, 0xFFDFE1E5, false);
        // The character's name, right-aligned in the header.
        var cur = currentSettings();
        var name = cur.displayName();
        // Names wider than 200 px are cut to 200 px; either way the name is right-aligned 10 px
        // inside the window edge.
        int nw = Math.min(font.width(name), 200);
        g.drawString(font, font.width(name) > 200
                        ? Component.literal(font.plainSubstrByWidth(name.getString(), 200)) : name,
                px1 - 10 - nw, py0 + 8, 0xFFFFFFFF, false);

        int fx = cx0 + 6;
        // Draws the entity inside the preview frame from renderBackground, wrapped in
        // NexNpcRenderer.gui.
        NexNpcRenderer.gui(() ->
                InventoryScreen.renderEntityInInventoryFollowsMouse(
                        g, fx, top, fx + 76, top + 130, 45, 0.0625f, mouseX, mouseY, npc));

        // The title is drawn under the frame, cut to 80 px and centered on it, with the style of
        // displayTitle.
        if (!cur.title().isEmpty()) {
            g.drawCenteredString(font, Component.literal(
                            font.plainSubstrByWidth(cur.title(), 80)).withStyle(cur.displayTitle().getStyle()),
                    fx + 38, top + 136, 0xFFFFFFFF);
        }
    }

    /**
     * Indexed by Page ordinal modulo the array length, so the order must follow the Page enum.
     */
    private static final String[] ICONS = {
            "general", "appearance", "dialogs", "combat", "defense", "respawn", "loot", "boss",
            "roles"
    };
    private static ResourceLocation icon(String name) {
        // Delegates to Ui.icon.
        return Ui.icon(name);
    }

    /** Page selector in the left rail. */
    private final class TabButton extends AbstractButton {
        /**
         * The page this tab selects.
         */
        private final NpcStats.Page target;

        TabButton(int x, int y, int h, NpcStats.Page target) {
            super(x, y, SIDE - 2, h, label("page." + target.name().toLowerCase()));
            this.target = target;
            // The tooltip repeats the page label, since the tab itself only shows an icon.
            setTooltip(Tooltip.create(getMessage()));
        }

        @Override
        public void onPress() {
            // Clicking the open tab does nothing, which avoids a needless rebuild.
            if (page == target) return;
            page = target;
            // Remembered for the next editor through the static field.
            lastPage = target;
            // The rebuild builds the new page and works out the row count again.
            rebuildWidgets();
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            boolean open = page == target;
            int x = getX(), y = getY();
            // The open tab gets a card and an accent bar; a hovered tab gets a lighter fill.
            if (open) {
                g.fill(x, y, x + width, y + height, 0xFF43454A); // card
                g.fill(x, y, x + 2, y + height, 0xFFDFE1E5);      // accent bar
            } else if (isHovered()) {
                g.fill(x, y, x + width, y + height, 0xFF35373B);
            }
            if (!open && !isHovered()) {
                // Dims the icon unless the tab is open or hovered.
                g.setColor(0.53f, 0.55f, 0.58f, 1.0f);
            } else {
                g.setColor(0.87f, 0.88f, 0.9f, 1.0f);
            }
            // Draws the whole 64×64 texture scaled into a 16×16 square centered in the tab.
            g.blit(icon(ICONS[target.ordinal() % ICONS.length]),
                    x + (width - 16) / 2, y + (height - 16) / 2, 16, 16, 0, 0, 64, 64, 64, 64);
            // Resets the tint so nothing drawn after this is tinted.
            g.setColor(1.0f, 1.0f, 1.0f, 1.0f);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            // Narrates the tab like a normal button, using its label.
            defaultButtonNarrationText(output);
        }
    }

}
