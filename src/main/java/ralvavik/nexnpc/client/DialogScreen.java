/*
 * Shows one conversation node as a dialogue screen: the line types out a few characters per tick,
 * and answer buttons appear in one of three layouts. The classic layout is a box with a portrait,
 * the novel layout places two full-height characters around a box, and the cinematic layout is a
 * letterbox. The constructor normalizes the text, init sizes the panel and builds buttons for the
 * visible window of options, tick advances the reveal, and render re-splits the revealed prefix
 * and draws the layout. A choice is either sent to the server as an index, where -1 means close,
 * or, in preview mode, followed locally by opening a new screen for the target node. Layout fields
 * written by init are read by render and by the buttons, so they stay valid only until the next
 * rebuild.
 */
package ralvavik.nexnpc.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.PacketDistributor;

import ralvavik.nexnpc.NexNPC;
import ralvavik.nexnpc.dialog.Conversation;
import ralvavik.nexnpc.entity.NexNpc;
import ralvavik.nexnpc.entity.NpcSettings;
import ralvavik.nexnpc.network.Network;

public class DialogScreen extends Screen {

    /**
     * Portrait edge length in pixels, option button height, and the inner padding of the classic
     * box.
     */
    private static final int FACE = 64;
    private static final int OPT_H = 20;
    private static final int PAD = 8;

    private final NexNpc npc;
    private final String speaker;
    private final int speakerColor;
    private final String text;
    /**
     * Index sent to the server for each entry in options, in the same order; it can differ from
     * the display position.
     */
    private final List<Integer> indexes;
    private final List<String> options;
    private final Conversation.Style style;
    private final DialogTheme pal;
    /**
     * A non-null preview means the screen walks the conversation locally instead of talking to the
     * server; back is where it returns.
     */
    private final Conversation preview;
    private final Screen back;
    private final int previewNode;

    /**
     * Holds the full text split for sizing after init, then the revealed prefix once render runs.
     */
    private List<FormattedCharSequence> lines = List.of();
    private int visibleChars;
    private final int totalChars;
    /**
     * -1 never equals visibleChars, so the next render is forced to re-split the text.
     */
    private int revealed = -1;

    private int px, py, pw, ph;
    private int textX, textY, textW;
    /**
     * Index of the first option shown when there are more options than rows.
     */
    private int scroll;
    private int maxVisible;
    /**
     * Set when the player picked close, so onClose does not send a second -1.
     */
    private boolean closing;
    /**
     * Moves from 0 toward 1 once typing ends; the novel layout uses it to shift light from the NPC
     * to the player.
     */
    private float focus;

    public DialogScreen(NexNpc npc, String speaker, String text, List<Integer> indexes,
                        List<String> options, Conversation.Style style, String theme, int speakerColor) {
        // The server-driven path has no preview, no back screen and no node id.
        this(npc, speaker, text, indexes, options, style, theme, speakerColor, null, null, -1);
    }

    private DialogScreen(NexNpc npc, String speaker, String text, List<Integer> indexes,
                         List<String> options, Conversation.Style style, String theme, int speakerColor,
                         Conversation preview, Screen back, int previewNode) {
        super(Component.literal(speaker));
        this.npc = npc;
        this.speaker = speaker;
        this.speakerColor = speakerColor;
        // Empty text with options gets a translated prompt instead; '&' becomes '§' so ampersand
        // color codes render.
        this.text = (text.isEmpty() && !options.isEmpty()
                ? Component.translatable(NexNPC.key("dialog.choose_topic")).getString() : text).replace('&', '§');
        this.indexes = indexes;
        this.options = options;
        // CHAT is drawn with the CLASSIC layout.
        this.style = style == Conversation.Style.CHAT ? Conversation.Style.CLASSIC : style;
        this.pal = DialogTheme.get(theme);
        this.preview = preview;
        this.back = back;
        this.previewNode = previewNode;
        // Computed after the '&' conversion, so color codes are not counted as reveal steps.
        this.totalChars = visibleLength(this.text);
    }

