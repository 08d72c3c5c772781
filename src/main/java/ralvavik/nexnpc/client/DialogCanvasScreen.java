/*
 * Edits one conversation as a graph of cards on a pannable, zoomable canvas, with a side panel for
 * the selected card. The panel is laid out again by `init`/`panel` on every `rebuildWidgets`,
 * which happens whenever the selection, options or scroll change. Mouse handlers share one drag
 * state: `mouseClicked` picks the mode, `mouseDragged` applies it and `mouseReleased` finishes it.
 * Every edit writes straight into `conv` and sets `dirty`. `tick` snapshots the encoded
 * conversation for undo/redo, and `save` sends it to the server and hands a copy to the manager.
 */
package ralvavik.nexnpc.client;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

import ralvavik.nexnpc.NexNPC;
import ralvavik.nexnpc.dialog.Conversation;

public class DialogCanvasScreen extends Screen {
    /**
     * Layout in canvas units: a card is `W` wide with a header, a fixed body and one `ROW` per
     * option, so a card with 2 options is 14+34+24+4 = 76 tall; `TOP` is the toolbar height and
     * `PANEL` the side panel width.
     */
    private static final int W = 150, HEAD = 14, BODY = 34, ROW = 12, TOP = 26, PANEL = 176, MAX_OPTIONS = 5;
    /**
     * Each character becomes one colour swatch button that inserts "&" plus that character into
     * the text box.
     */
    private static final String COLORS = "0123456789abcdef";
    /**
     * Reflective handle to the edit box's inner text field, looked up once in `insert` and shared
     * by all instances.
     */
    private static Field textField;

    final DialogManagerScreen manager;
    final Conversation conv;
    /**
     * Written into the save packet as "assign" only when it is zero or more.
     */
    private final int assign;
    /**
     * Swatches and labels are drawn by hand in `render` after the widgets; `panel` refills both
     * and `init` clears them on every rebuild.
     */
    private final List<Swatch> swatches = new ArrayList<>();
    private final List<Label> labels = new ArrayList<>();

    /**
     * `camX`/`camY` is the canvas point shown at the top-left of the canvas area; `zoom` stays
     * within 0.4 to 2 through `mouseScrolled`.
     */
    private float camX = -40, camY = -30, zoom = 1.0f;
    private Conversation.Node selected;
    /**
     * Set by every edit and cleared only by `save`; it drives the unsaved label and the discard
     * prompt in `onClose`.
     */
    boolean dirty;
    /**
     * Set to 50 by `save` and counted down in `tick`, showing the saved label meanwhile.
     */
    private int savedTicks;

    /**
     * `PAN` moves the camera, `NODE` moves `dragNode` and `LINK` drags a connection out of one
     * option's port.
     */
    private enum Drag { NONE, PAN, NODE, LINK }
    private Drag drag = Drag.NONE;
    private Conversation.Node dragNode;
    /**
     * Offset from the card's corner to the cursor at grab time, so the card keeps its position
     * under the cursor instead of jumping.
     */
    private float grabX, grabY;
    /**
     * Stays false for a plain click, so releasing a pan that never moved clears the selection.
     */
    private boolean moved;
    /** Motion summed over the drag's events, so a slow pan still counts as moved. */
    private double travel;

    /**
     * The card and option index whose port the link drag started from.
     */
    private Conversation.Node linkNode;
    private int linkOption;
    /**
     * Cursor position in canvas units, kept current by move and drag events; it places the link
     * preview and Ctrl+V pastes.
     */
    private float mouseWX, mouseWY;
    private MultiLineEditBox textBox;
    /**
     * `panelScroll` is the panel's pixel offset; `panelHeight` is measured on each layout and
     * bounds the scroll.
     */
    private int panelScroll, panelHeight;

    private boolean menuOpen;
    /**
     * The menu is drawn at screen point `menuX`/`menuY`, while `menuWX`/`menuWY` keep the canvas
     * point where new cards go.
     */
    private int menuX, menuY;
    private float menuWX, menuWY;
    /**
     * Static, so a copied card outlives this screen; `clipboardConv` records the source
     * conversation id so links survive only when pasting into that same conversation.
     */
    private static Conversation.Node clipboard;
    private static int clipboardConv = -1;
    /**
     * Encoded snapshots, at most 60; `historyAt` is the current entry and `historyTicks` paces
     * snapshots in `tick`.
     */
    private final List<net.minecraft.nbt.Tag> history = new ArrayList<>();
    private int historyAt = -1, historyTicks;

    public DialogCanvasScreen(DialogManagerScreen manager, Conversation conv, int assign) {
        super(Component.literal(conv.name));
        this.manager = manager;
        this.conv = conv;
        this.assign = assign;
    }

