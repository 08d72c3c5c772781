/*
 * Edits a Boss.Show in place across three tabs: particle effects, camera and animation. Every
 * widget's responder writes straight into the show or the selected Boss.Fx, clamping numbers as it
 * goes. Changes to tab, fxEdit or the effect list call rebuildWidgets, and init then lays out all
 * widgets again from current state. Labels and help lines gathered during init are drawn over the
 * widgets in render. Test previews a copy made by writing and re-reading the show, and Done simply
 * returns to the previous screen.
 */
package ralvavik.nexnpc.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import ralvavik.nexnpc.NexNPC;
import ralvavik.nexnpc.entity.Boss;
import ralvavik.nexnpc.entity.NexNpc;
import ralvavik.nexnpc.entity.NpcSettings;

/** Editor for a boss's cinematic show: particles, camera and animation. */
public class CineScreen extends Screen {
    /**
     * Translation key suffixes for the tab buttons; an entry's array index is the tab number
     * stored in tab.
     */
    private static final String[] TABS = {"particles", "camera", "animation"};

    private final Screen back;
    private final Boss.Show show;
    private final NexNpc npc;
    private final String model;

    /**
     * Static text positioned during init and drawn in render; refilled on every layout.
     */
    private final List<Label> labels = new ArrayList<>();
    /**
     * Wrapped help lines; only the animation tab fills this list.
     */
    private final List<FormattedCharSequence> help = new ArrayList<>();
    private int helpX;
    private int helpY;
    /**
     * Selected tab index. It is a field so it survives widget rebuilds.
     */
    private int tab;
    /**
     * Index into show.fx of the effect being edited; -1 shows the effect list instead.
     */
    private int fxEdit = -1;

    /**
     * Panel bounds computed in init and reused by the background and text drawing.
     */
    private int x0;
    private int y0;
    private int x1;
    private int y1;

    /**
     * npc may be null, which disables the test button; model selects the animation list offered on
     * the animation tab.
     */
    public CineScreen(Screen back, Boss.Show show, NexNpc npc, String model) {
        super(Component.translatable(NexNPC.key("cine.title")));
        this.back = back;
        this.show = show;
        this.npc = npc;
        this.model = model;
    }

    /**
     * Prefixes "cine." to every key, so tr("test") becomes the "cine.test" translation under the
     * mod's namespace.
     */
    private static Component tr(String key) {
        return Component.translatable(NexNPC.key("cine." + key));
    }