    public static DialogScreen preview(Conversation c, int nodeId, Screen back) {
        Conversation.Node node = c.node(nodeId);
        // Conditional nodes are passed through via their first option, up to a fixed depth.
        int depth = 0;
        // depth++ < 32 allows at most 32 hops; a node left unresolved ends the preview with null.
        while (node != null && node.kind == Conversation.Kind.CONDITION && depth++ < 32) {
            Conversation.Option first = node.options.isEmpty() ? null : node.options.get(0);
            node = first != null && first.target >= 0 ? c.node(first.target) : null;
        }
        if (node == null) return null;
        List<Integer> idx = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        // Every option is listed, and each index equals its position, because nothing filters
        // options in preview.
        for (int i = 0; i < node.options.size(); i++) {
            idx.add(i);
            texts.add(node.options.get(i).text);
        }
        String speaker = node.speaker.isBlank() ? "NPC" : node.speaker;
        // Plays the node's sound each time a preview step is built.
        ClientHooks.playSound(node.sound);
        String name = Minecraft.getInstance().getUser().getName();
        // speakerColor -1 makes render color the speaker name through NpcSettings.colored.
        return new DialogScreen(null, speaker, node.text.replace("{player}", name), idx, texts,
                c.style, c.theme, -1, c, back, node.id);
    }

    private boolean face() {
        // Preview screens have a null npc, so they never draw a portrait.
        return npc != null && style == Conversation.Style.CLASSIC;
    }

    @Override
    protected void init() {
        // At least one row, so the lone close button still gets space when there are no options.
        int count = Math.max(1, options.size());
        int bx, by, bw;
        switch (style) {
            case NOVEL -> {
                // The box is 56% of the width, at least 280 and at most width-20; for example,
                // width 480 gives 268, raised to 280.
                pw = Math.min(width - 20, Math.max(280, (int) (width * 0.56f)));
                px = (width - pw) / 2;
                textW = pw - 24;
                lines = font.split(Component.literal(text), textW);
                int rows = Math.max(2, lines.size());
                // rows is at least 2, so the box never shrinks below two text lines.
                ph = 18 + rows * 10 + 16;
                py = height - ph - 8;
                textX = px + 16;
                textY = py + 14;
                // Buttons float above the box in 24-pixel rows (20 high plus a 4-pixel gap), so
                // the row count is limited by the space above py.
                maxVisible = Math.max(1, (py - 30) / 24);
                int shownCount = Math.min(count, maxVisible);
                // The buttons are centered horizontally, and by centers the visible rows in the
                // space above the box, at least 20 pixels from the top.
                bw = Math.min(200, Math.max(140, (int) (width * 0.26f)));
                bx = (width - bw) / 2;
                by = Math.max(20, (py - 12 - shownCount * 24) / 2 + 10);
            }
            case CINEMATIC -> {
                pw = width;
                textW = Math.min(360, width - 40);
                lines = font.split(Component.literal(text), textW);
                int rows = Math.max(2, lines.size());
                // The bottom bar grows to hold the text and then the options stacked under it.
                maxVisible = fit(rows);
                // Rows are 22 pixels each, minus the gap after the last row; for example, 3 rows
                // give 64.
                int optionsH = Math.min(count, maxVisible) * 22 - 2;
                ph = 20 + rows * 10 + 10 + optionsH + 10;
                px = 0;
                py = height - ph;
                textX = (width - textW) / 2;
                textY = py + 20;
                bw = Math.min(300, width - 40);
                bx = (width - bw) / 2;
                by = textY + rows * 10 + 10;
            }
            default -> { // CLASSIC
                pw = Math.min(440, width - 20);
                // 82 clears the portrait: 8 of padding, 64 of face, then 10 more.
                int left = face() ? 82 : PAD + 2;
                textW = pw - left - PAD;
                lines = font.split(Component.literal(text), textW);
                int rows = Math.max(2, lines.size());
                maxVisible = fit(rows);
                int optionsH = Math.min(count, maxVisible) * 22 - 2;
                int contentHeight = 26 + rows * 10 + PAD + optionsH + PAD;
                // The panel is never shorter than the framed portrait (8 + 64 + 8 = 80).
                ph = Math.max(face() ? PAD + FACE + PAD : 0, contentHeight);
                px = (width - pw) / 2;
                py = height - ph - 10;
                textX = px + left;
                textY = py + 26;
                // Classic buttons span the text column and sit flush with the bottom padding of
                // the panel.
                bx = textX;
                bw = px + pw - PAD - bx;
                by = py + ph - PAD - optionsH;
            }
        }

        // Re-clamped because a rebuild after a resize can shrink maxVisible below the old scroll
        // window.
        scroll = Mth.clamp(scroll, 0, Math.max(0, options.size() - maxVisible));
        String name = minecraft.getUser().getName();
        if (options.isEmpty()) {
            addRenderableWidget(new OptionButton(bx, by, bw, OPT_H,
                    Component.translatable(NexNPC.key("dialog.close")), () -> choose(-1)));
        }
        // With no options, size - scroll is 0, so only the close button exists.
        int shown = Math.min(options.size() - scroll, maxVisible);
        for (int i = 0; i < shown; i++) {
            int k = i + scroll;
            // Captured per button, so the lambda sends the server index and not the row number.
            int index = indexes.get(k);
            // The row step is 24 in novel and 22 otherwise, matching the row math used for
            // maxVisible and optionsH.
            addRenderableWidget(new OptionButton(bx, by + i * (OPT_H + (style == Conversation.Style.NOVEL ? 4 : 2)),
                    bw, OPT_H, NpcSettings.colored(options.get(k).replace("{player}", name)),
                    () -> choose(index)));
        }
        if (style == Conversation.Style.NOVEL) {
            boolean ready = visibleChars >= totalChars;
            // Novel buttons stay hidden until the line is fully typed; tick and mouseClicked
            // rebuild to reveal them.
            for (GuiEventListener child : children()) if (child instanceof OptionButton b) b.visible = ready;
        }
        revealed = -1; // force relayout on the first render
    }

