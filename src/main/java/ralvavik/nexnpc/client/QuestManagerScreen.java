/*
 * Shows the quests of one category as cards on a pannable, zoomable canvas, with each quest's
 * rules.next drawn as a curve to its target card. The constructor fills the quest list and the
 * lookup lists from a server tag. The mouse handlers convert screen points to world points with
 * wx/wy, and a press picks one gesture: pan, card move or link drag. Moves and relinks only record
 * quest ids in changed, and saveLayout later sends x, y and next for those ids. remote merges
 * server updates back in, and the static current field holds the instance from construction or
 * init until onClose clears it.
 */
package ralvavik.nexnpc.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

import ralvavik.nexnpc.NexNPC;
import ralvavik.nexnpc.entity.NpcSettings;
import ralvavik.nexnpc.faction.Faction;
import ralvavik.nexnpc.network.Network;
import ralvavik.nexnpc.network.QuestNet;
import ralvavik.nexnpc.quest.Quest;

/**
 * Infinite-canvas manager: quests are draggable cards joined into
 * progression chains, categories are a left column, layout changes are batched and saved
 * together. Clicking a card opens the editor; right-click for actions.
 */
public class QuestManagerScreen extends Screen {

    /**
     * Screen height of the top bar and width of the left column; the canvas begins at (SIDE, TOP),
     * which wx/wy subtract before dividing by zoom.
     */
    private static final int TOP = 26;
    private static final int SIDE = 120;
    /**
     * Card size in world units, shared by drawing, at() hit testing, the link handle and the curve
     * anchors, so a card is hit exactly where it is drawn.
     */
    private static final int W = 150;
    private static final int H = 42;

    /**
     * Gesture started by the left button in mouseClicked; while NONE, drag and release events go
     * to the widgets instead.
     */
    private enum Drag { NONE, PAN, CARD, LINK }

    /**
     * Kept sorted by id after saved and remote, so at() scans from the end and the card drawn
     * last, on top, wins the hit test.
     */
    final List<Quest> quests = new ArrayList<>();
    final List<Faction> factions;
    final Map<Integer, String> dialogs = new LinkedHashMap<>();
    final List<String> structures = new ArrayList<>();
    final List<String> npcs = new ArrayList<>();
    private final List<String> extraCategories = new ArrayList<>();
    /**
     * Ids whose x, y or rules.next were edited locally and not yet sent; an id leaves when the
     * server or the editor returns that quest.
     */
    private final Set<Integer> changed = new HashSet<>();
    /**
     * Entity id from the "npc" entry, or -1 when absent; a non-negative value makes onClose send
     * an edit action for it instead of closing normally.
     */
    private final int npc;

    private String category = "General";
    /**
     * World point shown at the canvas's top-left corner; zoom stays within 0.4 to 2.0 through
     * mouseScrolled.
     */
    private float camX = -30, camY = -20, zoom = 1f;
    private Drag drag = Drag.NONE;
    private Quest dragQuest;
    /**
     * Pointer offset from the grabbed card's corner in world units, so the card does not jump to
     * sit under the pointer.
     */
    private float grabX, grabY;
    /**
     * Set once a drag step exceeds 0.5 pixels; a release without it counts as a plain click.
     */
    private boolean moved;
    /**
     * Pointer in world units, refreshed on move and drag, used as the loose end of the link curve.
     */
    private float mouseWX, mouseWY;

    private Quest selected;

    // context menu
    private boolean menuOpen;
    private int menuX, menuY;
    /**
     * World point of the right-click, used to center a card created from the menu; menuQuest is
     * null when blank space was clicked.
     */
    private float menuWX, menuWY;
    private Quest menuQuest;

    private EditBox search;
    /**
     * Countdown of 50 ticks, about two and a half seconds at 20 ticks per second, while the saved
     * label stays visible.
     */
    private int savedTicks;
    public static QuestManagerScreen current;