    @Override
    protected void init() {
        // `init` runs again on every rebuild, so the hand-drawn lists and the text box reference
        // are reset before the panel recreates them.
        swatches.clear();
        labels.clear();
        textBox = null;

        // Renames the conversation live as the user types.
        EditBox name = new EditBox(font, 4, 4, 110, 18, Component.translatable(NexNPC.key("gui.dialog_name")));
        name.setMaxLength(48);
        name.setValue(conv.name);
        name.setResponder(v -> {
            conv.name = v;
            dirty = true;
        });
        addRenderableWidget(name);
        addRenderableWidget(Button.builder(Component.literal("☰ ").append(tr("props")),
                b -> minecraft.setScreen(new DialogPropsScreen(this)))
                .bounds(118, 3, 110, 20).tooltip(Tooltip.create(tr("props.desc"))).build());

        // Three 50-wide buttons spaced 53 apart, starting 160 from the right edge so the last ends
        // 4 from it.
        int bx = width - 160;
        addRenderableWidget(Button.builder(tr("test"), b -> {
            // Previews `conv.copy()` from the start card; the preview screen is opened only when
            // `preview` returns one.
            var s = DialogScreen.preview(conv.copy(), conv.start, this);
            if (s != null) minecraft.setScreen(s);
        }).bounds(bx, 3, 50, 20).tooltip(Tooltip.create(tr("test.desc"))).build());
        addRenderableWidget(Button.builder(tr("save"), b -> save())
                .bounds(bx + 53, 3, 50, 20).tooltip(Tooltip.create(tr("save.desc"))).build());
        addRenderableWidget(Button.builder(tr("close"), b -> onClose()).bounds(bx + 106, 3, 50, 20).build());

        // After undo or a rebuild the selected card may no longer exist, so the panel is rebuilt
        // only when its id still resolves.
        if (selected != null && conv.node(selected.id) != null) panel(selected);
        else selected = null;
    }

