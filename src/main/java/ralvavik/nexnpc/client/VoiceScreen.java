/*
 * Edits an NPC voice on a working copy. The constructor copies the per-kind line lists, sound ids,
 * speech mode, interval and order flag into this screen's own fields, the widgets read and write
 * those fields, and onClose turns them back into a sanitized Voice for the callback. Every tab
 * click, line add or removal and sound change rebuilds the widgets through init, which lays out a
 * tab column on the left and the selected tab's editors to its right. The mode, order and interval
 * values are single fields, so every line tab edits the same ones.
 */
package ralvavik.nexnpc.client;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import ralvavik.nexnpc.NexNPC;
import ralvavik.nexnpc.entity.NpcSettings;

/** Voice editor: one tab per line kind plus a sounds tab. Edits are handed back when the
 *  screen closes. */
public class VoiceScreen extends Screen {
    /**
     * Width of the left tab column; tab buttons are 8 px narrower, and content starts 6 px to the
     * right of it.
     */
    private static final int TAB_W = 96;

    private final Screen back;
    private final Consumer<NpcSettings.Voice> onDone;
    /**
     * Mutable copies for each line kind; the text boxes write into these lists by index, so the
     * passed Voice is not changed here.
     */
    private final Map<NpcSettings.Line, List<String>> lines = new EnumMap<>(NpcSettings.Line.class);
    /**
     * An empty string stands for the default sound, which also deactivates the preview and clear
     * buttons.
     */
    private final Map<NpcSettings.Sound, String> sounds = new EnumMap<>(NpcSettings.Sound.class);
    private NpcSettings.SpeechMode mode;
    private int interval;
    private boolean random;
    /**
     * Index into the line kinds; the value equal to their count selects the sounds tab.
     */
    private int tab;
    /**
     * Panel bounds, recomputed on every init.
     */
    private int x0, y0, x1, y1;

    public VoiceScreen(Screen back, NpcSettings.Voice voice, Consumer<NpcSettings.Voice> onDone) {
        super(Component.translatable(NexNPC.key("voice.title")));
        this.back = back;
        this.onDone = onDone;
        for (NpcSettings.Line l : NpcSettings.Line.values()) lines.put(l, new ArrayList<>(voice.lines(l)));
        for (NpcSettings.Sound s : NpcSettings.Sound.values()) sounds.put(s, voice.sound(s));
        this.mode = voice.mode();
        this.interval = voice.interval();
        this.random = voice.random();
    }

    private static Component tr(String key) { return Component.translatable(NexNPC.key("voice." + key)); }

    @Override
    protected void init() {
        // The panel is at most 420 by 240 and keeps an 8 px margin; for a 300 by 200 window it is
        // 284 by 184, placed at (8, 8).
        int w = Math.min(width - 16, 420), h = Math.min(height - 16, 240);
        x0 = (width - w) / 2;
        y0 = (height - h) / 2;
        x1 = x0 + w;
        y1 = y0 + h;

        NpcSettings.Line[] kinds = NpcSettings.Line.values();
        // The extra pass past the last kind adds the sounds tab.
        for (int i = 0; i <= kinds.length; i++) {
            int t = i;
            Component label = i < kinds.length ? kinds[i].label().copy().append(count(kinds[i])) : tr("sounds");
            Button b = Button.builder(label, btn -> { tab = t; rebuildWidgets(); })
                .bounds(x0 + 4, y0 + 26 + i * 22, TAB_W - 8, 20).build();
            // The current tab's button is disabled so that it reads as selected.
            b.active = tab != i;
            addRenderableWidget(b);
        }

        // The content column runs from 6 px right of the tab column to 8 px inside the right edge.
        int cx = x0 + TAB_W + 6, cw = x1 - 8 - cx;
        if (tab < kinds.length) linesTab(kinds[tab], cx, cw);
        else soundsTab(cx, cw);

        addRenderableWidget(Button.builder(Component.translatable(NexNPC.key("gui.done")), b -> onClose())
            .bounds((x0 + x1) / 2 - 50, y1 - 26, 100, 20).build());
    }

    /**
     * Counts only non-blank lines, so boxes that were added but never filled show no count.
     */
    private String count(NpcSettings.Line l) {
        int n = lines.get(l).stream().filter(s -> !s.isBlank()).toList().size();
        return n > 0 ? " (" + n + ")" : "";
    }