    public QuestManagerScreen(CompoundTag data) {
        super(Component.translatable(NexNPC.key("quest.manager")));
        quests.addAll(QuestNet.decode(data.get("quests"), Minecraft.getInstance().level.registryAccess()));
        factions = Network.decode(data);
        // Types 10 and 8 are NBT compound and string; getList yields an empty list when the key is
        // missing or holds another element type.
        ListTag d = data.getList("dialogs", 10);
        // The LinkedHashMap keeps the received order; a repeated id keeps the last name.
        for (int i = 0; i < d.size(); i++) dialogs.put(d.getCompound(i).getInt("id"), d.getCompound(i).getString("name"));
        ListTag s = data.getList("structures", 8);
        for (int i = 0; i < s.size(); i++) structures.add(s.getString(i));
        ListTag n = data.getList("npcs", 8);
        for (int i = 0; i < n.size(); i++) npcs.add(n.getString(i));
        npc = data.contains("npc") ? data.getInt("npc") : -1;
        // Opens on the first quest's category instead of General when any quests exist.
        if (!quests.isEmpty()) category = quests.get(0).category;
        current = this;
        names();
    }

    /**
     * Rebuilds the shared id to "category » name" map from scratch; called after every change to
     * the list or to categories.
     */
    private void names() {
        ClientQuests.NAMES.clear();
        for (Quest q : quests) ClientQuests.NAMES.put(q.id, q.category + " » " + q.name);
    }

    /**
     * General always comes first, then each quest category in list order, then empty user-added
     * ones, without duplicates; e.g. quests in Main, General, Side plus extras Main, Events give
     * General, Main, Side, Events.
     */
    List<String> categories() {
        List<String> out = new ArrayList<>();
        out.add("General");
        for (Quest q : quests) if (!out.contains(q.category)) out.add(q.category);
        for (String c : extraCategories) if (!out.contains(c)) out.add(c);
        return out;
    }

    /**
     * Blank names are ignored and an existing name only switches to it; the caller rebuilds the
     * widgets through setScreen.
     */
    void addCategory(String name) {
        String c = name.trim();
        if (c.isEmpty()) return;
        if (!categories().contains(c)) extraCategories.add(c);
        category = c;
    }

    /**
     * Linear search by id; null when no quest has it.
     */
    Quest get(int id) {
        for (Quest q : quests) if (q.id == id) return q;
        return null;
    }

    /**
     * The edited copy replaces the entry with the same id, and dropping the id from changed stops
     * saveLayout from sending an older layout for it.
     */
    void saved(Quest q) {
        quests.removeIf(o -> o.id == q.id);
        quests.add(q);
        quests.sort((a, b) -> Integer.compare(a.id, b.id));
        changed.remove(q.id);
        names();
    }

    /**
     * Only a request; the quest appears when the server's reply arrives through remote, at the
     * rounded world position given.
     */
    private void create(float x, float y) {
        CompoundTag tag = new CompoundTag();
        tag.putString("create", Component.translatable(NexNPC.key("quest.new_name")).getString());
        tag.putString("category", category);
        tag.putInt("x", Math.round(x));
        tag.putInt("y", Math.round(y));
        PacketDistributor.sendToServer(new QuestNet.Data(tag));
    }

    /**
     * Each updated quest replaces its entry by id and loses its pending layout change; a deleted
     * id is removed and unselected, then the list is resorted once.
     */
    public void remote(CompoundTag tag) {
        for (Quest q : QuestNet.decode(tag.get("update"), minecraft.level.registryAccess())) {
            quests.removeIf(o -> o.id == q.id);
            quests.add(q);
            changed.remove(q.id);
        }
        if (tag.contains("deleted")) {
            int id = tag.getInt("deleted");
            quests.removeIf(o -> o.id == id);
            if (selected != null && selected.id == id) selected = null;
        }
        quests.sort((a, b) -> Integer.compare(a.id, b.id));
        names();
        // Only for a quest this client created: switch to its category and open the editor,
        // returning early because setScreen replaces this screen.
        if (tag.getBoolean("mine") && tag.contains("created")) {
            Quest q = get(tag.getInt("created"));
            if (q != null) {
                category = q.category;
                selected = q;
                open(q);
                return;
            }
        }
        // Rebuilding refreshes the per-category counts, but only when this screen is the one
        // displayed.
        if (minecraft.screen == this) rebuildWidgets();
    }

