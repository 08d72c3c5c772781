/*
 * Provides a settings screen for the quest HUD that also lets the player move the compass and
 * tracker by dragging them. init lays out on/off toggles, two scale buttons and reset and done
 * buttons, and each button saves the config as soon as it changes. render draws the live HUD
 * elements every frame and stores the tracker's box so mouseClicked can hit-test it. mouseClicked
 * picks an element and records the grab offset, mouseDragged writes the element's position as
 * screen fractions, and mouseReleased saves the config.
 */
package ralvavik.nexnpc.client;

import java.util.Arrays;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.common.ModConfigSpec;

import ralvavik.nexnpc.NexNPC;

/**
 * HUD arrangement screen: drag the compass and tracker to move them and cycle each
 * element's scale through fixed presets. Positions are stored as fractions of the
 * screen size.
 */
public class HudEditScreen extends Screen {
    /**
     * Presets the scale buttons cycle through; a stored scale that is not one of them is shown as
     * the nearest preset.
     */
    private static final double[] SCALES = {0.5, 0.75, 1.0, 1.25, 1.5, 2.0};

    private final Screen back;
    private int drag; // 0 none, 1 compass, 2 tracker
    private double grabX;
    private double grabY;
    /**
     * Box returned by QuestHud.tracker on the last render, as x, y, width, height; it is null
     * before the first render or when no box is returned, and then the tracker cannot be grabbed.
     */
    private int[] trackerBox;

    public HudEditScreen(Screen back) {
        super(Component.translatable(NexNPC.key("quest.hud")));
        this.back = back;
    }

    @Override
    protected void init() {
        // Two columns of 150-wide buttons 160 apart, with rows 24 apart; 155 is half of the 310
        // total width, so the block is centred.
        int x = width / 2 - 155;
        int y = height / 2 - 40;
        toggle(x, y, HudConfig.COMPASS, "hud.compass");
        toggle(x + 160, y, HudConfig.TRACKER, "hud.tracker");
        toggle(x, y + 24, HudConfig.NOTICES, "hud.notices");
        toggle(x + 160, y + 24, HudConfig.SOUND, "hud.sound");
        toggle(x, y + 48, HudConfig.DISTANCE, "hud.distance");
        scale(x + 160, y + 48, HudConfig.COMPASS_SCALE, "hud.compass_scale");
        scale(x, y + 72, HudConfig.TRACKER_SCALE, "hud.tracker_scale");
        toggle(x, y + 96, HudConfig.PANEL, "hud.panel");
        addRenderableWidget(Button.builder(
                Component.translatable(NexNPC.key("hud.reset")), b -> {
                    // Restores these default positions and scales and saves them; rebuildWidgets
                    // then re-creates the buttons so the scale buttons read the new values.
                    HudConfig.COMPASS_X.set(-1.0);
                    HudConfig.COMPASS_Y.set(-1.0);
                    HudConfig.TRACKER_X.set(-1.0);
                    HudConfig.TRACKER_Y.set(-1.0);
                    HudConfig.COMPASS_SCALE.set(1.0);
                    HudConfig.TRACKER_SCALE.set(1.0);
                    HudConfig.PANEL_X.set(0);
                    HudConfig.PANEL_Y.set(0);
                    HudConfig.SPEC.save();
                    rebuildWidgets();
                }).bounds(x + 160, y + 72, 150, 20).build());
        addRenderableWidget(Button.builder(Component.translatable(NexNPC.key("gui.done")),
                b -> onClose()).bounds(x + 160, y + 96, 150, 20).build());
    }

    private void toggle(int x, int y, ModConfigSpec.BooleanValue value, String key) {
        addRenderableWidget(CycleButton.onOffBuilder(value.get()).create(x, y, 150, 20,
                Component.translatable(NexNPC.key(key)), (b, v) -> {
                    value.set(v);
                    HudConfig.SPEC.save();
                }));
    }

    private void scale(int x, int y, ModConfigSpec.DoubleValue value, String key) {
        // Picks the preset nearest the stored scale, and the strict less-than keeps the earlier
        // preset on a tie; a stored 0.9 is 0.1 from 1.0 and 0.15 from 0.75, so the button starts
        // at 100%.
        double cur = value.get();
        double best = SCALES[0];
        for (double s : SCALES) {
            if (Math.abs(s - cur) < Math.abs(best - cur)) best = s;
        }
        // Labels are whole percentages, so 0.75 shows as 75%.
        addRenderableWidget(CycleButton.<Double>builder(
                        v -> Component.literal((int) (v * 100) + "%"))
                .withValues(Arrays.stream(SCALES).boxed().toList())
                .withInitialValue(best)
                .create(x, y, 150, 20, Component.translatable(NexNPC.key(key)),
                        (b, v) -> {
                            value.set(v);
                            HudConfig.SPEC.save();
                        }));
    }

