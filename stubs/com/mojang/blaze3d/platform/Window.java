// Stand-in for Blaze3D's Window: a fixed 1280x720 window at GUI scale 3 (a 427x240 GUI).
package com.mojang.blaze3d.platform;

public final class Window {
    private final int width = 1280;
    private final int height = 720;
    private final double guiScale = 3.0;

    public int getGuiScaledWidth() {
        return (int) Math.ceil(width / guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(height / guiScale);
    }
}
