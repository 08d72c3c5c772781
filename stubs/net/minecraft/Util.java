// Working replacement for Minecraft's Util: the clock and shared constants the mod uses.
package net.minecraft;

import java.util.UUID;

public class Util {
    public static final UUID NIL_UUID = new UUID(0L, 0L);

    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }
}