    /** The compass's current box as x, y, width, height. */
    private int[] compassBox() {
        int[] p = QuestHud.compassPos(width, height);
        double s = HudConfig.COMPASS_SCALE.get();
        // The box is 22 pixels times the scale, and its top moves down by the scale truncated to
        // an int; at scale 1.5 it is 33 by 33 and starts one pixel below the returned position.
        return new int[]{p[0], p[1] + (int) s, (int) (22 * s), (int) (22 * s)};
    }

    private static boolean inside(int[] b, double mx, double my) {
        return b != null && mx >= b[0] && mx < b[0] + b[2] && my >= b[1] && my < b[1] + b[3];
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Widgets get the click first, so a button lying over a HUD element is pressed instead of
        // starting a drag; the compass is tested before the tracker, so it wins where the two
        // overlap.
        if (super.mouseClicked(mx, my, button)) return true;
        int[] c = compassBox();
        if (inside(c, mx, my)) {
            drag = 1;
            // The grab offset keeps the same point of the element under the cursor for the whole
            // drag.
            grabX = mx - c[0];
            grabY = my - c[1];
            return true;
        }
        if (inside(trackerBox, mx, my)) {
            drag = 2;
            grabX = mx - trackerBox[0];
            grabY = my - trackerBox[1];
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (drag == 0) return super.mouseDragged(mx, my, button, dx, dy);
        // The new top-left is a fraction of the screen, capped at 0.98 so the element cannot leave
        // the screen; with width 400, mouse 210 and grab 10 the result is 0.5.
        double nx = Mth.clamp((mx - grabX) / width, 0, 0.98);
        double ny = Mth.clamp((my - grabY) / height, 0, 0.98);
        // Values change on every drag event, but the config is saved only once, on release.
        if (drag == 1) {
            HudConfig.COMPASS_X.set(nx);
            HudConfig.COMPASS_Y.set(ny);
        } else {
            HudConfig.TRACKER_X.set(nx);
            HudConfig.TRACKER_Y.set(ny);
        }
        return true;
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        if (drag != 0) {
            drag = 0;
            HudConfig.SPEC.save();
            return true;
        }
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        g.drawCenteredString(font, title, width / 2, height / 2 - 62, 0xFFFFFFFF);
        g.drawCenteredString(font, Component.translatable(NexNPC.key("hud.drag")),
                width / 2, height / 2 - 52, 0xFF9DA0A8);
        // Draw the live HUD elements in edit mode.
        QuestHud.compass(g, partialTick, true);
        // The tracker's box is refreshed on every frame, so its handle follows the tracker's
        // current size and place.
        trackerBox = QuestHud.tracker(g, true);
        // Outline the handles so the draggable areas are obvious.
        int[] c = compassBox();
        // A handle is highlighted while it is hovered or while its element is being dragged.
        outline(g, c, inside(c, mouseX, mouseY) || drag == 1);
        if (trackerBox != null) {
            outline(g, trackerBox, inside(trackerBox, mouseX, mouseY) || drag == 2);
        }
    }

    private static void outline(GuiGraphics g, int[] b, boolean hot) {
        int c = hot ? 0xFFFFD37F : 0x80FFFFFF;
        // Draws four one-pixel strips just outside the box; the top and bottom strips run one
        // pixel past each side so the corners are filled.
        g.fill(b[0] - 1, b[1] - 1, b[0] + b[2] + 1, b[1], c);
        g.fill(b[0] - 1, b[1] + b[3], b[0] + b[2] + 1, b[1] + b[3] + 1, c);
        g.fill(b[0] - 1, b[1], b[0], b[1] + b[3], c);
        g.fill(b[0] + b[2], b[1], b[0] + b[2] + 1, b[1] + b[3], c);
    }

    @Override
    public void onClose() {
        // Saves before leaving so that no pending change is lost, then returns to the screen that
        // opened this one.
        HudConfig.SPEC.save();
        minecraft.setScreen(back);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
