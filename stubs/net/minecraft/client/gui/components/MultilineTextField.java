// Stand-in for Minecraft's MultilineTextField: multi-line text with a cursor, a character limit and a value listener.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.Font;

public class MultilineTextField {
    public static final int NO_CHARACTER_LIMIT = Integer.MAX_VALUE;
    private final Font font;
    private final int width;
    private String value = "";
    private int cursor;
    private int characterLimit = NO_CHARACTER_LIMIT;
    private Consumer<String> valueListener = s -> {
    };

    public MultilineTextField(Font font, int width) {
        this.font = font;
        this.width = width;
    }

    public void setCharacterLimit(int limit) {
        if (limit < 0) {
            throw new IllegalArgumentException("Character limit cannot be negative");
        }
        characterLimit = limit;
    }

    public void setValueListener(Consumer<String> listener) {
        valueListener = listener;
    }

    public void setValue(String text) {
        value = truncate(text);
        cursor = value.length();
        valueListener.accept(value);
    }

    public String value() {
        return value;
    }

    public void insertText(String text) {
        String clean = text.replace("\r", "").replace("\u00a7", "");
        int room = characterLimit - value.length();
        if (clean.length() > room) {
            clean = clean.substring(0, Math.max(0, room));
        }
        value = new StringBuilder(value).insert(cursor, clean).toString();
        cursor += clean.length();
        valueListener.accept(value);
    }

    public void deleteText(int count) {
        int other = Math.max(0, Math.min(value.length(), cursor + count));
        int start = Math.min(other, cursor);
        int end = Math.max(other, cursor);
        if (start != end) {
            value = new StringBuilder(value).delete(start, end).toString();
            cursor = start;
            valueListener.accept(value);
        }
    }

    public void seekCursor(int pos) {
        cursor = Math.max(0, Math.min(value.length(), pos));
    }

    /**
     * Home and End here go to newline positions only, and Up, Down, the selection and the
     * clipboard keys are not handled, while vanilla MultilineTextField works on the wrapped
     * display lines and supports all of these.
     */
    public boolean keyPressed(int keyCode) {
        switch (keyCode) {
            case InputConstants.KEY_RETURN, InputConstants.KEY_NUMPADENTER -> insertText("\n");
            case InputConstants.KEY_BACKSPACE -> deleteText(-1);
            case InputConstants.KEY_DELETE -> deleteText(1);
            case InputConstants.KEY_LEFT -> seekCursor(cursor - 1);
            case InputConstants.KEY_RIGHT -> seekCursor(cursor + 1);
            case InputConstants.KEY_HOME -> seekCursor(value.lastIndexOf('\n', Math.max(0, cursor - 1)) + 1);
            case InputConstants.KEY_END -> {
                int nl = value.indexOf('\n', cursor);
                seekCursor(nl < 0 ? value.length() : nl);
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    private String truncate(String text) {
        return text.length() > characterLimit ? text.substring(0, characterLimit) : text;
    }
}