    private void linesTab(NpcSettings.Line kind, int cx, int cw) {
        List<String> list = lines.get(kind);
        int y = y0 + 26;
        for (int i = 0; i < list.size(); i++) {
            int index = i;
            EditBox box = new EditBox(font, cx, y, cw - 24, 18, tr("line"));
            box.setMaxLength(160);
            box.setHint(tr("line.hint").copy().withStyle(ChatFormatting.DARK_GRAY));
            box.setValue(list.get(i));
            // Writes straight into the working list on each keystroke; the tab's count catches up
            // on the next rebuild.
            box.setResponder(v -> list.set(index, v));
            addRenderableWidget(box);
            // Removal shifts the later indices that every responder captured, so the widgets are
            // rebuilt at once.
            addRenderableWidget(Button.builder(Component.literal("✖"), b -> { list.remove(index); rebuildWidgets(); })
                .bounds(cx + cw - 20, y, 20, 18).build());
            y += 20;
        }
        // At most MAX_LINES lines per kind. The add button disappears at the cap.
        if (list.size() < NpcSettings.Voice.MAX_LINES) {
            addRenderableWidget(Button.builder(tr("add").copy().append(" (" + list.size() + "/" + NpcSettings.Voice.MAX_LINES + ")"), b -> {
                list.add("");
                rebuildWidgets();
            }).bounds(cx, y + 2, 140, 18).build());
        }
        // The behaviour row at the bottom; the world tab also gets the interval box.
        int oy = y1 - 50;
        // On the world tab the two cycle buttons leave 70 px for the interval box and its glyph;
        // with cw 310 each button is 120 wide and the box starts at cx + 266.
        int ow = kind == NpcSettings.Line.WORLD ? (cw - 70) / 2 : cw / 2 - 2;
        addRenderableWidget(CycleButton.<NpcSettings.SpeechMode>builder(NpcSettings.Labeled::label)
            .withValues(NpcSettings.SpeechMode.values())
            .withInitialValue(mode)
            .create(cx, oy, ow, 20, tr("mode"), (b, v) -> mode = v));
        addRenderableWidget(CycleButton.booleanBuilder(tr("random"), tr("in_order"))
            .withInitialValue(random)
            .create(cx + ow + 4, oy, ow, 20, tr("order"), (b, v) -> random = v));
        if (kind == NpcSettings.Line.WORLD) {
            EditBox box = new EditBox(font, cx + cw - 44, oy, 44, 20, tr("interval"));
            box.setMaxLength(4);
            box.setValue(String.valueOf(interval));
            // Only up to four digits pass, so the interval stays between 0 and 9999.
            box.setFilter(s -> s.matches("\\d{0,4}"));
            // An emptied box keeps the last number instead of setting zero; "0120" stores 120.
            box.setResponder(s -> { if (!s.isEmpty()) interval = Integer.parseInt(s); });
            box.setTooltip(Tooltip.create(tr("interval.desc")));
            addRenderableWidget(box);
        }
    }

    private void soundsTab(int cx, int cw) {
        int y = y0 + 26;
        for (NpcSettings.Sound s : NpcSettings.Sound.values()) {
            String id = sounds.get(s);
            // The label drops the "minecraft:" namespace and shows the default label for an empty
            // id.
            addRenderableWidget(Button.builder(
                s.label().copy().append(": ").append(id.isEmpty() ? tr("default") : Component.literal(id.replace("minecraft:", ""))),
                b -> minecraft.setScreen(new SoundPickerScreen(this, id, v -> {
                    sounds.put(s, v);
                    minecraft.setScreen(this);
                }))
            ).bounds(cx, y, cw - 48, 20).build());
            // Preview: toggles the sound and shows a stop glyph while it plays.
            addRenderableWidget(new Button(cx + cw - 44, y, 20, 20, Component.literal("▶"),
                b -> ClientHooks.togglePreview(id), sup -> sup.get()) {
                @Override
                public void renderWidget(GuiGraphics g, int mx, int my, float pt) {
                    // Re-reads the preview state every frame, so the glyph changes without a
                    // rebuild.
                    setMessage(Component.literal(ClientHooks.previewing(id) ? "■" : "▶"));
                    super.renderWidget(g, mx, my, pt);
                }
            }).active = !id.isEmpty();
            // Clearing sets the id back to empty; after the rebuild the row shows the default and
            // both side buttons are inactive.
            addRenderableWidget(Button.builder(Component.literal("✖"),
                b -> { sounds.put(s, ""); rebuildWidgets(); }
            ).bounds(cx + cw - 20, y, 20, 20).build()).active = !id.isEmpty();
            y += 24;
        }
    }

    @Override
    public void onClose() {
        // Stops any preview started on the sounds tab before leaving.
        ClientHooks.stopPreview();
        Map<String, List<String>> l = new HashMap<>();
        // Keys become serialized names, and each list goes into the new Voice as an unmodifiable
        // copy.
        lines.forEach((k, v) -> l.put(k.getSerializedName(), List.copyOf(v)));
        Map<String, String> s = new HashMap<>();
        sounds.forEach((k, v) -> s.put(k.getSerializedName(), v));
        // The callback gets the sanitized voice before the previous screen is shown again; the
        // Done button and Escape both end here.
        onDone.accept(new NpcSettings.Voice(l, mode, interval, random, s).sanitized());
        minecraft.setScreen(back);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderTransparentBackground(g);
        g.fill(x0 - 1, y0 - 1, x1 + 1, y1 + 1, 0xFF393B40); // frame
        g.fill(x0, y0, x1, y1, 0xFF1E1F22); // body
        g.fill(x0, y0, x1, y0 + 22, 0xFF2B2D30); // header
        g.fill(x0, y0 + 22, x1, y0 + 23, 0xFF393B40);
        // Vertical line at TAB_W that separates the tab column from the content.
        g.fill(x0 + TAB_W, y0 + 23, x0 + TAB_W + 1, y1, 0xFF393B40); // tab divider
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        g.drawString(font, title, x0 + 8, y0 + 7, 0xFFDFE1E5, false);
        NpcSettings.Line[] kinds = NpcSettings.Line.values();
        Component desc = tab < kinds.length ? tr("desc." + kinds[tab].getSerializedName()) : tr("desc.sounds");
        // The description fills the header to the right of the tab column, cut to the width left
        // after 14 px of padding.
        g.drawString(font, font.plainSubstrByWidth(desc.getString(), x1 - x0 - TAB_W - 14), x0 + TAB_W + 4, y0 + 7, 0xFF9DA0A8, false);
        // The timer glyph labels the interval box.
        if (tab == 0) {
            // Placed 12 px left of the interval box at x1 - 52, roughly level with the behaviour
            // row at y1 - 50.
            g.drawString(font, "⏱", x1 - 8 - 44 - 12, y1 - 44, 0xFF9DA0A8, false);
        }
    }

    /**
     * Returning false keeps the game running while the editor is open.
     */
    @Override
    public boolean isPauseScreen() { return false; }
}
