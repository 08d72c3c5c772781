/*
 * Client screen that shows the player's quests in two tabs, Active and Completed, read from
 * ClientQuests, with a row list on the left and the selected quest's details on the right. init
 * computes the panel bounds, fixes the selection, adds the widgets, and then calls build, which
 * wraps the detail text once into lines and rewardItems. render only draws from those lists and
 * from the scroll offsets. Tabs, row clicks, the guide button and tick when ClientQuests.version
 * changes all call rebuildWidgets, which re-runs init and so build; that is how every change of
 * selection, tab or data reaches the detail pane.
 */
package ralvavik.nexnpc.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import ralvavik.nexnpc.NexNPC;
import ralvavik.nexnpc.entity.NpcSettings;
import ralvavik.nexnpc.network.QuestNet;
import ralvavik.nexnpc.quest.Quest;
import ralvavik.nexnpc.quest.QuestText;

/**
 * The quest log: active or completed quests listed on the left, details of the
 * selected quest on the right. Colours and textures come from the "quest_log" skin.
 */
public class QuestLogScreen extends Screen {
    /**
     * Width of the quest list column in pixels; the divider, the click area, the scroll split and
     * the detail text x all derive from it.
     */
    private static final int LIST_W = 130;
    /**
     * Height of one list row; the highlight is drawn ROW - 2 tall so adjacent rows keep a 2 px
     * gap.
     */
    private static final int ROW = 18;

    /**
     * Chooses which list is shown, DONE or ACTIVE; all indexing goes through count() and quest().
     */
    private boolean completed;
    /**
     * Index into the current list, or -1 for none; init replaces -1 with a default and clamps
     * stale values.
     */
    private int selected = -1;
    /**
     * Index of the first visible list row.
     */
    private int listScroll;
    /** First visible line of the detail pane. */
    private int textScroll;
    /**
     * Last ClientQuests.version handled by tick; -1 marks that tick has not run yet.
     */
    private int seenVersion = -1;

    /**
     * Panel bounds, set in init and used by every layout, click and draw calculation.
     */
    private int x0, y0, x1, y1;

    /**
     * Detail pane content already wrapped to pane width by build, drawn as 10 px rows.
     */
    private final List<Line> lines = new ArrayList<>();
    /**
     * Reward items shown as icons under the text lines, not wrapped into lines.
     */
    private final List<ItemStack> rewardItems = new ArrayList<>();

    public QuestLogScreen() {
        super(Component.translatable(NexNPC.key("quest.log")));
    }

    /**
     * One wrapped line with its ARGB colour and left indent in pixels.
     */
    private record Line(FormattedCharSequence text, int color, int indent) {}

    private Skin skin() {
        return Skin.get("quest_log");
    }

    private int count() {
        return completed ? ClientQuests.DONE.size() : ClientQuests.ACTIVE.size();
    }

    /**
     * Returns null for any out-of-range index, including -1 and any index into an empty list, so
     * callers test for null instead of checking bounds.
     */
    private Quest quest(int i) {
        if (i < 0 || i >= count()) {
            return null;
        }
        return completed ? ClientQuests.DONE.get(i).quest() : ClientQuests.ACTIVE.get(i).quest();
    }