    /**
     * Lays the panel out top to bottom with a running `y` shifted up by `panelScroll`;
     * `firstWidget` marks where this panel's widgets begin in `children()` so the visibility pass
     * below touches only them.
     */
    private void panel(Conversation.Node node) {
        int px = width - PANEL + 3, y0 = TOP + 6 - panelScroll, y = y0;
        int firstWidget = children().size();

        // A condition card has no text: each option is a branch with its own rules and a delete
        // button.
        if (node.kind == Conversation.Kind.CONDITION) {
            labels.add(new Label(tr("branches"), px, y));
            y += 12;
            for (int i = 0; i < node.options.size(); i++) {
                var o = node.options.get(i);
                // Offset by 5 to sit level with the 18-tall buttons beside it.
                labels.add(new Label(Component.literal(branchLabel(node, i)), px, y + 5));
                addRenderableWidget(Button.builder(Component.literal("⚙ " + o.conditions.size()), b -> {
                    // Marked dirty up front because the rule screen edits these condition and
                    // action lists in place.
                    dirty = true;
                    minecraft.setScreen(new DialogRuleScreen(this, o.conditions, o.actions, manager.factions, manager.conversations));
                })
                        .bounds(px + 104, y, 42, 18).tooltip(Tooltip.create(tr("branch.desc"))).build());
                addRenderableWidget(Button.builder(Component.literal("✖"), b -> {
                    node.options.remove(o);
                    dirty = true;
                    // Rebuilding reflows the panel and refreshes the branch labels, since removing
                    // a branch can change which one is the "if".
                    rebuildWidgets();
                }).bounds(px + 150, y, 20, 18).build());
                y += 20;
            }
            var add = Button.builder(tr("add_branch"), b -> {
                node.options.add(new Conversation.Option());
                dirty = true;
                rebuildWidgets();
            }).bounds(px, y + 2, 170, 18).build();
            // Adding stops at `MAX_OPTIONS`, both for branches and for dialog options.
            add.active = node.options.size() < MAX_OPTIONS;
            addRenderableWidget(add);
            y += 24;
        } else {
        // Dialog cards get speaker, sound, colour codes, text and the option list.
        labels.add(new Label(tr("speaker"), px, y));
        EditBox speaker = new EditBox(font, px, y + 10, 142, 16, tr("speaker"));
        speaker.setMaxLength(64);
        speaker.setHint(tr("speaker.hint").copy().withStyle(ChatFormatting.DARK_GRAY));
        speaker.setValue(node.speaker);
        speaker.setResponder(v -> {
            node.speaker = v;
            dirty = true;
        });
        addRenderableWidget(speaker);
        var sound = node.sound.isBlank() ? tr("sound.none") : Component.literal(node.sound);
        // The button shows a tick when a sound is set; the picker's callback stores the choice and
        // returns to this screen.
        addRenderableWidget(Button.builder(Component.literal(node.sound.isBlank() ? "♪" : "♪✔"), b -> minecraft
                .setScreen(new SoundPickerScreen(this, node.sound, v -> {
                    node.sound = v;
                    dirty = true;
                    minecraft.setScreen(this);
                })))
                .bounds(px + 144, y + 9, 26, 18).tooltip(Tooltip.create(tr("sound").copy().append(": ").append(sound)))
                .build());
        y += 32;

        // Sixteen 10-wide buttons run from `px` to `px` + 150, leaving room for the reset button
        // at `px` + 160.
        for (int i = 0; i < COLORS.length(); i++) {
            char code = COLORS.charAt(i);
            // A code without a formatting entry or colour falls back to white.
            Integer rgb = ChatFormatting.getByCode(code) != null ? ChatFormatting.getByCode(code).getColor() : null;
            int sx = px + i * 10;
            addRenderableWidget(
                    Button.builder(Component.empty(), b -> insert("&" + code)).bounds(sx, y, 10, 10).build());
            // Inset by 2 so the 6×6 square drawn in `render` sits inside the 10×10 button; the
            // alpha byte is forced opaque.
            swatches.add(new Swatch(sx + 2, y + 2, 0xFF000000 | (rgb == null ? 0xFFFFFF : rgb)));
        }
        addRenderableWidget(Button.builder(Component.literal("∅"), b -> insert("&r")).bounds(px + 160, y, 10, 10)
                .tooltip(Tooltip.create(tr("reset_color"))).build());
        y += 13;

        textBox = new MultiLineEditBox(font, px, y, 170, 56, tr("text.hint"), tr("text"));
        textBox.setCharacterLimit(500);
        textBox.setValue(node.text);
        textBox.setValueListener(v -> {
            node.text = v;
            dirty = true;
        });
        addRenderableWidget(textBox);
        // 56 for the text box plus 16 of spacing.
        y += 72;

        labels.add(new Label(tr("options"), px, y));
        y += 12;
        for (int i = 0; i < node.options.size(); i++) {
            var o = node.options.get(i);
            EditBox box = new EditBox(font, px, y, 126, 18, tr("option"));
            box.setMaxLength(128);
            box.setHint(tr("option.hint").copy().withStyle(ChatFormatting.DARK_GRAY));
            box.setValue(o.text);
            box.setResponder(v -> {
                o.text = v;
                dirty = true;
            });
            addRenderableWidget(box);
            int rules = o.conditions.size() + o.actions.size();
            addRenderableWidget(Button.builder(Component.literal(rules > 0 ? "⚙" + rules : "⚙"),
                    b -> {
                        dirty = true;
                        minecraft.setScreen(new DialogRuleScreen(this, o.conditions,
                                o.actions, manager.factions, manager.conversations));
                    })
                    .bounds(px + 128, y, 20, 18).tooltip(Tooltip.create(tr("rules.desc"))).build());
            addRenderableWidget(Button.builder(Component.literal("✖"), b -> {
                node.options.remove(o);
                dirty = true;
                rebuildWidgets();
            }).bounds(px + 150, y, 20, 18).build());
            y += 20;
        }
        // The caption carries the count, e.g. "(3/5)" with three options.
        var add = Button.builder(tr("add_option").copy().append(" (" + node.options.size() + "/" + MAX_OPTIONS + ")"), b -> {
            node.options.add(new Conversation.Option());
            dirty = true;
            rebuildWidgets();
        }).bounds(px, y + 2, 170, 18).build();
        add.active = node.options.size() < MAX_OPTIONS;
        addRenderableWidget(add);
        y += 24;
        }

        // Both this and delete are disabled on the start card, and the Delete key checks the same
        // rule, so the start card cannot be removed.
        var start = Button.builder(tr("set_start"), b -> {
            conv.start = node.id;
            dirty = true;
            rebuildWidgets();
        }).bounds(px, y, 110, 18).tooltip(Tooltip.create(tr("set_start.desc"))).build();
        start.active = conv.start != node.id;
        addRenderableWidget(start);
        addRenderableWidget(Button.builder(Component.literal("⎘"), b -> copy(node)).bounds(px + 114, y, 16, 18)
                .tooltip(Tooltip.create(tr("copy"))).build());
        // Duplicate goes through the clipboard, so it also replaces whatever was copied before.
        addRenderableWidget(Button.builder(Component.literal("⧉"), b -> {
            copy(node);
            paste(node.x + 24, node.y + 24);
        }).bounds(px + 132, y, 16, 18).tooltip(Tooltip.create(tr("duplicate"))).build());
        addRenderableWidget(new IconButton(px + 150, y + 1, 20, 16, "trash", 0xFFE5534B, () -> deleteNode(node),
                tr("delete_card"))).active = conv.start != node.id;
        y += 24;

        // Scroll range is whatever exceeds the visible height: with `panelHeight` 300 and a
        // 240-tall screen, 240 − 26 − 8 = 206 is visible and the maximum scroll is 94.
        panelHeight = y - y0;
        int maxScroll = Math.max(0, panelHeight - (height - TOP - 8));
        // The widgets were just placed with the old offset, so the panel is laid out again with
        // the clamped value and this pass stops.
        if (panelScroll > maxScroll) {
            panelScroll = maxScroll;
            rebuildWidgets();
            return;
        }
        // hide panel widgets scrolled outside the visible area
        var all = children();
        // Only fully visible widgets are shown, so nothing overlaps the toolbar or runs off the
        // bottom.
        for (int i = firstWidget; i < all.size(); i++)
            if (all.get(i) instanceof net.minecraft.client.gui.components.AbstractWidget w)
                w.visible = w.getY() >= TOP + 2 && w.getY() + w.getHeight() <= height - 4;
        // Labels and swatches past the visible band are dropped because they are drawn by hand
        // without clipping.
        labels.removeIf(l -> l.y() < TOP + 2 || l.y() > height - 12);
        swatches.removeIf(sw -> sw.y() < TOP + 2 || sw.y() > height - 12);
    }