    @Override
    protected void init() {
        // init runs again on each rebuild, so the text lists are emptied first to avoid
        // duplicates.
        labels.clear();
        help.clear();

        // The panel is capped at 420x260 and keeps a 6-pixel margin on small windows. For example,
        // a width of 300 gives w = 288 and x0 = 6.
        int w = Math.min(width - 12, 420);
        int h = Math.min(height - 12, 260);
        x0 = (width - w) / 2;
        y0 = (height - h) / 2;
        x1 = x0 + w;
        y1 = y0 + h;

        // Tabs.
        int tw = (w - 12 - 8) / 3;
        for (int i = 0; i < TABS.length; i++) {
            int index = i;
            Button b = Button.builder(tr(TABS[i]), btn -> {
                        tab = index;
                        fxEdit = -1;
                        rebuildWidgets();
                    })
                    .bounds(x0 + 6 + i * (tw + 4), y0 + 26, tw, 18)
                    .build();
            // The current tab's button is disabled to mark it as selected.
            b.active = tab != i;
            addRenderableWidget(b);
        }

        int cx = x0 + 6;
        // Two columns with a 6-pixel gap. For w = 420, cw = 201 and the second column starts 213
        // pixels right of x0.
        int cw = (w - 12 - 6) / 2;
        int c2 = cx + cw + 6;
        int y = y0 + 50;

        switch (tab) {
            case 0 -> {
                // An out-of-range fxEdit falls back to the list rather than indexing past the end.
                if (fxEdit >= 0 && fxEdit < show.fx.size()) {
                    fx(show.fx.get(fxEdit), cx, cw, c2, y);
                } else {
                    fxList(cx, cw, y);
                }
            }
            case 1 -> camera(cx, cw, c2, y);
            default -> animation(cx, cw, c2, y);
        }

        int by = y1 - 26;

        // The preview gets a serialized copy, and its callback reopens this screen afterwards.
        Button test = addRenderableWidget(Button.builder(tr("test"), b -> Cinematic.preview(npc,
                                Boss.Show.read(show.write()), () -> minecraft.setScreen(this)))
                .bounds(x0 + 6, by, 100, 20)
                .tooltip(Tooltip.create(tr("test.desc")))
                .build());
        test.active = npc != null;

        // Confirming clears the whole show and resets to the particle list. The button is disabled
        // when the show is already empty.
        addRenderableWidget(Button.builder(tr("clear"), b -> minecraft.setScreen(new ConfirmScreen(yes -> {
                            if (yes) {
                                show.clear();
                                tab = 0;
                                fxEdit = -1;
                            }
                            minecraft.setScreen(this);
                        }, tr("clear.confirm"), Component.empty())))
                .bounds((x0 + x1) / 2 - 50, by, 100, 20)
                .tooltip(Tooltip.create(tr("clear.desc")))
                .build()).active = !show.empty();
        addRenderableWidget(Button.builder(Component.translatable(NexNPC.key("gui.done")), b -> onClose())
                .bounds(x1 - 106, by, 100, 20)
                .build());
    }

    private void fxList(int cx, int cw, int y) {
        // Effects fill a two-column grid with 22-pixel rows. Entry i goes to column i % 2 and row
        // i / 2, so i = 3 sits in the right column at y + 22.
        for (int i = 0; i < show.fx.size(); i++) {
            int index = i;
            Boss.Fx f = show.fx.get(i);
            int bx = cx + (i % 2) * (cw + 6);
            int by = y + (i / 2) * 22;
            Component name = f.shape.label().copy()
                    .append(" · ")
                    .append(particleName(f.particle))
                    .append(f.aura ? " ∞" : "");
            addRenderableWidget(Button.builder(name, b -> {
                        fxEdit = index;
                        rebuildWidgets();
                    })
                    .bounds(bx, by, cw - 22, 20)
                    .build());
            // Removal uses the captured index, and the rebuild immediately re-indexes the
            // remaining entries.
            addRenderableWidget(Button.builder(Component.literal("✖"), b -> {
                        show.fx.remove(index);
                        rebuildWidgets();
                    })
                    .bounds(bx + cw - 20, by, 20, 20)
                    .build());
        }
        // The add button takes the next free grid slot, appearing only below Boss.MAX_FX. It opens
        // the new effect for editing straight away.
        if (show.fx.size() < Boss.MAX_FX) {
            int i = show.fx.size();
            addRenderableWidget(Button.builder(tr("fx.add"), b -> {
                        show.fx.add(new Boss.Fx());
                        fxEdit = show.fx.size() - 1;
                        rebuildWidgets();
                    })
                    .bounds(cx + (i % 2) * (cw + 6), y + (i / 2) * 22, cw, 20)
                    .build());
        }
        if (show.fx.isEmpty()) {
            labels.add(new Label(tr("fx.empty"), cx, y + 54));
        }
    }

    /**
     * Ids with the "image:" prefix show the translated image label followed by the rest of the id.
     * The "minecraft:" namespace, 10 characters, is stripped, so "minecraft:flame" shows as
     * "flame". Any other id is shown in full.
     */
    private static Component particleName(String id) {
        if (id.startsWith("image:")) return tr("image").copy().append(": " + id.substring("image:".length()));
        return Component.literal(id.startsWith("minecraft:") ? id.substring(10) : id);
    }