    @Override
    protected void init() {
        ClientQuests.markSeen();
        // The panel is capped at 440 by 250 and keeps at least 8 px of margin on each side; for a
        // 480 wide screen, w = 440, x0 = 20, x1 = 460.
        int w = Math.min(width - 16, 440);
        int h = Math.min(height - 16, 250);
        x0 = (width - w) / 2;
        y0 = (height - h) / 2;
        x1 = x0 + w;
        y1 = y0 + h;

        // A default is chosen only when nothing is selected; the loop does not break, so if
        // several ids matched the last match would win.
        if (selected < 0 && count() > 0) {
            selected = 0;
            // Open on the tracked quest when there is one.
            if (!completed) {
                for (int i = 0; i < count(); i++) {
                    if (quest(i).id == ClientQuests.tracked) {
                        selected = i;
                    }
                }
            }
        }
        // Clamps a selection left over from a longer list; with an empty list this yields -1.
        if (selected >= count()) {
            selected = count() - 1;
        }

        addRenderableWidget(tab(x0 + 6, false));
        addRenderableWidget(tab(x0 + 6 + 64, true));

        addRenderableWidget(new HudToggle(x1 - 64, y0 + 4, "compass", HudConfig.COMPASS, "hud.compass"));
        addRenderableWidget(new HudToggle(x1 - 44, y0 + 4, "tracker", HudConfig.TRACKER, "hud.tracker"));
        addRenderableWidget(new IconButton(x1 - 22, y0 + 4, 16, 16, "settings", 0xFFDFE1E5,
                () -> minecraft.setScreen(new HudEditScreen(this)),
                Component.translatable(NexNPC.key("quest.hud"))));

        // q is null when the list is empty, so the guide and abandon buttons are then left out.
        Quest q = quest(selected);
        int by = y1 - 26;
        if (q != null && !completed) {
            // The guide button holds the quest id, not the list index, so tracking survives
            // reordering of the list.
            addRenderableWidget(new GuideButton(x1 - 24, y0 + 27, q.id));
            if (q.rules.abandon) {
                addRenderableWidget(Button.builder(Component.translatable(NexNPC.key("quest.abandon")),
                        b -> minecraft.setScreen(new ConfirmScreen(yes -> {
                            if (yes) {
                                PacketDistributor.sendToServer(new QuestNet.Action(QuestNet.ABANDON, q.id));
                            }
                            minecraft.setScreen(this);
                        }, Component.translatable(NexNPC.key("quest.abandon.confirm")),
                                NpcSettings.colored(q.name))))
                        .bounds(x1 - 90, by, 80, 20).build());
            }
        }
        build();
    }

    /**
     * The tab label carries the list size, and pressing a tab resets selection and both scrolls
     * before rebuilding.
     */
    private Button tab(int x, boolean done) {
        int n = done ? ClientQuests.DONE.size() : ClientQuests.ACTIVE.size();
        Button b = Button.builder(
                Component.translatable(NexNPC.key(done ? "quest.tab.done" : "quest.tab.active")).append(" " + n),
                btn -> {
                    completed = done;
                    selected = -1;
                    listScroll = 0;
                    textScroll = 0;
                    rebuildWidgets();
                }).bounds(x, y0 + 4, 62, 16).build();
        // The tab for the list already shown is disabled, so only the other tab can be pressed.
        b.active = completed != done;
        return b;
    }

