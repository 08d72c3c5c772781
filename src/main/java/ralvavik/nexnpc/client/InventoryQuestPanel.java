/*
 * Draws a movable panel next to a container screen that lists the objectives of the tracked quest,
 * or of the first active quest when there is no tracked quest. On each draw, renderWidget calls
 * rebuild, which refills the wrapped text lines only when the quest data version, the tracked
 * quest or the timer's second has changed. It then positions the panel from the saved offset and
 * paints it. onClick starts a drag, dragTo moves the panel while a drag is in progress, and
 * onRelease stores the new offset in the HUD config and saves it.
 */
package ralvavik.nexnpc.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import ralvavik.nexnpc.NexNPC;
import ralvavik.nexnpc.entity.NpcSettings;
import ralvavik.nexnpc.quest.Quest;
import ralvavik.nexnpc.quest.QuestText;

/**
 * A panel beside the container screen showing the tracked quest's objectives. It can be
 * dragged; its offset from the screen is saved in the HUD config.
 */
public class InventoryQuestPanel extends AbstractWidget {
    /**
     * W is the fixed panel width, and PAD is the inner margin on each side.
     */
    private static final int W = 132;
    private static final int PAD = 6;

    private final AbstractContainerScreen<?> screen;
    /**
     * These three lists stay the same length, with one entry per wrapped line: its text, whether
     * its objective is done, and whether it is the first line of its entry.
     */
    private final List<FormattedCharSequence> lines = new ArrayList<>();
    private final List<Boolean> done = new ArrayList<>();
    private final List<Boolean> starts = new ArrayList<>();
    private Component head = Component.empty();
    /**
     * Snapshot of ClientQuests.version, tracked and the timer second from the last rebuild;
     * rebuild returns early when all three still match.
     */
    private int seen = -1;
    private int seenTracked = -2;
    private long seenSecond = -1;

    /**
     * True from a left click on the panel until release; while it is true, place is skipped.
     */
    private boolean dragging;
    private double grabX;
    private double grabY;

    public InventoryQuestPanel(AbstractContainerScreen<?> screen) {
        super(0, 0, W, 30, Component.translatable(NexNPC.key("quest.log")));
        this.screen = screen;
    }

    private void rebuild(Font font) {
        // Rebuild only when the quests, the tracked quest or the timer's second changed.
        ClientQuests.ActiveView tv = ClientQuests.active(ClientQuests.tracked);
        if (tv == null && !ClientQuests.ACTIVE.isEmpty()) tv = ClientQuests.ACTIVE.get(0);
        // The remaining seconds are part of the cache check only for quests with an end time, so a
        // running timer rebuilds the text once per second.
        long second = tv != null && tv.ends() > 0 ? ClientQuests.secondsLeft(tv) : 0;
        if (seen == ClientQuests.version && seenTracked == ClientQuests.tracked && seenSecond == second) return;
        seen = ClientQuests.version;
        seenTracked = ClientQuests.tracked;
        seenSecond = second;
        lines.clear();
        done.clear();
        starts.clear();
        ClientQuests.ActiveView v = ClientQuests.active(ClientQuests.tracked);
        if (v == null && !ClientQuests.ACTIVE.isEmpty()) v = ClientQuests.ACTIVE.get(0);
        if (v != null) {
            Quest q = v.quest();
            head = NpcSettings.colored(q.name);
            boolean locked = false;
            for (int i = 0; i < q.objectives.size(); i++) {
                Quest.Objective o = q.objectives.get(i);
                // Objectives beyond the end of the progress array count as 0.
                int val = i < v.progress().length ? v.progress()[i] : 0;
                boolean ok = QuestText.done(o, val);
                // In ordered quests the list stops after the first unfinished objective; with
                // done, not done, not done, the first two are added and the third triggers the
                // break.
                if (q.rules.ordered && locked) break;
                if (q.rules.ordered && !ok) locked = true;
                add(font, QuestText.line(o, val), ok);
            }
            if (v.ready()) {
                Component r = q.rules.turnIn.isBlank()
                        ? Component.translatable(NexNPC.key("quest.ready"))
                        : Component.translatable(NexNPC.key("quest.ready_to"), NpcSettings.colored(q.rules.turnIn));
                add(font, r, true);
            }
            if (v.ends() > 0) {
                add(font, Component.literal(ClientQuests.timer(v)), false);
            }
        } else {
            // A null head means there is no quest, and rendering, clicking and hovering all check
            // for it.
            head = null;
        }
        // Header space plus 10 pixels per line, plus 4 more when there is at least one line; for
        // example, 3 lines give a height of 56.
        height = 22 + lines.size() * 10 + (lines.isEmpty() ? 0 : 4);
    }

