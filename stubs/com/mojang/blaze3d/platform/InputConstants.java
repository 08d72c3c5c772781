// Stand-in for Blaze3D's InputConstants: key constants, key types and a remembered key state instead of GLFW.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

public final class InputConstants {
    public static final int KEY_RETURN = 257;
    public static final int KEY_NUMPADENTER = 335;
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_SPACE = 32;
    public static final int KEY_BACKSPACE = 259;
    public static final int KEY_DELETE = 261;
    public static final int KEY_RIGHT = 262;
    public static final int KEY_LEFT = 263;
    public static final int KEY_HOME = 268;
    public static final int KEY_END = 269;
    public static final int KEY_LSHIFT = 340;
    public static final int KEY_LCONTROL = 341;
    public static final int KEY_RSHIFT = 344;
    public static final int KEY_RCONTROL = 345;
    public static final Key UNKNOWN = new Key(Type.KEYSYM, -1);

    private static final Set<Integer> DOWN = new HashSet<>();

    private InputConstants() {
    }

    /**
     * Ignores the window and reads the set filled by setKeyDown, unlike Minecraft, which asks GLFW
     * whether the key is pressed.
     */
    public static boolean isKeyDown(long window, int key) {
        return DOWN.contains(key);
    }

    // Stand-in: lets a run hold a key (e.g. shift) down.
    public static void setKeyDown(int key, boolean down) {
        if (down) {
            DOWN.add(key);
        } else {
            DOWN.remove(key);
        }
    }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        public Key getOrCreate(int value) {
            return value == -1 ? UNKNOWN : new Key(this, value);
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;

        Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        /**
         * Builds names such as key.keysym.257, unlike Minecraft, which gives keyboard keys
         * readable names such as key.keyboard.enter.
         */
        public String getName() {
            return value == -1 ? "key.keyboard.unknown" : "key." + type.name().toLowerCase() + "." + value;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key k && k.type == type && k.value == value;
        }

        @Override
        public int hashCode() {
            return type.hashCode() * 31 + value;
        }
    }
}