    /** Lay out the right pane once; wrapping happens here, not per frame. */
    private void build() {
        lines.clear();
        rewardItems.clear();
        Quest q = quest(selected);
        if (q == null) {
            return;
        }
        // Wrap width of the detail pane: text starts at x0 + LIST_W + 14 and leaves 12 px on the
        // right, so a 440 px panel gives 284 px.
        int w = x1 - x0 - LIST_W - 26;
        Skin s = skin();

        add(Component.literal(q.category), s.color("category", 0xFF9DA0A8), w, 0);
        if (!q.description.isBlank()) {
            add(NpcSettings.colored(q.description), s.color("text", 0xFFDFE1E5), w, 0);
            // An empty line spaces the description from what follows.
            lines.add(new Line(FormattedCharSequence.EMPTY, 0, 0));
        }

        if (completed) {
            // Safe to index directly because quest(selected) was non-null, so selected is within
            // DONE.
            ClientQuests.DoneView dv = ClientQuests.DONE.get(selected);
            if (!q.completeText.isBlank()) {
                add(NpcSettings.colored(q.completeText), s.color("text", 0xFFDFE1E5), w, 0);
            }
            if (!dv.unlocked().isEmpty()) {
                add(Component.translatable(NexNPC.key("quest.unlocked"),
                        NpcSettings.colored(dv.unlocked())), s.color("unlocked", 0xFF81C784), w, 0);
            }
            if (dv.times() > 1) {
                add(Component.translatable(NexNPC.key("quest.times"), dv.times()),
                        s.color("muted", 0xFF9DA0A8), w, 0);
            }
        } else {
            ClientQuests.ActiveView v = ClientQuests.ACTIVE.get(selected);
            add(Component.translatable(NexNPC.key("quest.objectives")),
                    s.color("heading", 0xFFFFD37F), w, 0);
            // For ordered quests every objective after the first unfinished one is hidden; with
            // objectives done, not done, not done, the lines are ✔, • and "• ???".
            boolean locked = false;
            for (int i = 0; i < q.objectives.size(); i++) {
                Quest.Objective o = q.objectives.get(i);
                // A progress array shorter than the objective list counts the missing entries as
                // 0.
                int val = i < v.progress().length ? v.progress()[i] : 0;
                boolean ok = QuestText.done(o, val);
                if (q.rules.ordered && locked) {
                    add(Component.literal("• ???"), s.color("muted", 0xFF6F737A), w, 4);
                    continue;
                }
                if (q.rules.ordered && !ok) {
                    locked = true;
                }
                add(Component.literal(ok ? "✔ " : "• ").append(QuestText.line(o, val)),
                        ok ? s.color("done", 0xFF81C784) : s.color("text", 0xFFDFE1E5), w, 4);
            }
            // The turn-in hint appears only for NPC completion with a turn-in name set, and turns
            // green once the quest is ready.
            if (!q.rules.turnIn.isBlank() && q.rules.completion == Quest.Completion.NPC) {
                add(Component.translatable(NexNPC.key("quest.turn_in"),
                        NpcSettings.colored(q.rules.turnIn)),
                        v.ready() ? s.color("done", 0xFF81C784) : s.color("muted", 0xFF9DA0A8), w, 0);
            }
        }

        Quest.Rewards r = q.rewards;
        // The reward section is added only if some reward exists; negative points are shown as
        // they are, positive ones with a leading "+".
        if (!r.items.isEmpty() || r.xp > 0 || r.points != 0) {
            lines.add(new Line(FormattedCharSequence.EMPTY, 0, 0));
            add(Component.translatable(NexNPC.key("quest.rewards")),
                    s.color("heading", 0xFFFFD37F), w, 0);
            if (r.xp > 0) {
                add(Component.translatable(NexNPC.key("quest.reward.xp"), r.xp),
                        s.color("text", 0xFFDFE1E5), w, 4);
            }
            if (r.points != 0) {
                add(Component.translatable(NexNPC.key("quest.reward.points"),
                        (r.points > 0 ? "+" : "") + r.points), s.color("text", 0xFFDFE1E5), w, 4);
            }
            rewardItems.addAll(r.items);
        }
    }

    private void add(Component c, int color, int w, int indent) {
        // Splits to the width minus the indent, so indented lines still end inside the pane.
        for (FormattedCharSequence l : font.split(c, w - indent)) {
            lines.add(new Line(l, color, indent));
        }
    }

