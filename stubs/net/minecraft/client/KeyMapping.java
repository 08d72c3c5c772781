// Stand-in for Minecraft's KeyMapping: a named key binding that counts presses until they are consumed.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.network.chat.Component;

public class KeyMapping {
    private final String name;
    private final String category;
    private InputConstants.Key key;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.key = type.getOrCreate(keyCode);
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    // Stand-in: queues one press, as the keyboard handler does when the key goes down.
    public void click() {
        clickCount++;
    }

    public String getName() {
        return name;
    }

    public boolean matches(int keysym, int scancode) {
        if (keysym == InputConstants.UNKNOWN.getValue()) {
            return key.getType() == InputConstants.Type.SCANCODE && key.getValue() == scancode;
        }
        return key.getType() == InputConstants.Type.KEYSYM && key.getValue() == keysym;
    }

    public Component getTranslatedKeyMessage() {
        int v = key.getValue();
        // Keysym codes 33 to 96 show as that ASCII character, with none of the keyboard layout
        // lookup Minecraft does through GLFW.
        if (key.getType() == InputConstants.Type.KEYSYM && v > 32 && v < 97) {
            return Component.literal(String.valueOf((char) v));
        }
        return Component.translatableWithFallback(key.getName(), key.getValue() == -1 ? "Not Bound" : key.getName());
    }
}