    /**
     * Names branch `i`: a branch without conditions is "else", the first branch with conditions is
     * "if", and any later one is "else if".
     */
    private String branchLabel(Conversation.Node node, int i) {
        var o = node.options.get(i);
        String key = o.conditions.isEmpty() ? "branch.else" : i == 0 ? "branch.if" : "branch.elseif";
        return tr(key).getString();
    }

    private void insert(String code) {
        // Colour buttons do nothing unless a dialog card's text box exists.
        if (textBox == null) return;
        // insert at the cursor through the inner text field; append if it is not reachable
        try {
            if (textField == null) {
                textField = MultiLineEditBox.class.getDeclaredField("textField");
                textField.setAccessible(true);
            }
            ((net.minecraft.client.gui.components.MultilineTextField) textField.get(textBox)).insertText(code);
        } catch (ReflectiveOperationException | RuntimeException e) {
            textBox.setValue(textBox.getValue() + code);
        }
        // Gives focus back to the text box so typing continues after clicking a swatch.
        setFocused(textBox);
    }

    private void copy(Conversation.Node node) {
        clipboard = node.copy();
        clipboardConv = conv.id;
    }

    /**
     * Copies the clipboard again so it can be pasted many times, gives it a fresh id and clears
     * option targets that come from another conversation or no longer resolve.
     */
    private void paste(float x, float y) {
        if (clipboard == null) return;
        var n = clipboard.copy();
        n.id = conv.nextNodeId();
        n.x = Math.round(x);
        n.y = Math.round(y);
        for (var o : n.options)
            if (clipboardConv != conv.id || conv.node(o.target) == null)
                o.target = -1;
        conv.nodes.add(n);
        dirty = true;
        // Selecting opens the panel on the pasted card.
        select(n);
    }

    private net.minecraft.nbt.Tag snapshot() {
        // Needs a loaded level for registry access, which is why `remember` bails out without one.
        return ralvavik.nexnpc.network.Network.encodeConversations(List.of(conv), minecraft.level.registryAccess());
    }

    /**
     * Skips a snapshot identical to the current entry, drops any redo entries after `historyAt`,
     * then appends. E.g. with 5 entries at index 2, a new edit removes indices 3 and 4 and becomes
     * index 3. Past 60 the oldest is dropped.
     */
    private void remember() {
        if (minecraft == null || minecraft.level == null) return;
        var now = snapshot();
        if (historyAt >= 0 && history.get(historyAt).equals(now)) return;
        while (history.size() > historyAt + 1) history.remove(history.size() - 1);
        history.add(now);
        if (history.size() > 60) history.remove(0);
        historyAt = history.size() - 1;
    }

    /**
     * Copies the decoded fields into the existing `conv` instead of replacing it, then re-resolves
     * the selection by id, since restored nodes are new objects.
     */
    private void restoreHistory(int to) {
        if (to < 0 || to >= history.size()) return;
        var list = ralvavik.nexnpc.network.Network.decodeConversations(history.get(to), minecraft.level.registryAccess());
        if (list.isEmpty()) return;
        var c = list.get(0);
        historyAt = to;
        conv.name = c.name;
        conv.start = c.start;
        conv.nodes = c.nodes;
        conv.requires = c.requires;
        conv.style = c.style;
        conv.theme = c.theme;
        selected = selected == null ? null : conv.node(selected.id);
        dirty = true;
        rebuildWidgets();
    }

    private void undo() {
        // Snapshots first so edits made since the last tick are kept and can be redone: at index 4
        // with pending edits, `remember` adds index 5 and undo returns to 4.
        remember();
        restoreHistory(historyAt - 1);
    }

    private void redo() {
        restoreHistory(historyAt + 1);
    }

    /**
     * While a text field has focus, copy, paste, duplicate and Delete are left to the field.
     */
    private boolean typing() {
        return getFocused() instanceof EditBox || getFocused() instanceof MultiLineEditBox;
    }