    @Override
    public void tick() {
        // On a version change every tick after the first rebuilds the widgets; the first tick only
        // records the version, because init has just built from the current data.
        if (seenVersion != ClientQuests.version) {
            boolean first = seenVersion < 0;
            seenVersion = ClientQuests.version;
            if (!first) {
                rebuildWidgets();
            }
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        int lx = x0 + 6;
        int ly = y0 + 28;
        // The row is (my - ly) / ROW + listScroll; with ly = 48, my = 70 and listScroll = 3 that
        // is 1 + 3 = 4. Clicks past the last row fall through to super.
        if (mx >= lx && mx < lx + LIST_W && my >= ly && my < y1 - 6) {
            int i = (int) ((my - ly) / ROW) + listScroll;
            if (i < count()) {
                selected = i;
                textScroll = 0;
                rebuildWidgets();
                return true;
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Left of the divider the list scrolls one row per notch; to the right the detail text
        // scrolls two lines per notch.
        if (mx < x0 + LIST_W + 8) {
            int max = Math.max(0, count() - visibleRows());
            // Scrolling up moves the list back toward the top.
            listScroll = Mth.clamp(listScroll - (int) Math.signum(sy), 0, max);
        } else {
            // Adds two rows when reward items exist, so the text can scroll far enough for the
            // icons to fit.
            int max = Math.max(0, lines.size() + (rewardItems.isEmpty() ? 0 : 2) - textRows());
            textScroll = Mth.clamp(textScroll - (int) Math.signum(sy) * 2, 0, max);
        }
        return true;
    }

    private int visibleRows() {
        // List rows between y0 + 28 and y1 - 6, at least 1; a 250 px panel gives 216 / 18 = 12
        // rows.
        return Math.max(1, (y1 - 6 - (y0 + 28)) / ROW);
    }

    private int textRows() {
        // 10 px text rows between y0 + 44 and y1 - 34, which keeps clear of the abandon button at
        // y1 - 26; a 250 px panel gives 172 / 10 = 17 rows.
        return Math.max(1, (y1 - 34 - (y0 + 44)) / 10);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // The log key closes the screen; other keys go to the default handling.
        if (NexNPCClient.LOG_KEY.matches(key, scan)) {
            onClose();
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Only dim the world behind the panel, without blurring it.
        renderTransparentBackground(g);
        Skin s = skin();
        // The skin panel uses the given fallback colours; the 23 px header band and the vertical
        // divider at LIST_W + 8 match the tab and list offsets used in init.
        s.panel(g, "panel", x0, y0, x1 - x0, y1 - y0,
                0xFF1E1F22, 0xFF393B40);
        g.fill(x0 + 1, y0 + 1, x1 - 1, y0 + 23, s.color("header", 0xFF2B2D30));
        g.fill(x0 + 1, y0 + 23, x1 - 1, y0 + 24, s.color("divider", 0xFF393B40));
        g.fill(x0 + LIST_W + 8, y0 + 24, x0 + LIST_W + 9, y1 - 1, s.color("divider", 0xFF393B40));
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        Skin s = skin();
        g.drawString(font, title, x0 + LIST_W + 10, y0 + 8, s.color("title", 0xFFDFE1E5), false);

        int lx = x0 + 6;
        int ly = y0 + 28;
        int rows = visibleRows();
        // An empty list shows a placeholder message, and the row loop then draws nothing.
        if (count() == 0) {
            g.drawString(font, Component.translatable(
                    NexNPC.key(completed ? "quest.none_done" : "quest.none")),
                    lx + 2, ly + 4, s.color("muted", 0xFF9DA0A8), false);
        }
        for (int r = 0; r < rows; r++) {
            int i = r + listScroll;
            if (i >= count()) {
                break;
            }
            Quest q = quest(i);
            int y = ly + r * ROW;
            boolean hot = mouseX >= lx && mouseX < lx + LIST_W && mouseY >= y && mouseY < y + ROW;
            int rh = ROW - 2;
            // blit returns false when the skin has no texture, and a flat fill is drawn instead;
            // the selected row ignores hover.
            if (i == selected) {
                if (!s.blit(g, "entry_selected", lx, y, LIST_W, rh)) {
                    g.fill(lx, y, lx + LIST_W, y + rh, s.color("entry_selected", 0xFF43454A));
                }
            } else if (hot && !s.blit(g, "entry_hover", lx, y, LIST_W, rh)) {
                g.fill(lx, y, lx + LIST_W, y + rh, s.color("entry_hover", 0xFF35373B));
            }
            // Right-edge mark for active quests: ready to turn in, or tracked.
            String mark = "";
            int markColor = 0;
            if (!completed) {
                ClientQuests.ActiveView v = ClientQuests.ACTIVE.get(i);
                if (v.ready()) {
                    mark = "✔";
                    markColor = s.color("done", 0xFF81C784);
                } else if (q.id == ClientQuests.tracked) {
                    mark = "◎";
                    markColor = s.color("tracked", 0xFFFFAA00);
                }
            }
            // A name gives up 10 px when a mark is drawn so that the two do not overlap.
            int tw = LIST_W - 8 - (mark.isEmpty() ? 0 : 10);
            g.drawString(font, font.plainSubstrByWidth(NpcSettings.colored(q.name).getString(), tw),
                    lx + 4, y + 4, s.color("entry_text", 0xFFDFE1E5), false);
            if (!mark.isEmpty()) {
                g.drawString(font, mark, lx + LIST_W - 10, y + 4, markColor, false);
            }
        }

        Quest q = quest(selected);
        if (q == null) {
            return;
        }
        int tx = x0 + LIST_W + 14;

        String timer = "";
        // A countdown shows only for an active quest whose ends() is positive, and the title width
        // is reduced by the timer width.
        if (!completed && selected < ClientQuests.ACTIVE.size()
                && ClientQuests.ACTIVE.get(selected).ends() > 0) {
            timer = ClientQuests.timer(ClientQuests.ACTIVE.get(selected));
            g.drawString(font, timer, x1 - 30 - font.width(timer), y0 + 30, s.color("timer", 0xFFFF8A65), false);
        }
        g.drawString(font, font.plainSubstrByWidth(NpcSettings.colored(q.name).getString(),
                x1 - tx - 36 - font.width(timer)), tx, y0 + 30, s.color("quest_title", -1), false);

        int ty = y0 + 44;
        int max = textRows();
        int shown = 0;
        // Draws at most textRows() lines starting at textScroll; shown counts the rows actually
        // used.
        for (int i = textScroll; i < lines.size() && shown < max; i++, shown++) {
            Line l = lines.get(i);
            g.drawString(font, l.text(), tx + l.indent(), ty + shown * 10, l.color(), false);
        }
        // Reward item icons below the text lines.
        if (!rewardItems.isEmpty() && shown < max - 1) {
            int iy = ty + shown * 10 + 2;
            for (int k = 0; k < rewardItems.size(); k++) {
                ItemStack st = rewardItems.get(k);
                int ix = tx + 4 + k * 20;
                g.renderItem(st, ix, iy);
                g.renderItemDecorations(font, st, ix, iy);
                if (mouseX >= ix && mouseX < ix + 16 && mouseY >= iy && mouseY < iy + 16) {
                    g.renderTooltip(font, st, mouseX, mouseY);
                }
            }
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running while the log is open.
        return false;
    }

    /** Toggles tracking of the selected quest. */
    private final class GuideButton extends AbstractButton {
        private final int quest;

        GuideButton(int x, int y, int quest) {
            super(x, y, 16, 16, Component.empty());
            this.quest = quest;
            // The tooltip is fixed at construction; pressing rebuilds the widgets, which creates a
            // new button with the updated text.
            setTooltip(Tooltip.create(Component.translatable(NexNPC.key(
                    quest == ClientQuests.tracked ? "quest.untrack" : "quest.track"))));
        }

        @Override
        public void onPress() {
            // Sends the track action and also flips the local tracked id at once, to -1 if this
            // quest was tracked, so the screen updates right away.
            PacketDistributor.sendToServer(new QuestNet.Action(QuestNet.TRACK, quest));
            ClientQuests.tracked = quest == ClientQuests.tracked ? -1 : quest;
            rebuildWidgets();
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            boolean on = quest == ClientQuests.tracked;
            Skin s = skin();
            // Tracked colour when on, brighter when hovered or focused, dim otherwise; its RGB
            // bytes become 0 to 1 tint factors, and the tint is reset to white afterwards so later
            // draws are not tinted.
            int c = on ? s.color("tracked", 0xFFFFAA00)
                    : isHoveredOrFocused() ? 0xFFDFE1E5 : 0xFF5A5D63;
            g.setColor(((c >> 16) & 0xff) / 255f, ((c >> 8) & 0xff) / 255f, (c & 0xff) / 255f, 1);
            g.blit(Ui.icon("guide"), getX(), getY(), 16, 16, 0.0F, 0.0F, 64, 64, 64, 64);
            g.setColor(1, 1, 1, 1);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }
}