    /** Editor for a single particle effect (or image sprite). */
    private void fx(Boss.Fx f, int cx, int cw, int c2, int y) {
        addRenderableWidget(Button.builder(tr("particle").copy().append(": ").append(particleName(f.particle)), b -> {
                    List<ListPickerScreen.Entry> entries = new ArrayList<>();
                    for (String id : Cinematic.particles()) {
                        entries.add(new ListPickerScreen.Entry(id, particleName(id), ItemStack.EMPTY));
                    }
                    minecraft.setScreen(new ListPickerScreen(this, tr("particle"), entries, v -> {
                        // An empty pick keeps the current particle.
                        if (!v.isEmpty()) f.particle = v;
                        minecraft.setScreen(this);
                    }));
                })
                .bounds(cx, y, cw * 2 + 6, 20)
                .tooltip(Tooltip.create(tr("particle.desc")))
                .build());
        y += 24;

        addRenderableWidget(CycleButton.<Boss.FxShape>builder(NpcSettings.Labeled::label)
                .withValues(Boss.FxShape.values())
                .withInitialValue(f.shape)
                .withTooltip(s -> Tooltip.create(
                        Component.translatable(NexNPC.key("fx_shape." + s.getSerializedName() + ".desc"))))
                .create(cx, y, cw, 20, tr("shape"), (b, v) -> f.shape = v));
        addRenderableWidget(CycleButton.booleanBuilder(tr("aura"), tr("enter"))
                .withInitialValue(f.aura)
                .withTooltip(v -> Tooltip.create(tr(v ? "aura.desc" : "enter.desc")))
                .create(c2, y, cw, 20, tr("when"), (b, v) -> f.aura = v));
        y += 24;

        // Count is truncated and clamped to 1–200, so "12.7" stores 12. Radius is clamped to
        // 0.2–32.
        num(cx, y, cw, "count", f.count, v -> f.count = Math.max(1, Math.min(200, (int) v.floatValue())), false);
        num(c2, y, cw, "radius", f.radius, v -> f.radius = Math.max(0.2f, Math.min(32f, v)), false);
        y += 24;
        num(cx, y, cw, "height", f.height, v -> f.height = Math.max(0f, Math.min(32f, v)), false);
        // Size and colour appear only for particles Cinematic.colored accepts. The size box is
        // narrowed by 24 pixels to fit the 20-pixel colour button, and a negative colour result
        // maps to white.
        if (Cinematic.colored(f.particle)) {
            num(c2, y, cw - 24, "size", f.size, v -> f.size = Math.max(0.1f, Math.min(8f, v)), false);
            addRenderableWidget(new ColorButton(c2 + cw - 20, y, () -> f.color,
                    c -> f.color = c < 0 ? 0xFFFFFF : c, this));
        }

        // Returns from the single-effect editor to the list.
        addRenderableWidget(Button.builder(tr("back"), b -> {
                    fxEdit = -1;
                    rebuildWidgets();
                })
                .bounds(cx, y1 - 52, 120, 20)
                .build());
    }