    private List<Quest> inCategory() {
        // Quests of the current category in id order, as an unmodifiable list.
        return quests.stream().filter(q -> q.category.equals(category)).toList();
    }

    protected void init() {
        List<String> cats = categories();
        int y = TOP + 18;
        // Rows of 20 pixels fitting between the list top and the New category button, at least
        // one; at height 240 that is (240-44-30)/20 = 8, and later categories get no button.
        int maxRows = Math.max(1, (height - y - 30) / 20);
        for (int i = 0; i < Math.min(cats.size(), maxRows); i++) {
            String c = cats.get(i);
            long count = quests.stream().filter(q -> q.category.equals(c)).count();
            // General has no rename tools, so its button takes the full 112 width; others are 72
            // wide, leaving x=78 free for CategoryTools.
            boolean fixed = c.equals("General");
            Button b = Button.builder(Component.literal(c + " (" + count + ")"), btn -> {
                category = c;
                selected = null;
                rebuildWidgets();
            }).bounds(4, y + i * 20, fixed ? 112 : 72, 18).build();
            // The current category's button is disabled to mark it.
            b.active = !c.equals(category);
            addRenderableWidget(b);
            if (!fixed) CategoryTools.add(this, 78, y + i * 20, c, (from, to) -> {
                CompoundTag tag = new CompoundTag();
                tag.putString("rename_category", from);
                tag.putString("to", to);
                PacketDistributor.sendToServer(new QuestNet.Data(tag));
                // The rename is applied locally at once as well as sent; a rename to General
                // leaves extraCategories, because categories() always lists General.
                for (Quest q : quests) if (q.category.equals(from)) q.category = to;
                extraCategories.remove(from);
                if (!to.equals("General") && !extraCategories.contains(to)) extraCategories.add(to);
                if (from.equals(category)) category = to;
                names();
            }, widget -> addRenderableWidget(widget));
        }
        addRenderableWidget(Button.builder(Component.translatable(NexNPC.key("gui.new_category")),
                b -> minecraft.setScreen(new NameScreen(this, Component.translatable(NexNPC.key("gui.new_category")), "", v -> {
                    addCategory(v);
                    minecraft.setScreen(this);
                }))).bounds(4, height - 24, 112, 18).build());

        // Created once and re-added each time, so the typed text survives the widget rebuilds that
        // category and search changes cause.
        if (search == null) {
            search = new EditBox(font, SIDE + 4, 4, 130, 18, Component.translatable(NexNPC.key("gui.search")));
            search.setHint(Component.translatable(NexNPC.key("gui.search")));
            search.setResponder(this::find);
        }
        addRenderableWidget(search);

        // Right-aligned row: 100+4+52+4+50 = 210 pixels wide plus a 4-pixel margin.
        int bx = width - 214;
        current = this;
        addRenderableWidget(Button.builder(Component.translatable(NexNPC.key("quest.new")), b -> create(camX + 40, camY + 30))
                .bounds(bx, 3, 100, 20).build());
        addRenderableWidget(Button.builder(Component.translatable(NexNPC.key("canvas.save")), b -> saveLayout())
                .bounds(bx + 104, 3, 52, 20)
                .tooltip(Tooltip.create(Component.translatable(NexNPC.key("quest.save_layout")))).build());
        addRenderableWidget(Button.builder(Component.translatable(NexNPC.key("canvas.close")), b -> onClose())
                .bounds(bx + 160, 3, 50, 20).build());
    }

    /**
     * Jumps to the first quest in id order whose name contains the text, ignoring case; with a
     * 400-wide canvas, zoom 1 and quest.x 500, camX = 500-200+75 = 375, so the card's center sits
     * mid-canvas and its top edge sits at the vertical middle.
     */
    private void find(String text) {
        String q = text.toLowerCase(Locale.ROOT).trim();
        if (q.isEmpty()) return;
        for (Quest quest : quests) {
            if (quest.name.toLowerCase(Locale.ROOT).contains(q)) {
                category = quest.category;
                selected = quest;
                camX = quest.x - (width - SIDE) / 2f / zoom + W / 2f;
                camY = quest.y - (height - TOP) / 2f / zoom;
                rebuildWidgets();
                setFocused(search);
                return;
            }
        }
    }