    private int fit(int rows) {
        // Rows of 22 that fit in 85% of the height minus 60 and the text; for example, height 240
        // with 2 rows gives (204-60-20)/22 = 5.
        return Math.max(1, (int) (height * 0.85 - 60 - rows * 10) / 22);
    }

    private void choose(int index) {
        // Any press during typing only completes the text; a second press chooses.
        if (visibleChars < totalChars) { visibleChars = totalChars; return; } // finish typing first
        if (preview != null) {
            Conversation.Node node = preview.node(previewNode);
            Conversation.Option o = node != null && index >= 0 && index < node.options.size()
                    ? node.options.get(index) : null;
            // An option with a target opens the preview of that node; otherwise, or if that
            // preview is null, the screen returns to back.
            Screen next = o != null && o.target >= 0 ? preview(preview, o.target, back) : back;
            minecraft.setScreen(next == null ? back : next);
            return;
        }
        // Only -1 closes here; any other choice leaves the screen open after the packet is sent.
        closing = index < 0;
        PacketDistributor.sendToServer(new Network.DialogChoose(index));
        if (closing) minecraft.setScreen(null);
    }

    @Override
    public void tick() {
        if (visibleChars < totalChars) {
            // Two visible characters per tick; at 20 ticks a second, a 100-character line takes 50
            // ticks.
            visibleChars = Math.min(totalChars, visibleChars + 2);
            // Rebuilding re-runs init, which now finds the text complete and shows the novel
            // buttons.
            if (visibleChars >= totalChars && style == Conversation.Style.NOVEL) rebuildWidgets();
        }
        if (focus != (visibleChars >= totalChars ? 1f : 0f))
            focus = Mth.approach(focus, visibleChars >= totalChars ? 1f : 0f, 0.2f);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (options.size() > maxVisible) {
            // Wheel down (sy < 0) moves the window one option forward; the rebuild recreates the
            // buttons for the new window.
            scroll = Mth.clamp(scroll + (sy < 0 ? 1 : -1), 0, options.size() - maxVisible);
            rebuildWidgets();
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        boolean handled = super.mouseClicked(mx, my, button);
        // A click on the backdrop finishes the line that is still typing out; NOVEL rebuilds, as
        // tick() does, so the buttons it hid while typing show.
        if (!handled && visibleChars < totalChars) {
            visibleChars = totalChars;
            if (style == Conversation.Style.NOVEL) rebuildWidgets();
            return true;
        }
        return handled;
    }

    @Override
    public void onClose() {
        if (preview != null) { minecraft.setScreen(this.back); return; } // ESC backs out of the tree
        // Tells the server the dialogue ended unless choose already sent -1.
        if (!closing) PacketDistributor.sendToServer(new Network.DialogChoose(-1));
        super.onClose();
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Re-splitting only when the reveal count changes avoids wrapping the text every frame.
        if (visibleChars != revealed) {
            revealed = visibleChars;
            lines = font.split(Component.literal(cut(text, visibleChars)), textW);
        }
        // A non-negative speakerColor is a fixed RGB; otherwise formatting codes in the speaker
        // name are applied.
        Component name = speakerColor >= 0
                ? Component.literal(speaker).withColor(speakerColor) : NpcSettings.colored(speaker);
        switch (style) {
            case NOVEL -> novel(g, name, mouseX, mouseY);
            case CINEMATIC -> cinematic(g, name);
            default -> classic(g, name, mouseX, mouseY);
        }
        if (style == Conversation.Style.NOVEL) {
            // Draw the widgets above the character sprites and the dialogue box.
            g.pose().pushPose();
            g.pose().translate(0, 0, 500);
            super.render(g, mouseX, mouseY, partialTick);
            g.pose().popPose();
        } else {
            super.render(g, mouseX, mouseY, partialTick);
        }
        if (options.size() > maxVisible) {
            // For example, scroll 3, maxVisible 4 and 10 options give "4-7 / 10".
            String more = (scroll + 1) + "-" + Math.min(options.size(), scroll + maxVisible) + " / " + options.size();
            g.drawString(font, more, px + pw - font.width(more) - PAD, py + PAD, pal.text, false);
        }
    }

    private void drawLines(GuiGraphics g, int color, boolean centered) {
        for (int i = 0; i < lines.size(); i++) {
            // The cinematic layout centers each wrapped line on its own.
            int x = centered ? (width - font.width(lines.get(i))) / 2 : textX;
            g.drawString(font, lines.get(i), x, textY + i * 10, color, false);
        }
    }

    private void nameTag(GuiGraphics g, Component name, int x, int y) {
        // The tag is the name width plus 6 pixels on each side, and 13 pixels tall.
        int nw = font.width(name) + 12;
        pal.nameTag(g, x, y, nw, 13);
        g.drawString(font, name, x + 6, y + 3, pal.nameText, false);
    }

    private void classic(GuiGraphics g, Component name, int mouseX, int mouseY) {
        // Darkens from 40 pixels above the panel down to the bottom, from clear to 0x90 black.
        g.fillGradient(0, py - 40, width, height, 0x00000000, 0x90000000);
        pal.box(g, px, py, pw, ph);
        if (face()) {
            int fx = px + PAD;
            int fy = py + PAD;
            pal.frame(g, fx, fy, FACE);
            portrait(g, fx, fy, FACE, mouseX, mouseY);
        }
        nameTag(g, name, textX, py + PAD);
        drawLines(g, pal.text, false);
    }

    private void portrait(GuiGraphics g, int x, int y, int size, int mouseX, int mouseY) {
        // Offset and scale so the head sits in the frame.
        float s = Math.max(0.1f, npc.getScale());
        float yOffset;
        int scale;
        // A disguised NPC is framed by its disguise's eye height, and the larger of its height or
        // 1.5 times its width fills half the frame; the floor of 0.4 keeps tiny mobs from growing
        // huge.
        if (!npc.model().isEmpty() && npc.clientDisguise != null) {
            LivingEntity d = npc.clientDisguise;
            yOffset = (d.getEyeHeight() - npc.getBbHeight() / 2f) / s;
            scale = (int) (size * 0.5f / Math.max(0.4f, Math.min(d.getBbHeight(), d.getBbWidth() * 1.5f)));
        } else {
            NpcSettings.Parts p = npc.settings().parts();
            // Legs 12 and body 12 model pixels plus half of an 8-pixel head, each scaled by its
            // part factor, in blocks; with all parts at 1 this is 28/16 = 1.75.
            float headCenter = (12f * p.body() + 12f * p.legs() + 4f * p.head()) / 16f;
            yOffset = headCenter - npc.getBbHeight() / (2f * s);
            // For example, a 64-pixel frame and head factor 1 give scale 70.
            scale = (int) (size * 1.1f / p.head());
        }
        // Look toward the cursor; yaw and pitch are clamped.
        float ax = Mth.clamp((float) Math.atan((x + size / 2f - mouseX) / 40f), -0.45f, 0.45f);
        float ay = Mth.clamp((float) Math.atan((y + size * 0.3f - mouseY) / 40f), -0.3f, 0.3f);
        // A floor of 4 keeps a huge head factor from shrinking the model to nothing.
        final int sc = Math.max(4, scale);
        final float yo = yOffset;
        NexNpcRenderer.gui(() -> InventoryScreen.renderEntityInInventoryFollowsAngle(
                g, x, y, x + size, y + size, sc, yo, ax, ay, npc));
    }

    private void novel(GuiGraphics g, Component name, int mouseX, int mouseY) {
        g.fillGradient(0, 0, width, height, pal.shadeTop, pal.shadeBottom);
        // The sprite area is 72% of the height and ends 6 pixels above the bottom edge.
        int top = height - 6 - (int) (height * 0.72f);
        int areaW = (int) (width * 0.24f);
        float bright = 1f, dim = pal.dim;
        if (minecraft.player != null) {
            // The player dims while the NPC types (focus 0), and the NPC dims once it is the
            // player's turn (focus 1).
            float c = Mth.lerp(focus, dim, bright);
            character(g, minecraft.player, 0, top, areaW, -1.1f, c);
        }
        if (npc != null) {
            float c = Mth.lerp(focus, bright, dim);
            character(g, npc, width - areaW, top, areaW, 1.1f, c);
        }

        // Dialogue box + name tag. The tag straddles the top edge.
        g.pose().pushPose();
        g.pose().translate(0, 0, 400); // above the character sprites
        pal.box(g, px, py, pw, ph);
        if (!pal.hasBox() && pal.accentLine) {
            g.fill(px, py, px + pw, py + 2, pal.accent); // top frame line without a sprite
        }
        nameTag(g, name, px + 16, py - 7);
        drawLines(g, pal.text, false);
        g.pose().popPose();
    }

    private void character(GuiGraphics g, LivingEntity e, int x, int top, int areaW, float look, float light) {
        float h = Math.max(0.5f, e.getBbHeight());
        int size = (int) (height * 0.72f);
        // Fits the entity's bounding height to the sprite area, scaled by its own scale, with a
        // floor of 20.
        int scale = Math.max(20, (int) (size / h * Math.max(0.1f, e.getScale())));
        RenderSystem.setShaderColor(light, light, light, 1f); // dim or brighten the sprite
        // The render rectangle extends an eighth of the size above and below, so the model is not
        // clipped.
        int m = size / 8;
        NexNpcRenderer.gui(() -> InventoryScreen.renderEntityInInventoryFollowsAngle(
                g, x, top - m, x + areaW, top + size + m, scale, 0.0f, look, -0.15f, e));
        // Resets the tint so later drawing is not darkened.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    private void cinematic(GuiGraphics g, Component name) {
        int bar = pal.cinematicBar;
        // A 28-pixel bar on top, and the panel itself as the bottom bar.
        g.fill(0, 0, width, 28, bar);
        g.fill(0, py, width, height, bar);
        g.drawCenteredString(font, name, width / 2, py + 7, pal.cinematicText);
        drawLines(g, pal.cinematicText, true);
    }

    private final class OptionButton extends AbstractButton {
        private final Runnable action;

        OptionButton(int x, int y, int w, int h, Component message, Runnable action) {
            super(x, y, w, h, message);
            this.action = action;
        }

        @Override
        public void onPress() {
            action.run();
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            boolean hot = isHoveredOrFocused();
            int x = getX(), y = getY(), x2 = x + width, y2 = y + height;
            int ty = y + (height - 8) / 2;

            if (style == Conversation.Style.CINEMATIC) {
                if (hot) g.fill(x, y, x2, y2, 0x30FFFFFF);
                g.drawCenteredString(font, getMessage(), x + width / 2, ty,
                        hot ? pal.cinematicText : (pal.cinematicText & 0xFFFFFF) | 0xB0000000);
                return;
            }
            int color = hot ? pal.optionTextHover : pal.optionText;
            // The theme draws a sprite if it has one and reports whether it did.
            boolean sprite = pal.option(g, x, y, width, height, hot);
            if (style == Conversation.Style.NOVEL) {
                if (!sprite) {
                    // Themed fallback when the theme has no option sprite.
                    g.fill(x - 1, y - 1, x2 + 1, y2 + 1, hot ? pal.accent : pal.border);
                    // The alpha is forced to opaque so the fallback box fully covers the sprites
                    // behind it.
                    g.fill(x, y, x2, y2, hot ? pal.optionHover | 0xFF000000 : pal.background | 0xFF000000);
                }
                g.drawString(font, getMessage(), x + (width - font.width(getMessage())) / 2, ty, color, false);
                return;
            }
            if (!sprite) {
                g.fill(x, y, x2, y2, hot ? pal.optionHover : pal.option);
                // A 2-pixel accent stripe on the left edge marks the hovered option.
                if (hot) g.fill(x, y, x + 2, y2, pal.accent);
            }
            // Themes with optionArrow prefix each option with a small arrow.
            g.drawString(font, pal.optionArrow ? Component.literal("▸ ").append(getMessage()) : getMessage(),
                    x + 7, ty, color, false);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }

    // Minecraft-format text ("&a", "§f") is rendered through the formatted-char machinery, so
    // the typewriter counts *visible* characters and cuts at the equivalent string index —
    // a color code must never eat reveal steps.
    private static int visibleLength(String s) {
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            // A '§' and the character after it count as zero; a lone trailing '§' counts as one.
            // For example, "§aHi" gives 2.
            if (s.charAt(i) == '§' && i + 1 < s.length()) i++;
            else n++;
        }
        return n;
    }

    /**
     * Copies color codes without counting them, so cut("§aHi", 1) is "§aH" and the color applies
     * from the first visible character.
     */
    public static String cut(String s, int visible) {
        StringBuilder b = new StringBuilder();
        int n = 0;
        for (int i = 0; i < s.length() && n < visible; i++) {
            char c = s.charAt(i);
            b.append(c);
            if (c == '§' && i + 1 < s.length()) b.append(s.charAt(++i));
            else n++;
        }
        return b.toString();
    }

    /**
     * The screen does not pause the game, so the world keeps running behind the dialogue.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
