/*
 * Lets the player pick an RGB color from the sixteen chat-format swatches, type a hex value, or
 * choose no color (-1), and hands the result to onPick. Swatches and the hex box both write the
 * shared color field. A swatch press also rewrites the hex text, so the two stay in step. Done
 * passes the current color, the no-color button passes -1, and Cancel returns to the previous
 * screen without calling onPick.
 */
package ralvavik.nexnpc.client;

import java.util.function.IntConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import ralvavik.nexnpc.NexNPC;

/** Color picker: a grid of Minecraft's 16 chat-color swatches, a hex RGB entry,
 *  a "no color" option, and a colored sample text. */
public class ColorPickerScreen extends Screen {
    /**
     * Chat-format code characters in order; swatch i uses the code at index i.
     */
    private static final String CODES = "0123456789abcdef";

    private final Screen back;
    private final IntConsumer onPick;
    /**
     * Working color as 0xRRGGBB, or -1 for none; Done passes it on as is.
     */
    private int color;
    private EditBox hex;

    /** @param color current color packed as 0xRRGGBB, or -1 for "no color" */
    public ColorPickerScreen(Screen back, int color, IntConsumer onPick) {
        super(Component.translatable(NexNPC.key("gui.color")));
        this.back = back;
        this.color = color;
        this.onPick = onPick;
    }

    @Override
    protected void init() {
        int x0 = width / 2 - 88, y0 = height / 2 - 50;

        for (int i = 0; i < 16; i++) {
            ChatFormatting f = ChatFormatting.getByCode(CODES.charAt(i));
            // Falls back to white for any code that has no color.
            int rgb = f != null && f.getColor() != null ? f.getColor() : 0xFFFFFF;
            // Swatch i sits at column i % 8 and row i / 8 on a 22-pixel pitch, e.g. swatch 10 at
            // column 2, row 1.
            addRenderableWidget(new Swatch(x0 + (i % 8) * 22, y0 + (i / 8) * 22, rgb));
        }

        hex = new EditBox(font, x0, y0 + 50, 80, 20, Component.literal("hex"));
        // Seven characters fit a "#" plus six hex digits.
        hex.setMaxLength(7);
        hex.setValue(color < 0 ? "" : String.format("#%06X", color));
        hex.setResponder(v -> {
            try {
                // Strips "#" and masks to 24 bits, so "ff8000" and "#FF8000" both give 0xFF8000;
                // an empty or non-hex entry throws and leaves color unchanged.
                color = Integer.parseInt(v.replace("#", ""), 16) & 0xFFFFFF;
            } catch (NumberFormatException ignored) {
                // Half-typed value; keep the last good color.
            }
        });
        addRenderableWidget(hex);

        addRenderableWidget(Button.builder(Component.translatable(NexNPC.key("gui.no_color")),
                b -> onPick.accept(-1)).bounds(x0 + 84, y0 + 50, 90, 20).build());

        addRenderableWidget(Button.builder(Component.translatable(NexNPC.key("gui.done")),
                b -> onPick.accept(color)).bounds(x0, y0 + 80, 86, 20).build());
        addRenderableWidget(Button.builder(Component.translatable(NexNPC.key("gui.cancel")),
                b -> onClose()).bounds(x0 + 88, y0 + 80, 86, 20).build());
    }

    @Override
    public void onClose() {
        // Cancel routes here too, so leaving this way never calls onPick.
        minecraft.setScreen(back);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderTransparentBackground(g);
        int x0 = width / 2 - 96, y0 = height / 2 - 76;
        g.fill(x0 - 1, y0 - 1, x0 + 193, y0 + 187, 0xFF393B40);
        g.fill(x0, y0, x0 + 192, y0 + 186, 0xFF1E1F22);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        g.drawCenteredString(font, title, width / 2, height / 2 - 68, 0xFFDFE1E5);
        // The sample is drawn white while no color is chosen.
        Component sample = Component.literal("Abc").withColor(color < 0 ? 0xFFFFFF : color);
        g.drawCenteredString(font, sample, width / 2, height / 2 + 108, 0xFFFFFFFF);
    }

    private final class Swatch extends AbstractButton {
        private final int rgb;

        Swatch(int x, int y, int rgb) {
            super(x, y, 20, 20, Component.empty());
            this.rgb = rgb;
        }

        @Override
        public void onPress() {
            ColorPickerScreen.this.color = rgb;
            // Setting the text also fires the hex responder, which parses the same value back into
            // color.
            ColorPickerScreen.this.hex.setValue(String.format("#%06X", rgb));
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            int x = getX(), y = getY();
            // The outline turns white when this swatch matches the working color and lighter when
            // hovered.
            g.fill(x, y, x + width, y + height,
                    ColorPickerScreen.this.color == rgb ? 0xFFFFFFFF : isHovered() ? 0xFF9DA0A8 : 0xFF393B40);
            g.fill(x + 2, y + 2, x + width - 2, y + height - 2, 0xFF000000 | rgb);
        }

        @Override protected void updateWidgetNarration(NarrationElementOutput out) {}
    }

    @Override public boolean isPauseScreen() { return false; }
}