    void open(Quest q) {
        // The editor works on a copy; the list changes only when saved or delete hands the quest
        // back.
        minecraft.setScreen(new QuestEditScreen(this, q.copy()));
    }

    /**
     * Sends position and next only for ids in changed, skips the packet when none are left, and
     * clears changed in either case.
     */
    private void saveLayout() {
        ListTag layout = new ListTag();
        for (Quest q : quests) {
            if (!changed.contains(q.id)) continue;
            CompoundTag e = new CompoundTag();
            e.putInt("id", q.id);
            e.putInt("x", q.x);
            e.putInt("y", q.y);
            e.putInt("next", q.rules.next);
            layout.add(e);
        }
        if (!layout.isEmpty()) {
            CompoundTag tag = new CompoundTag();
            tag.put("layout", layout);
            PacketDistributor.sendToServer(new QuestNet.Data(tag));
        }
        changed.clear();
        savedTicks = 50;
    }

    void delete(Quest q) {
        quests.removeIf(o -> o.id == q.id); // by id: the editor hands in its copy
        // Chains pointing at the deleted quest are cut locally too, so no curve points at a
        // missing card.
        for (Quest o : quests) if (o.rules.next == q.id) o.rules.next = -1;
        changed.remove(q.id);
        CompoundTag tag = new CompoundTag();
        tag.putInt("delete", q.id);
        PacketDistributor.sendToServer(new QuestNet.Data(tag));
        if (selected == q) selected = null;
        names();
    }

    @Override
    public void onClose() {
        // Pending layout edits are flushed before the close notice goes out.
        if (!changed.isEmpty()) saveLayout();
        current = null;
        CompoundTag bye = new CompoundTag();
        bye.putBoolean("close", true);
        PacketDistributor.sendToServer(new QuestNet.Data(bye));
        // With an NPC attached, the edit action is sent in place of super.onClose.
        if (npc >= 0) PacketDistributor.sendToServer(new Network.NpcAction(npc, Network.ACTION_EDIT));
        else super.onClose();
    }

    public void tick() {
        if (savedTicks > 0) savedTicks--;
    }

    // ----- world ↔ screen ------------------------------------------------------

    private float wx(double sx) {
        // Inverse of the render transform; e.g. SIDE 120, zoom 2, camX 10 and sx 220 give
        // (220-120)/2+10 = 60.
        return (float) ((sx - SIDE) / zoom + camX);
    }

    private float wy(double sy) {
        return (float) ((sy - TOP) / zoom + camY);
    }

    /**
     * Scans backwards so the topmost card wins; card edges count as inside.
     */
    private Quest at(float x, float y) {
        List<Quest> list = inCategory();
        for (int i = list.size() - 1; i >= 0; i--) {
            Quest q = list.get(i);
            if (x >= q.x && x <= q.x + W && y >= q.y && y <= q.y + H) return q;
        }
        return null;
    }