    private void add(Font font, Component text, boolean ok) {
        // Wraps to 132 minus 12 padding minus 10 for the marker column, which is 110 pixels.
        List<FormattedCharSequence> split = font.split(text, W - PAD * 2 - 10);
        for (int i = 0; i < split.size(); i++) {
            lines.add(split.get(i));
            done.add(ok);
            starts.add(i == 0);
        }
    }

    private void place() {
        // The anchor sits 180 pixels right of the container's left edge, plus the saved offset;
        // Math.max keeps the clamp range valid when the panel is larger than the screen.
        int x = screen.getGuiLeft() + 176 + 4 + HudConfig.PANEL_X.get();
        int y = screen.getGuiTop() + HudConfig.PANEL_Y.get();
        setX(Mth.clamp(x, 0, Math.max(0, screen.width - width)));
        setY(Mth.clamp(y, 0, Math.max(0, screen.height - height)));
    }

    // Only clickable while the panel is enabled and showing a quest.
    @Override
    protected boolean clicked(double mx, double my) {
        return HudConfig.PANEL.get() && head != null && super.clicked(mx, my);
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (!HudConfig.PANEL.get()) return;
        Font font = Minecraft.getInstance().font;
        rebuild(font);
        if (head == null) return;
        // Skipped while dragging, so the saved offset does not snap the panel back before release
        // stores the new one.
        if (!dragging) place();
        Skin skin = Skin.get("quest_log");
        int x = getX();
        int y = getY();
        // When no skin image draws, the fallback is a one-pixel border whose edges stop short of
        // the corners, filled with the background colour.
        if (!skin.blit(g, "inventory_panel", x, y, width, height)) {
            int bg = skin.color("inventory_panel_background", 0xE01E1F22);
            int border = skin.color("inventory_panel_border", 0xFF393B40);
            g.fill(x + 1, y, x + width - 1, y + 1, border);
            g.fill(x + 1, y + height - 1, x + width - 1, y + height, border);
            g.fill(x, y + 1, x + 1, y + height - 1, border);
            g.fill(x + width - 1, y + 1, x + width, y + height - 1, border);
            g.fill(x + 1, y + 1, x + width - 1, y + height - 1, bg);
        }
        // The heading is drawn as plain text, cut to fit the panel width minus padding.
        g.drawString(font, font.plainSubstrByWidth(head.getString(), width - PAD * 2), x + PAD, y + 7,
                skin.color("heading", 0xFFFFD37F), false);
        int ly = y + 21;
        int doneColor = skin.color("done", 0xFF81C784);
        for (int i = 0; i < lines.size(); i++) {
            boolean d = done.get(i);
            // The check mark or bullet appears only on the first line of each entry; wrapped lines
            // are indented without a marker.
            if (starts.get(i)) {
                g.drawString(font, d ? "\u2714" : "\u2022", x + PAD, ly, d ? doneColor : skin.color("muted", 0xFF9DA0A8), false);
            }
            g.drawString(font, lines.get(i), x + PAD + 10, ly, d ? doneColor : skin.color("text", 0xFFDFE1E5), false);
            ly += 10;
        }
    }

    @Override
    public boolean isMouseOver(double mx, double my) {
        return HudConfig.PANEL.get() && head != null && super.isMouseOver(mx, my);
    }

    @Override
    protected boolean isValidClickButton(int button) {
        // Only the left mouse button starts a drag.
        return button == 0;
    }

    @Override
    public void onClick(double mx, double my) {
        // Stores the cursor's offset inside the panel, which dragTo subtracts.
        dragging = true;
        grabX = mx - getX();
        grabY = my - getY();
    }

    /**
     * Returns false when no drag is in progress, so other mouse moves are left untouched.
     */
    public boolean dragTo(double mx, double my) {
        if (!dragging) return false;
        // Keeps the grab offset so the panel moves with the cursor without jumping.
        // Math.max keeps the upper bound at or above 0, as in place().
        setX(Mth.clamp((int) (mx - grabX), 0, Math.max(0, screen.width - width)));
        setY(Mth.clamp((int) (my - grabY), 0, Math.max(0, screen.height - height)));
        return true;
    }

    @Override
    public void onRelease(double mx, double my) {
        if (!dragging) return;
        dragging = false;
        // Stores the position relative to the same anchor place uses, so place reproduces it
        // unless the screen size forces a clamp.
        HudConfig.PANEL_X.set(getX() - (screen.getGuiLeft() + 176 + 4));
        HudConfig.PANEL_Y.set(getY() - screen.getGuiTop());
        HudConfig.SPEC.save();
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