    private void camera(int cx, int cw, int c2, int y) {
        // Range is stored as an integer from 4 to 128.
        num(cx, y, cw, "range", show.range,
                v -> show.range = Math.max(4, Math.min(128, (int) v.floatValue())), false);
        // flash uses -1 for off and an RGB colour for on, and switching it on starts at white. The
        // rebuild then adds or removes the colour button.
        addRenderableWidget(CycleButton.onOffBuilder(show.flash >= 0)
                .withTooltip(v -> Tooltip.create(tr("flash.desc")))
                .create(c2, y, cw - 24, 20, tr("flash"), (b, v) -> {
                    show.flash = v ? 0xFFFFFF : -1;
                    rebuildWidgets();
                }));
        if (show.flash >= 0) {
            addRenderableWidget(new ColorButton(c2 + cw - 20, y, () -> show.flash,
                    c -> show.flash = c < 0 ? 0xFFFFFF : c, this));
        }
        y += 22;

        num(cx, y, cw, "shake", show.shake, v -> show.shake = Math.max(0f, Math.min(10f, v)), false);
        num(c2, y, cw, "shake_time", show.shakeTime, v -> show.shakeTime = Math.max(0.2f, Math.min(20f, v)), false);
        y += 22;

        // Zoom accepts a leading minus and is clamped to the -80–80 range as an integer.
        num(cx, y, cw, "zoom", show.zoom, v -> show.zoom = Math.max(-80, Math.min(80, (int) v.floatValue())), true);
        num(c2, y, cw, "zoom_time", show.zoomTime, v -> show.zoomTime = Math.max(0.2f, Math.min(20f, v)), false);
        y += 22;

        addRenderableWidget(CycleButton.onOffBuilder(show.look)
                .withTooltip(v -> Tooltip.create(tr("look.desc")))
                .create(cx, y, cw, 20, tr("look"), (b, v) -> show.look = v));
        num(c2, y, cw, "look_time", show.lookTime, v -> show.lookTime = Math.max(0.2f, Math.min(20f, v)), false);
        y += 22;

        addRenderableWidget(CycleButton.onOffBuilder(show.bars)
                .withTooltip(v -> Tooltip.create(tr("bars.desc")))
                .create(cx, y, cw, 20, tr("bars"), (b, v) -> show.bars = v));
        num(c2, y, cw, "bars_time", show.barsTime, v -> show.barsTime = Math.max(0.5f, Math.min(30f, v)), false);
        y += 22;

        // Headline and subtitle are stored exactly as typed, up to 80 characters.
        text(cx, y, cw, "headline", show.title, v -> show.title = v);
        text(c2, y, cw, "subtitle", show.subtitle, v -> show.subtitle = v);
        y += 22;

        num(cx, y, cw, "orbit", show.orbit, v -> show.orbit = Math.max(0f, Math.min(20f, v)), false);
        num(c2, y, cw, "orbit_radius", show.orbitRadius, v -> show.orbitRadius = Math.max(2f, Math.min(32f, v)), false);
        y += 22;
        // Orbit height also allows negative input, clamped to -4–16.
        num(cx, y, cw, "orbit_height", show.orbitHeight, v -> show.orbitHeight = Math.max(-4f, Math.min(16f, v)), true);
    }

    private void animation(int cx, int cw, int c2, int y) {
        // The pose selector spans both columns.
        addRenderableWidget(CycleButton.<Boss.Pose>builder(NpcSettings.Labeled::label)
                .withValues(Boss.Pose.values())
                .withInitialValue(show.pose)
                .withTooltip(p -> Tooltip.create(
                        Component.translatable(NexNPC.key("boss_pose." + p.getSerializedName() + ".desc"))))
                .create(cx, y, cw * 2 + 6, 20, tr("pose"), (b, v) -> show.pose = v));
        y += 24;

        num(cx, y, cw, "pause", show.pause, v -> show.pause = Math.max(0f, Math.min(20f, v)), false);
        num(c2, y, cw, "push", show.push, v -> show.push = Math.max(0f, Math.min(10f, v)), false);
        y += 24;

        // The available animations depend on model. An empty list disables the picker and switches
        // its tooltip to the unavailable text.
        List<String> anims = GeoBridge.animations(model);
        Component geoLabel = tr("geo_anim").copy().append(": ")
                .append(show.geoAnim.isEmpty() ? tr("geo_anim.none") : Component.literal(show.geoAnim));
        Button geo = addRenderableWidget(Button.builder(geoLabel, b -> {
                    List<ListPickerScreen.Entry> entries = new ArrayList<>();
                    for (String a : anims) {
                        entries.add(new ListPickerScreen.Entry(a, Component.literal(a), ItemStack.EMPTY));
                    }
                    minecraft.setScreen(new ListPickerScreen(this, tr("geo_anim"), entries, v -> {
                        if (!v.isEmpty()) show.geoAnim = v;
                        minecraft.setScreen(this);
                    }));
                })
                .bounds(cx, y, cw * 2 + 6 - 22, 20)
                .tooltip(Tooltip.create(tr(anims.isEmpty() ? "geo_anim.unavailable" : "geo_anim.desc")))
                .build());
        geo.active = !anims.isEmpty();
        // Clearing sets geoAnim to the empty string, which the label shows as none. The button is
        // disabled when nothing is set.
        addRenderableWidget(Button.builder(Component.literal("✖"), b -> {
                    show.geoAnim = "";
                    rebuildWidgets();
                })
                .bounds(cx + cw * 2 + 6 - 20, y, 20, 20)
                .build()).active = !show.geoAnim.isEmpty();

        helpX = cx;
        helpY = y + 30;
        help.addAll(font.split(tr("animation.help"), cw * 2 + 6));
    }