    private boolean inCanvas(double mx, double my) {
        // No right or bottom bound, since the canvas runs to the screen edges.
        return mx >= SIDE && my >= TOP;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Any click while the menu is open closes it and is consumed; inside the 120-wide box,
        // rows are 16 pixels, so my = menuY+37 gives row 2, delete.
        if (menuOpen) {
            menuOpen = false;
            int items = menuQuest == null ? 1 : 3;
            if (button == 0 && mx >= menuX && mx < menuX + 120 && my >= menuY && my < menuY + items * 16) {
                int i = (int) ((my - menuY) / 16);
                // Subtracting half the card size centers the new card on the clicked point.
                if (menuQuest == null) create(menuWX - W / 2f, menuWY - H / 2f);
                else if (i == 0) open(menuQuest);
                else if (i == 1) {
                    CompoundTag tag = new CompoundTag();
                    tag.putInt("duplicate", menuQuest.id);
                    PacketDistributor.sendToServer(new QuestNet.Data(tag));
                } else {
                    // Held in a local so the confirm callback deletes the quest chosen now, while
                    // this screen is not shown.
                    Quest target = menuQuest;
                    minecraft.setScreen(new ConfirmScreen(yes -> {
                        if (yes) delete(target);
                        minecraft.setScreen(this);
                    }, Component.translatable(NexNPC.key("quest.delete_confirm")), NpcSettings.colored(target.name)));
                }
            }
            return true;
        }
        if (!inCanvas(mx, my)) return super.mouseClicked(mx, my, button);
        setFocused(null);
        float x = wx(mx), y = wy(my);
        moved = false;
        Quest hit = at(x, y);
        if (button == 1) {
            menuOpen = true;
            // Keeps the menu on screen; 50 covers three 16-pixel rows plus the border.
            menuX = (int) Math.min(mx, width - 122);
            menuY = (int) Math.min(my, height - 50);
            menuWX = x;
            menuWY = y;
            menuQuest = hit;
            return true;
        }
        if (button != 0) return false;
        // Link handle: small dot on the right edge.
        for (Quest q : inCategory()) {
            if (Math.abs(x - (q.x + W)) <= 6 && Math.abs(y - (q.y + H / 2f)) <= 6) {
                drag = Drag.LINK;
                dragQuest = q;
                return true;
            }
        }
        if (hit != null) {
            selected = hit;
            drag = Drag.CARD;
            dragQuest = hit;
            grabX = x - hit.x;
            grabY = y - hit.y;
        } else {
            drag = Drag.PAN;
        }
        return true;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (drag == Drag.NONE) return super.mouseDragged(mx, my, button, dx, dy);
        if (Math.abs(dx) + Math.abs(dy) > 0.5) moved = true;
        mouseWX = wx(mx);
        mouseWY = wy(my);
        if (drag == Drag.PAN) {
            // Screen delta divided by zoom gives the world delta; subtracting it keeps the content
            // moving with the pointer.
            camX -= dx / zoom;
            camY -= dy / zoom;
        } else if (drag == Drag.CARD) {
            // Positions are stored as ints, and each step re-marks the quest as changed.
            dragQuest.x = Math.round(mouseWX - grabX);
            dragQuest.y = Math.round(mouseWY - grabY);
            changed.add(dragQuest.id);
        }
        return true;
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        if (drag == Drag.NONE) return super.mouseReleased(mx, my, button);
        if (drag == Drag.LINK) {
            // Only cards of the current category can be targets; dropping on empty space or on the
            // same card clears the link to -1.
            Quest target = at(wx(mx), wy(my));
            dragQuest.rules.next = target == null || target == dragQuest ? -1 : target.id;
            changed.add(dragQuest.id);
        } else if (drag == Drag.CARD && !moved) {
            open(dragQuest);
        } else if (drag == Drag.PAN && !moved) {
            selected = null;
        }
        drag = Drag.NONE;
        return true;
    }

    @Override
    public void mouseMoved(double mx, double my) {
        mouseWX = wx(mx);
        mouseWY = wy(my);
        super.mouseMoved(mx, my);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (!inCanvas(mx, my)) return super.mouseScrolled(mx, my, sx, sy);
        float x = wx(mx), y = wy(my);
        // Zoom steps by a factor of 1.1 and the camera is solved again so the world point under
        // the pointer stays put; e.g. zoom 1, camX 0, mx-SIDE 100 gives x 100, then at zoom 1.1
        // camX = 100-100/1.1 ≈ 9.09. At a clamp limit zoom and camera stay the same.
        zoom = Mth.clamp(zoom * (sy > 0 ? 1.1f : 1 / 1.1f), 0.4f, 2.0f);
        camX = (float) (x - (mx - SIDE) / zoom);
        camY = (float) (y - (my - TOP) / zoom);
        return true;
    }

