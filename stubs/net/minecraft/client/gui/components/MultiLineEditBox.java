// Stand-in for Minecraft's MultiLineEditBox: a focusable box around a MultilineTextField; draws its lines.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class MultiLineEditBox extends AbstractWidget {
    private final Font font;
    private final Component placeholder;
    private final MultilineTextField textField;

    public MultiLineEditBox(Font font, int x, int y, int width, int height, Component placeholder, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        this.placeholder = placeholder;
        this.textField = new MultilineTextField(font, width - 8);
    }

    public void setCharacterLimit(int limit) {
        textField.setCharacterLimit(limit);
    }

    public void setValueListener(Consumer<String> listener) {
        textField.setValueListener(listener);
    }

    public void setValue(String text) {
        textField.setValue(text);
    }

    public String getValue() {
        return textField.value();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return visible && isFocused() && textField.keyPressed(keyCode);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (visible && isFocused() && codePoint != '\u00a7' && codePoint >= ' ' && codePoint != 127) {
            textField.insertText(Character.toString(codePoint));
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling over the box is reported as handled but moves nothing here, while vanilla
        // MultiLineEditBox scrolls its text.
        return visible && isMouseOver(mouseX, mouseY);
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(getX(), getY(), getX() + width, getY() + height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.fill(getX() + 1, getY() + 1, getX() + width - 1, getY() + height - 1, 0xFF000000);
        String value = textField.value();
        if (value.isEmpty() && !isFocused()) {
            graphics.drawWordWrap(font, placeholder, getX() + 4, getY() + 4, width - 8, 0xFF808080);
            return;
        }
        // Lines that do not fit are dropped here and no cursor is drawn, while vanilla
        // MultiLineEditBox scrolls its text and draws the cursor and selection.
        int y = getY() + 4;
        for (FormattedCharSequence line : font.split(Component.literal(value), width - 8)) {
            if (y + font.lineHeight > getY() + height) {
                break;
            }
            graphics.drawString(font, line, getX() + 4, y, 0xFFE0E0E0);
            y += font.lineHeight;
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