    private void deleteNode(Conversation.Node node) {
        // Links pointing at the removed card are reset to -1 so no option keeps a dangling target.
        conv.nodes.remove(node);
        for (var n : conv.nodes)
            for (var o : n.options)
                if (o.target == node.id)
                    o.target = -1;
        selected = null;
        dirty = true;
        rebuildWidgets();
    }

    private void select(Conversation.Node node) {
        // Reselecting the same card keeps the panel's scroll; `select(null)` closes the panel.
        if (selected == node) return;
        selected = node;
        panelScroll = 0;
        rebuildWidgets();
    }

    private void save() {
        var tag = new CompoundTag();
        // Only this conversation is encoded, under "conversations"; "new" is added when the
        // manager has no conversation with this id yet.
        tag.put("conversations", ralvavik.nexnpc.network.Network.encodeConversations(List.of(conv), minecraft.level.registryAccess()));
        if (assign >= 0) tag.putInt("assign", assign);
        if (manager.conversations.stream().noneMatch(c -> c.id == conv.id)) tag.putBoolean("new", true);
        PacketDistributor.sendToServer(new ralvavik.nexnpc.network.Network.DialogData(tag));
        manager.saved(conv.copy());
        dirty = false;
        savedTicks = 50;
    }

    @Override
    public void onClose() {
        // With unsaved edits, a confirmation asks first; declining returns to this editor.
        if (!dirty) {
            leave();
            return;
        }
        minecraft.setScreen(new ConfirmScreen(yes -> {
            if (yes) leave();
            else minecraft.setScreen(this);
        }, tr("discard"), tr("discard.desc")));
    }

    private void leave() {
        // A directly opened manager closes as well; otherwise the manager screen comes back.
        if (manager.direct) manager.onClose();
        else minecraft.setScreen(manager);
    }

    @Override
    public void tick() {
        // The first snapshot is taken on the first tick, then one every 10 ticks, never during a
        // drag, so a whole card move becomes a single undo step.
        if (savedTicks > 0) savedTicks--;
        if (drag == Drag.NONE && (historyAt < 0 || ++historyTicks >= 10)) {
            historyTicks = 0;
            remember();
        }
    }

    private int canvasRight() {
        // The canvas shrinks by the panel width while a card is selected.
        return selected != null ? width - PANEL : width;
    }

    /**
     * Inverse of the render transform, where screen = (canvas − cam) × zoom, offset by `TOP`
     * vertically. E.g. zoom 2, `camX` −40, screen x 100 gives 50 − 40 = 10.
     */
    private float wx(double sx) {
        return (float) (sx / zoom + camX);
    }

    private float wy(double sy) {
        return (float) ((sy - TOP) / zoom + camY);
    }

    private static int height(Conversation.Node n) {
        return HEAD + BODY + n.options.size() * ROW + 4;
    }

    /**
     * Centre of option row `i`: for a card at y 0, option 1 is at 0 + 14 + 34 + 12 + 6 = 66.
     */
    private static int portY(Conversation.Node n, int i) {
        return n.y + HEAD + BODY + i * ROW + ROW / 2;
    }

    private Conversation.Node nodeAt(float x, float y) {
        // Searched from the end of the list because later cards are drawn on top; the 4-unit
        // margin takes in the tab and ports drawn past the card's edges.
        for (int i = conv.nodes.size() - 1; i >= 0; i--) {
            var n = conv.nodes.get(i);
            if (x >= n.x - 4 && x <= n.x + W + 4 && y >= n.y && y <= n.y + height(n))
                return n;
        }
        return null;
    }

