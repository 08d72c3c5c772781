/*
 * Edits a list of block positions in place. The screen holds the caller's list and changes it
 * directly through per-row buttons that set a point to the player's position, swap it with a
 * neighbour, insert a new point after it or remove it. Each edit writes the touched index to
 * RouteView.highlight, so the particle view draws that point larger, and then rebuilds the widgets
 * so the rows and button states match the new list. A scroll offset picks which window of rows is
 * shown. Closing clears the highlight and returns to the screen that opened this one.
 */
package ralvavik.nexnpc.client;

import java.util.Collections;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import ralvavik.nexnpc.NexNPC;

/** Reorderable waypoint list. */
public class RouteScreen extends Screen {
    private static final int ROW = 22;
    /**
     * Route size cap: the add and insert buttons are disabled at this size, and their handlers
     * check it again before adding.
     */
    private static final int MAX = 32;

    private final Screen back;
    /**
     * The caller's own list, changed directly with no copy, so the caller sees every edit without
     * any save step.
     */
    private final List<BlockPos> points;
    /**
     * Index of the point shown in the first row; init and mouseScrolled keep it between 0 and size
     * minus rows.
     */
    private int scroll;
    private int rows;
    private int x0;
    private int w;

    public RouteScreen(Screen back, List<BlockPos> points) {
        super(Component.translatable(NexNPC.key("gui.route.title")));
        this.back = back;
        this.points = points;
    }

    @Override
    protected void init() {
        w = Math.min(330, width - 20);
        x0 = (width - w) / 2;
        // Rows that fit below the header and above the bottom buttons, never fewer than 2: a
        // height of 300 gives (300 - 90) / 22 = 9 rows.
        rows = Math.max(2, (height - 90) / ROW);
        // Clamped again because the list may have shrunk or the window grown since the last build:
        // 12 points and 9 rows allow scroll 0 to 3.
        scroll = Mth.clamp(scroll, 0, Math.max(0, points.size() - rows));
        for (int r = 0; r < rows; r++) {
            // Each handler captures this index. The widgets are rebuilt after every edit, so a
            // captured index always refers to the list as it was when these buttons were built.
            int i = scroll + r;
            if (i >= points.size()) break;
            int y = 34 + r * ROW;
            // The row's buttons fill the right 150 pixels: the 60-wide "here" button, then four
            // 20-wide buttons at offsets 62, 84, 106 and 128, each 2 pixels apart.
            int bx = x0 + w - 152;
            addRenderableWidget(Button.builder(tr("route.here"), b -> {
                        points.set(i, minecraft.player.blockPosition());
                        RouteView.highlight = i;
                        rebuildWidgets();
                    })
                    .bounds(bx, y, 60, 20).tooltip(Tooltip.create(tr("route.here.desc"))).build());
            var up = addRenderableWidget(Button.builder(Component.literal("▲"), b -> {
                        Collections.swap(points, i, i - 1);
                        RouteView.highlight = i - 1;
                        rebuildWidgets();
                    })
                    .bounds(bx + 62, y, 20, 20).build());
            // The first row has nothing above it. Without this check the swap with index -1 would
            // throw.
            up.active = i > 0;
            var down = addRenderableWidget(Button.builder(Component.literal("▼"), b -> {
                        Collections.swap(points, i, i + 1);
                        RouteView.highlight = i + 1;
                        rebuildWidgets();
                    })
                    .bounds(bx + 84, y, 20, 20).build());
            // Likewise, the last row has nothing below it to swap with.
            down.active = i < points.size() - 1;
            var add = addRenderableWidget(Button.builder(Component.literal("+"), b -> {
                        if (points.size() < MAX) points.add(i + 1, minecraft.player.blockPosition());
                        RouteView.highlight = i + 1;
                        rebuildWidgets();
                    })
                    .bounds(bx + 106, y, 20, 20).tooltip(Tooltip.create(tr("route.insert"))).build());
            add.active = points.size() < MAX;
            addRenderableWidget(Button.builder(Component.literal("✖"), b -> {
                points.remove(i);
                // Removing shifts every later index down by one, so no index can stay highlighted.
                RouteView.highlight = -1;
                rebuildWidgets();
            }).bounds(bx + 128, y, 20, 20).build());
        }

        int by = height - 28;
        var addBtn = addRenderableWidget(Button.builder(
                        tr("route.add").copy().append(" (" + points.size() + "/" + MAX + ")"), b -> {
                            if (points.size() < MAX) points.add(minecraft.player.blockPosition());
                            RouteView.highlight = points.size() - 1;
                            // Scrolls to the end so the appended point is visible: 12 points with
                            // 9 rows gives scroll 3.
                            scroll = Math.max(0, points.size() - rows);
                            rebuildWidgets();
                        })
                .bounds(x0, by, w / 2 - 2, 20).build());
        addBtn.active = points.size() < MAX;
        addRenderableWidget(Button.builder(Component.translatable(NexNPC.key("gui.done")), b -> onClose())
                .bounds(x0 + w / 2 + 2, by, w / 2 - 2, 20).build());
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // signum turns any wheel delta into a single row step; a positive sy (wheel up) lowers
        // scroll.
        int next = Mth.clamp(scroll - (int) Math.signum(sy), 0, Math.max(0, points.size() - rows));
        if (next != scroll) {
            scroll = next;
            rebuildWidgets();
        }
        // Reports the event as handled even when the view is already at an end.
        return true;
    }

    @Override
    public void onClose() {
        // Clears the highlight so RouteView stops drawing the last edited point larger.
        RouteView.highlight = -1;
        minecraft.setScreen(back);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(x0 - 6, 6, x0 + w + 6, height - 4, 0xC01E1F22);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        g.drawCenteredString(font, title, width / 2, 12, 0xFFDFE1E5);
        g.drawCenteredString(font, tr("route.help"), width / 2, 22, 0xFF9DA0A8);

        BlockPos me = minecraft.player.blockPosition();
        for (int r = 0; r < rows; r++) {
            int i = scroll + r;
            if (i >= points.size()) break;
            BlockPos p = points.get(i);
            int y = 34 + r * ROW;
            // Priority order: the highlighted point is yellow, then the first point green, then
            // the last point red, and any other point grey. A single-point route is first, so it
            // shows green.
            int color = i == RouteView.highlight ? 0xFFFFD54F
                    : i == 0 ? 0xFF81C784 : i == points.size() - 1 ? 0xFFE57373 : 0xFFDFE1E5;
            g.drawString(font, "#" + (i + 1), x0, y + 6, color, false);
            g.drawString(
                    font, p.getX() + ", " + p.getY() + ", " + p.getZ(), x0 + 26, y + 2, 0xFFDFE1E5, false);
            // Straight-line distance from the player's block, truncated to whole metres: a point
            // at offset (3, 4, 0) gives sqrt(25) = 5 m.
            g.drawString(font, (int) Math.sqrt(p.distSqr(me)) + " m", x0 + 26, y + 11, 0xFF9DA0A8, false);
        }
        if (points.isEmpty()) g.drawCenteredString(font, tr("route.empty"), width / 2, 60, 0xFF9DA0A8);
    }

    private static Component tr(String key) {
        return Component.translatable(NexNPC.key("gui." + key));
    }
}