    private void text(int x, int y, int w, String key, String value, Consumer<String> set) {
        EditBox box = new EditBox(font, x, y, w, 20, tr(key));
        box.setMaxLength(80);
        box.setHint(tr(key).copy().withStyle(ChatFormatting.DARK_GRAY));
        box.setValue(value);
        // Each keystroke writes straight into the show; there is no separate apply step.
        box.setResponder(set);
        box.setTooltip(Tooltip.create(tr(key + ".desc")));
        addRenderableWidget(box);
    }

    /**
     * Places a caption label at the left of the column and a right-aligned 46-pixel box. The
     * negative flag permits a leading minus.
     */
    private void num(int x, int y, int w, String key, float value, Consumer<Float> set, boolean negative) {
        labels.add(new Label(tr(key), x, y + 6));
        EditBox box = new EditBox(font, x + w - 46, y, 46, 20, tr(key));
        box.setMaxLength(7);
        // Whole numbers are shown without a fraction, so 5.0 shows as "5" while 2.5 stays "2.5".
        box.setValue(value == (int) value ? String.valueOf((int) value) : String.valueOf(value));
        // Allows up to 4 integer digits and an optional dot or comma with up to 2 decimals. For
        // example, "12,5" is accepted and "12345" is refused, so the edit does not happen.
        box.setFilter(s -> s.matches((negative ? "-?" : "") + "\\d{0,4}([.,]\\d{0,2})?"));
        box.setResponder(s -> {
            try {
                // An empty box or a lone "-" is a partial entry and leaves the stored value
                // unchanged. A comma becomes a dot, so "1,5" gives 1.5.
                if (!s.isEmpty() && !s.equals("-")) set.accept(Float.parseFloat(s.replace(',', '.')));
            } catch (NumberFormatException ignored) {
            }
        });
        box.setTooltip(Tooltip.create(tr(key + ".desc")));
        addRenderableWidget(box);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(back);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Dims the world, then paints the outline, body, 22-pixel title bar and its separator
        // line.
        renderTransparentBackground(g);
        g.fill(x0 - 1, y0 - 1, x1 + 1, y1 + 1, 0xFF393B40);
        g.fill(x0, y0, x1, y1, 0xFF1E1F22);
        g.fill(x0, y0, x1, y0 + 22, 0xFF2B2D30);
        g.fill(x0, y0 + 22, x1, y0 + 23, 0xFF393B40);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Widgets draw first, so the title, labels and help text land on top.
        super.render(g, mouseX, mouseY, partialTick);
        g.drawString(font, title, x0 + 8, y0 + 7, 0xFFDFE1E5, false);
        for (Label l : labels) {
            g.drawString(font, l.text(), l.x(), l.y(), 0xFF9DA0A8, false);
        }
        for (int i = 0; i < help.size(); i++) {
            g.drawString(font, help.get(i), helpX, helpY + i * 10, 0xFF9DA0A8, false);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Fixed-position caption drawn in grey by render.
     */
    private record Label(Component text, int x, int y) {
    }
}