    private boolean inCanvas(double mx, double my) {
        return my >= TOP && mx < canvasRight();
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Clicks on the toolbar or panel go to the widgets; canvas clicks drop widget focus first.
        if (!inCanvas(mx, my)) return super.mouseClicked(mx, my, button);
        setFocused(null);
        float x = wx(mx), y = wy(my);
        mouseWX = x;
        mouseWY = y;
        moved = false;
        travel = 0;
        // An open menu consumes the next click: rows 0–16 add a dialog card, 16–32 a condition
        // card with one branch, and 32–48 paste when something is copied. Any other click just
        // closes it.
        if (menuOpen) {
            menuOpen = false;
            if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && clipboard != null
                    && mx >= menuX && mx < menuX + 130 && my >= menuY + 32 && my < menuY + 48)
                paste(menuWX - W / 2f, menuWY - 8f);
            else if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && mx >= menuX && mx < menuX + 130 && my >= menuY && my < menuY + 32) {
                var n = newNode(menuWX - W / 2f, menuWY - 8f);
                if (my >= menuY + 16) {
                    n.kind = Conversation.Kind.CONDITION;
                    n.options.add(new Conversation.Option());
                }
                select(n);
            }
            return true;
        }
        // Right-clicking a card selects it; right-clicking empty canvas opens the menu there.
        if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
            var n = nodeAt(x, y);
            if (n != null) select(n);
            else {
                menuOpen = true;
                menuX = (int) mx;
                menuY = (int) my;
                menuWX = x;
                menuWY = y;
            }
            return true;
        }
        if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT) return false;

        // Ports are tested before cards, topmost first, within 6 units of the right edge and 5 of
        // the row centre, so a press on a port starts a link instead of moving the card.
        for (int k = conv.nodes.size() - 1; k >= 0; k--) {
            var n = conv.nodes.get(k);
            for (int i = 0; i < n.options.size(); i++)
                if (Math.abs(x - (n.x + W)) <= 6 && Math.abs(y - portY(n, i)) <= 5) {
                    drag = Drag.LINK;
                    linkNode = n;
                    linkOption = i;
                    return true;
                }
        }
        var n = nodeAt(x, y);
        if (n != null) {
            // move the clicked node to the end so it is drawn on top
            conv.nodes.remove(n);
            conv.nodes.add(n);
            select(n);
            drag = Drag.NODE;
            dragNode = n;
            grabX = x - n.x;
            grabY = y - n.y;
        } else
            drag = Drag.PAN;
        return true;
    }

    private Conversation.Node newNode(float x, float y) {
        // Canvas coordinates are rounded to whole units for storage.
        var n = new Conversation.Node(conv.nextNodeId(), Math.round(x), Math.round(y));
        conv.nodes.add(n);
        dirty = true;
        return n;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // A link drag only updates the cursor, which `render` uses for the preview curve.
        if (drag == Drag.NONE) return super.mouseDragged(mx, my, button, dx, dy);
        travel += Math.abs(dx) + Math.abs(dy);
        if (travel > 0.5) moved = true;
        mouseWX = wx(mx);
        mouseWY = wy(my);
        switch (drag) {
            case PAN -> {
                // Dividing by zoom keeps the canvas moving exactly with the cursor.
                camX -= (float) (dx / zoom);
                camY -= (float) (dy / zoom);
            }
            case NODE -> {
                dragNode.x = Math.round(mouseWX - grabX);
                dragNode.y = Math.round(mouseWY - grabY);
                dirty = true;
            }
            default -> {
            }
        }
        return true;
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        if (drag == Drag.NONE) return super.mouseReleased(mx, my, button);
        // The index check keeps a removed option from being read. Dropping on the source card
        // unlinks, on another card links to it, and on empty canvas creates a card there with its
        // header centred on the cursor. A drop outside the canvas leaves the target as it was.
        if (drag == Drag.LINK && linkOption < linkNode.options.size()) {
            var o = linkNode.options.get(linkOption);
            var target = nodeAt(wx(mx), wy(my));
            if (target == linkNode)
                o.target = -1;
            else if (target != null)
                o.target = target.id;
            else if (inCanvas(mx, my)) {
                var created = newNode(wx(mx), wy(my) - HEAD / 2f);
                o.target = created.id;
                select(created);
            }
            dirty = true;
        } else if (drag == Drag.PAN && !moved)
            select(null);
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
        // Over the panel, each notch scrolls 24 pixels within its range; the rebuild happens only
        // when the offset changes.
        if (selected != null && mx >= width - PANEL && my >= TOP) {
            int max = Math.max(0, panelHeight - (height - TOP - 8));
            int next = Mth.clamp(panelScroll + (sy < 0 ? ROW * 2 : -ROW * 2), 0, max);
            if (next != panelScroll) {
                panelScroll = next;
                rebuildWidgets();
            }
            return true;
        }
        if (!inCanvas(mx, my)) return super.mouseScrolled(mx, my, sx, sy);
        // zoom around the cursor position
        float x = wx(mx), y = wy(my);
        zoom = Mth.clamp(zoom * (sy > 0 ? 1.1f : 1 / 1.1f), 0.4f, 2f);
        camX = (float) (x - mx / zoom);
        camY = (float) (y - (my - TOP) / zoom);
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Save, undo and redo shortcuts work even while typing; Ctrl+Shift+Z and Ctrl+Y both redo.
        if (key == GLFW.GLFW_KEY_S && hasControlDown()) {
            save();
            return true;
        }
        if (hasControlDown() && key == GLFW.GLFW_KEY_Z) {
            if (hasShiftDown()) redo();
            else undo();
            return true;
        }
        if (hasControlDown() && key == GLFW.GLFW_KEY_Y) {
            redo();
            return true;
        }
        if (!typing() && hasControlDown()) {
            if (key == GLFW.GLFW_KEY_C && selected != null) {
                copy(selected);
                return true;
            }
            if (key == GLFW.GLFW_KEY_V && clipboard != null) {
                // Pastes centred horizontally under the cursor.
                paste(mouseWX - W / 2f, mouseWY - 8f);
                return true;
            }
            if (key == GLFW.GLFW_KEY_D && selected != null) {
                copy(selected);
                paste(selected.x + 24, selected.y + 24);
                return true;
            }
        }
        if (!typing() && key == GLFW.GLFW_KEY_DELETE && selected != null && conv.start != selected.id) {
            deleteNode(selected);
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, 0xFF1E1F22);
        int right = canvasRight();

        // Scissor is in screen pixels and is set before the transform so cards never spill over
        // the toolbar or panel.
        g.enableScissor(0, TOP, right, height);
        var pose = g.pose();
        pose.pushPose();
        // The translate/scale/translate order maps canvas point p to (p − cam) × zoom + `TOP`,
        // matching `wx`/`wy`.
        pose.translate(0, TOP, 0);
        pose.scale(zoom, zoom, 1);
        pose.translate(-camX, -camY, 0);

        grid(g, right);

        for (var n : conv.nodes)
            for (int i = 0; i < n.options.size(); i++) {
                var o = n.options.get(i);
                var t = o.target >= 0 ? conv.node(o.target) : null;
                if (t != null)
                    curve(g, n.x + W, portY(n, i), t.x, t.y + HEAD / 2f, 0xFF4FC3F7);
            }

        if (drag == Drag.LINK)
            curve(g, linkNode.x + W, portY(linkNode, linkOption), mouseWX, mouseWY, 0xFFFFD54F);

        for (var n : conv.nodes)
            node(g, n);

        pose.popPose();
        g.disableScissor();
        g.fill(0, 0, width, TOP, 0xFF2B2D30);
        g.fill(0, TOP - 1, width, TOP, 0xFF393B40);
        if (selected != null) {
            g.fill(right, TOP, width, height, 0xFF2B2D30);
            g.fill(right, TOP, right + 1, height, 0xFF393B40);
        }

        super.render(g, mouseX, mouseY, partialTick);

        for (var s : swatches)
            g.fill(s.x(), s.y(), s.x() + 6, s.y() + 6, s.color());
        for (var l : labels)
            g.drawString(font, l.text(), l.x(), l.y(), 0xFF9DA0A8, false);

        if (dirty)
            g.drawString(font, tr("unsaved"), 4, TOP + 4, 0xFFFFB74D);
        else if (savedTicks > 0)
            g.drawString(font, tr("saved"), 4, TOP + 4, 0xFF81C784);

        g.drawString(font, font.plainSubstrByWidth(tr("help").getString(), right - 8), 4, height - 11, 0xFF6F737A, false);

        if (menuOpen) {
            // The menu is 48 tall with the paste row and 32 without.
            int mh = clipboard != null ? ROW * 4 : 32;
            g.fill(menuX - 1, menuY - 1, menuX + 131, menuY + mh + 1, 0xFF393B40);
            g.fill(menuX, menuY, menuX + 130, menuY + mh, 0xFF2B2D30);
            if (clipboard != null) {
                if (mouseX >= menuX && mouseX < menuX + 130 && mouseY >= menuY + 32 && mouseY < menuY + 48)
                    g.fill(menuX, menuY + 32, menuX + 130, menuY + 48, 0xFF43454A);
                g.drawString(font, tr("menu.paste"), menuX + 6, menuY + 36, 0xFF81C784, false);
            }
            boolean h1 = mouseX >= menuX && mouseX < menuX + 130 && mouseY >= menuY && mouseY < menuY + 16;
            boolean h2 = mouseX >= menuX && mouseX < menuX + 130 && mouseY >= menuY + 16 && mouseY < menuY + 32;
            if (h1) g.fill(menuX, menuY, menuX + 130, menuY + 16, 0xFF43454A);
            if (h2) g.fill(menuX, menuY + 16, menuX + 130, menuY + 32, 0xFF43454A);
            g.drawString(font, tr("menu.dialog"), menuX + 6, menuY + 4, 0xFFDFE1E5, false);
            g.drawString(font, tr("menu.condition"), menuX + 6, menuY + 20, 0xFFC9A8F0, false);
        }
    }

    /**
     * Grid lines every 32 canvas units, starting at the multiple of 32 at or before the camera:
     * `camX` −40 gives floor(−1.25) × 32 = −64.
     */
    private void grid(GuiGraphics g, int right) {
        int step = 32;
        float x0 = camX, y0 = camY, x1 = camX + right / zoom, y1 = camY + (height - TOP) / zoom;
        int sx = Mth.floor(x0 / step) * step, sy = Mth.floor(y0 / step) * step;
        for (int x = sx; x <= x1; x += step)
            g.fill(x, (int) y0, x + 1, (int) y1 + 1, 0xFF26282B);
        for (int y = sy; y <= y1; y += step)
            g.fill((int) x0, y, (int) x1 + 1, y + 1, 0xFF26282B);
    }

    // cubic bezier drawn as small squares, with horizontal control points
    private static void curve(GuiGraphics g, float x1, float y1, float x2, float y2, int color) {
        // The control offset is at least 40 so even short or backward links bow outward; dots are
        // spaced about 3 units apart, between 8 and 200 of them.
        float c = Math.max(40f, Math.abs(x2 - x1) / 2f);
        float len = (float) Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
        int steps = Mth.clamp((int) (len / 3f), 8, 200);
        for (int i = 0; i <= steps; i++) {
            float t = i / (float) steps, u = 1 - t;
            float x = u * u * u * x1 + 3 * u * u * t * (x1 + c) + 3 * u * t * t * (x2 - c) + t * t * t * x2;
            // The y control points equal the endpoints, so the curve leaves and enters each port
            // level.
            float y = u * u * u * y1 + 3 * u * u * t * y1 + 3 * u * t * t * y2 + t * t * t * y2;
            int ix = Math.round(x), iy = Math.round(y);
            g.fill(ix - 1, iy - 1, ix + 1, iy + 1, color);
        }
    }

    private void node(GuiGraphics g, Conversation.Node n) {
        int h = height(n);
        // A dialog card is flagged when its text or any option text is blank; a condition card
        // only when it has no branches. A selected card's border overrides the flag.
        boolean error = n.text.isBlank() || n.options.stream().anyMatch(o -> o.text.isBlank());
        boolean cond = n.kind == Conversation.Kind.CONDITION;
        if (cond) error = n.options.isEmpty();
        int border = n == selected ? 0xFFDFE1E5 : (error ? 0xFFE5534B : 0xFF111214);
        g.fill(n.x - 1, n.y - 1, n.x + W + 1, n.y + h + 1, border);
        g.fill(n.x, n.y, n.x + W, n.y + h, 0xFF2B2D30);
        boolean start = conv.start == n.id;
        // Condition cards, the start card and other cards each get their own header colour; the
        // start card's title also gets a star.
        g.fill(n.x, n.y, n.x + W, n.y + HEAD, cond ? 0xFF5B3F86 : start ? 0xFF2E5E3A : 0xFF3C3F41);
        String who = cond ? "◆ " + tr("menu.condition").getString()
                : n.speaker.isBlank() ? tr("speaker.default").getString()
                        : ralvavik.nexnpc.entity.NpcSettings.colored(n.speaker).getString();
        String head = (start ? "★ " : "") + who;
        g.drawString(font, font.plainSubstrByWidth(head, W - 8), n.x + 4, n.y + 3, 0xFFFFFFFF, false);
        // Small tab hanging off the card's left edge, level with the header, where incoming links
        // land.
        g.fill(n.x - 3, n.y + 4, n.x + 1, n.y + 10, 0xFFB0BEC5);
        if (cond)
            g.drawString(font, tr("branches.count").getString() + n.options.size(), n.x + 4, n.y + HEAD + 4, 0xFFB9A3D9, false);
        else if (n.text.isBlank()) {
            g.drawString(font, tr("text.empty"), n.x + 4, n.y + HEAD + 4, 0xFFE57373, false);
        } else {
            var lines = font.split(ralvavik.nexnpc.entity.NpcSettings.colored(n.text), W - 8);
            // At most three wrapped lines fit in `BODY`.
            for (int i = 0; i < Math.min(3, lines.size()); i++)
                g.drawString(font, lines.get(i), n.x + 4, n.y + HEAD + 3 + i * 10, 0xFFE0E0E0, false);
        }

        for (int i = 0; i < n.options.size(); i++) {
            var o = n.options.get(i);
            int y = n.y + HEAD + BODY + i * ROW;
            g.fill(n.x + 2, y, n.x + W - 2, y + 1, 0xFF2F3A46);
            String label = cond
                    ? branchLabel(n, i) + (o.conditions.isEmpty() ? "" : " (" + o.conditions.size() + ")")
                    : o.text.isBlank() ? tr("option.empty").getString()
                    : ralvavik.nexnpc.entity.NpcSettings.colored(o.text).getString();
            int color = !cond && o.text.isBlank() ? 0xFFE57373 : 0xFFCFD8DC;
            // Dialog options that carry conditions or actions are marked with a gear.
            if (!cond && (!o.conditions.isEmpty() || !o.actions.isEmpty())) label = "⚙ " + label;
            g.drawString(font, font.plainSubstrByWidth("▸ " + label, W - 14), n.x + 4, y + 2, color, false);
            int port = o.target >= 0 ? 0xFF4FC3F7 : 0xFF78909C;
            // Port square straddling the right edge, drawn in the link colour once the option has
            // a target.
            g.fill(n.x + W - 3, y + 3, n.x + W + 3, y + 9, port);
        }
    }

    private static Component tr(String key) {
        // Every text here comes from a translation key under "canvas.".
        return Component.translatable(NexNPC.key("canvas." + key));
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running while the editor is open.
        return false;
    }

    /**
     * Colour square position and opaque colour for one swatch button.
     */
    private record Swatch(int x, int y, int color) {
    }

    private record Label(Component text, int x, int y) {
    }
}