    // ----- drawing -------------------------------------------------------------

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Opaque full-screen fill, standing in for the empty renderBackground.
        g.fill(0, 0, width, height, 0xFF1E1F22);
        // Canvas (scaled world).
        g.enableScissor(SIDE, TOP, width, height);
        // Maps a world point to SIDE + (world - cam) * zoom, the transform wx/wy undo; the scissor
        // clips it to the canvas area.
        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(SIDE, TOP, 0);
        pose.scale(zoom, zoom, 1);
        pose.translate(-camX, -camY, 0);
        grid(g);
        List<Quest> list = inCategory();
        for (Quest q : list) {
            // Curves are drawn before cards so cards cover their ends; links to other categories
            // appear as text inside the card instead.
            if (q.rules.next < 0) continue;
            Quest t = get(q.rules.next);
            if (t != null && t.category.equals(category)) {
                curve(g, q.x + W, q.y + H / 2f, t.x, t.y + H / 2f, 0xFF4FC3F7);
            }
        }
        // Loose curve from the dragged card's handle to the pointer while linking.
        if (drag == Drag.LINK) curve(g, dragQuest.x + W, dragQuest.y + H / 2f, mouseWX, mouseWY, 0xFFFFD54F);
        for (Quest q : list) card(g, q);
        pose.popPose();
        g.disableScissor();

        // Chrome on top of the canvas.
        g.fill(0, 0, width, TOP, 0xFF2B2D30);
        g.fill(0, TOP - 1, width, TOP, 0xFF393B40);
        g.fill(0, TOP, SIDE, height, 0xFF2B2D30);
        g.fill(SIDE - 1, TOP, SIDE, height, 0xFF393B40);
        g.drawString(font, title, 6, 9, 0xFFDFE1E5, false);
        g.drawString(font, Component.translatable(NexNPC.key("quest.categories")), 6, TOP + 6, 0xFF9DA0A8, false);
        // Widgets are drawn after the panels so the buttons stay visible on them.
        super.render(g, mouseX, mouseY, partialTick);
        // The unsaved notice takes precedence over the saved notice.
        if (!changed.isEmpty()) g.drawString(font, Component.translatable(NexNPC.key("canvas.unsaved")),
                SIDE + 6, TOP + 4, 0xFFFFB74D);
        else if (savedTicks > 0) g.drawString(font, Component.translatable(NexNPC.key("canvas.saved")),
                SIDE + 6, TOP + 4, 0xFF81C784);
        g.drawString(font, font.plainSubstrByWidth(Component.translatable(NexNPC.key("quest.help")).getString(), width - SIDE - 8),
                SIDE + 4, height - 11, 0xFF6F737A, false);
        if (list.isEmpty()) g.drawCenteredString(font, Component.translatable(NexNPC.key("quest.empty")),
                SIDE + (width - SIDE) / 2, height / 2, 0xFF9DA0A8);

