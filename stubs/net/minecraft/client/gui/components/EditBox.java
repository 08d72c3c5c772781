// Stand-in for Minecraft's EditBox: a one-line text field with cursor, max length, filter and responder like vanilla.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private static final int TEXT_COLOR = 0xE0E0E0;
    private boolean isEditable = true;
    private int cursorPos;
    private int highlightPos;
    private Component hint;
    private Consumer<String> responder;
    private Predicate<String> filter = Objects::nonNull;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setValue(String text) {
        if (filter.test(text)) {
            value = text.length() > maxLength ? text.substring(0, maxLength) : text;
            moveCursorToEnd(false);
            setHighlightPos(cursorPos);
            onValueChange(value);
        }
    }

    public String getValue() {
        return value;
    }

    public void insertText(String text) {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() + (end - start);
        if (room <= 0) {
            return;
        }
        String clean = filterText(text);
        if (clean.length() > room) {
            clean = clean.substring(0, room);
        }
        String next = new StringBuilder(value).replace(start, end, clean).toString();
        if (filter.test(next)) {
            value = next;
            setCursorPosition(start + clean.length());
            setHighlightPos(cursorPos);
            onValueChange(value);
        }
    }

    private static String filterText(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c != '\u00a7' && c >= ' ' && c != 127) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private void onValueChange(String text) {
        if (responder != null) {
            responder.accept(text);
        }
    }

    private void deleteChars(int count) {
        if (value.isEmpty()) {
            return;
        }
        if (highlightPos != cursorPos) {
            insertText("");
            return;
        }
        int other = Math.max(0, Math.min(value.length(), cursorPos + count));
        int start = Math.min(other, cursorPos);
        int end = Math.max(other, cursorPos);
        if (start == end) {
            return;
        }
        String next = new StringBuilder(value).delete(start, end).toString();
        if (filter.test(next)) {
            value = next;
            moveCursorTo(start, false);
            onValueChange(value);
        }
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            onValueChange(value);
        }
    }

    public void moveCursorTo(int pos, boolean select) {
        setCursorPosition(pos);
        if (!select) {
            setHighlightPos(cursorPos);
        }
    }

    public void setCursorPosition(int pos) {
        cursorPos = Math.max(0, Math.min(value.length(), pos));
    }

    public void moveCursorToStart(boolean select) {
        moveCursorTo(0, select);
    }

    public void moveCursorToEnd(boolean select) {
        moveCursorTo(value.length(), select);
    }

    public void setHighlightPos(int pos) {
        highlightPos = Math.max(0, Math.min(value.length(), pos));
    }

    public void setEditable(boolean editable) {
        isEditable = editable;
    }

    public boolean canConsumeInput() {
        return visible && isFocused() && isEditable;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) {
            return false;
        }
        boolean select = (modifiers & 1) != 0;
        switch (keyCode) {
            case InputConstants.KEY_BACKSPACE -> {
                if (isEditable) {
                    deleteChars(-1);
                }
                return true;
            }
            case InputConstants.KEY_DELETE -> {
                if (isEditable) {
                    deleteChars(1);
                }
                return true;
            }
            case InputConstants.KEY_LEFT -> {
                moveCursorTo(cursorPos - 1, select);
                return true;
            }
            case InputConstants.KEY_RIGHT -> {
                moveCursorTo(cursorPos + 1, select);
                return true;
            }
            case InputConstants.KEY_HOME -> {
                moveCursorToStart(select);
                return true;
            }
            case InputConstants.KEY_END -> {
                moveCursorToEnd(select);
                return true;
            }
            default -> {
                // Of the Ctrl shortcuts, only select-all is handled here, while vanilla EditBox
                // also copies, cuts and pastes through the clipboard and moves or deletes by whole
                // words.
                if (keyCode == 65 && (modifiers & 2) != 0) {
                    moveCursorToEnd(false);
                    setHighlightPos(0);
                    return true;
                }
                return false;
            }
        }
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput()) {
            return false;
        }
        if (codePoint != '\u00a7' && codePoint >= ' ' && codePoint != 127) {
            if (isEditable) {
                insertText(Character.toString(codePoint));
            }
            return true;
        }
        return false;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        // A click maps to a character by a fixed width for each character here, while vanilla
        // EditBox measures the shown text with the font, allows for the scroll offset and extends
        // the selection when Shift is held.
        int pos = (int) ((mouseX - getX() - 4) / Font.CHAR_WIDTH);
        moveCursorTo(pos, false);
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Drawing here shows no cursor and no selection, always shows the text from its start cut
        // to the box width, and uses one colour even when the box is not editable, while vanilla
        // EditBox scrolls to keep the cursor in view and greys out text that cannot be edited.
        int tx = getX() + 4;
        int ty = getY() + (height - 8) / 2;
        graphics.fill(getX(), getY(), getX() + width, getY() + height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.fill(getX() + 1, getY() + 1, getX() + width - 1, getY() + height - 1, 0xFF000000);
        if (!value.isEmpty()) {
            graphics.drawString(font, font.plainSubstrByWidth(value, width - 8), tx, ty, TEXT_COLOR);
        } else if (hint != null && !isFocused()) {
            graphics.drawString(font, hint, tx, ty, TEXT_COLOR);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
