// Working replacement for Minecraft's Util: the clock the mod uses.
package net.minecraft;

public class Util {
    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }
}