        // Drawn last so the menu overlays everything.
        if (menuOpen) menu(g, mouseX, mouseY);
    }

    /**
     * Item count and 16-pixel row height must match mouseClicked's hit test; the third item,
     * delete, is drawn in red.
     */
    private void menu(GuiGraphics g, int mouseX, int mouseY) {
        String[] items = menuQuest == null
                ? new String[]{"quest.menu.new"}
                : new String[]{"quest.menu.edit", "quest.menu.duplicate", "quest.menu.delete"};
        int h = items.length * 16;
        g.pose().pushPose();
        // The z offset lifts the menu above the widgets rendered earlier.
        g.pose().translate(0, 0, 300);
        g.fill(menuX - 1, menuY - 1, menuX + 121, menuY + h + 1, 0xFF393B40);
        g.fill(menuX, menuY, menuX + 120, menuY + h, 0xFF2B2D30);
        for (int i = 0; i < items.length; i++) {
            int y = menuY + i * 16;
            if (mouseX >= menuX && mouseX < menuX + 120 && mouseY >= y && mouseY < y + 16) {
                g.fill(menuX, y, menuX + 120, y + 16, 0xFF43454A);
            }
            g.drawString(font, Component.translatable(NexNPC.key(items[i])), menuX + 6, y + 4,
                    i == 2 ? 0xFFE5534B : 0xFFDFE1E5, false);
        }
        g.pose().popPose();
    }

    private void grid(GuiGraphics g) {
        int step = 32;
        float x1 = camX + (width - SIDE) / zoom, y1 = camY + (height - TOP) / zoom;
        // Lines every 32 world units, starting at the multiple at or below the camera edge; camX
        // -30 gives floor(-30/32)*32 = -32. Drawn in world space, the spacing scales with zoom.
        int sx = Mth.floor(camX / step) * step, sy = Mth.floor(camY / step) * step;
        for (int x = sx; x <= x1; x += step) g.fill(x, (int) camY, x + 1, (int) y1 + 1, 0xFF26282B);
        for (int y = sy; y <= y1; y += step) g.fill((int) camX, y, (int) x1 + 1, y + 1, 0xFF26282B);
    }

    /**
     * Cubic Bézier whose control points are pushed c units right of the start and left of the end,
     * so curves leave and enter cards horizontally; c is at least 40.
     */
    private static void curve(GuiGraphics g, float x1, float y1, float x2, float y2, int color) {
        float c = Math.max(40, Math.abs(x2 - x1) / 2f);
        float len = (float) Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
        // About one dot every 3 units, between 8 and 200; a length of 300 gives 100 steps.
        int steps = Mth.clamp((int) (len / 3), 8, 200);
        for (int i = 0; i <= steps; i++) {
            float t = i / (float) steps;
            float u = 1 - t;
            float x = u * u * u * x1 + 3 * u * u * t * (x1 + c) + 3 * u * t * t * (x2 - c) + t * t * t * x2;
            float y = u * u * u * y1 + 3 * u * u * t * y1 + 3 * u * t * t * y2 + t * t * t * y2;
            g.fill(Math.round(x) - 1, Math.round(y) - 1, Math.round(x) + 1, Math.round(y) + 1, color);
        }
        // Block marking the arrival end, just left of the target's edge.
        g.fill(Math.round(x2) - 3, Math.round(y2) - 3, Math.round(x2) + 1, Math.round(y2) + 3, color);
    }

    private void card(GuiGraphics g, Quest q) {
        boolean error = q.objectives.isEmpty();
        // A selected border beats the error border, which marks a quest with no objectives.
        int border = q == selected ? 0xFFDFE1E5
                : error ? 0xFFE5534B : 0xFF111214;
        g.fill(q.x - 1, q.y - 1, q.x + W + 1, q.y + H + 1, border);
        g.fill(q.x, q.y, q.x + W, q.y + H, 0xFF2B2D30);
        // Header stripe (root quests get a star).
        boolean root = quests.stream().noneMatch(o -> o.rules.next == q.id);
        g.fill(q.x, q.y, q.x + W, q.y + 14, root ? 0xFF2E5E3A : 0xFF3C3F41);
        g.drawString(font, font.plainSubstrByWidth((root ? "★ " : "") + NpcSettings.colored(q.name).getString(), W - 8),
                q.x + 4, q.y + 3, 0xFFFFFFFF, false);
        // Chooses the singular label for exactly one objective; the symbols mark repeat, time
        // limit and party.
        String info = q.objectives.size() + " " + Component.translatable(NexNPC.key(q.objectives.size() == 1
                ? "quest.objective_short" : "quest.objectives_short")).getString();
        if (q.rules.repeat != Quest.Repeat.NEVER) info += "  ↻";
        if (q.rules.timeLimit > 0) info += "  ⌛";
        if (q.rules.party) info += "  ☺";
        g.drawString(font, info, q.x + 4, q.y + 18, error ? 0xFFE57373 : 0xFFB0BEC5, false);
        String id = "#" + q.id;
        g.drawString(font, id, q.x + W - 4 - font.width(id), q.y + 18, 0xFF6F737A, false);
        // A target in another category is named on the card, since no curve is drawn to it; the
        // handle below is tinted whenever a next quest is set.
        if (q.rules.next >= 0) {
            Quest t = get(q.rules.next);
            if (t != null && !t.category.equals(category)) {
                g.drawString(font, font.plainSubstrByWidth("→ " + t.category + " » " + t.name, W - 8),
                        q.x + 4, q.y + 29, 0xFF4FC3F7, false);
            }
        }
        // Link handle.
        g.fill(q.x + W - 3, q.y + H / 2 - 3, q.x + W + 3, q.y + H / 2 + 3, q.rules.next >= 0 ? 0xFF4FC3F7 : 0xFF78909C);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }
}
