// Stand-in for Blaze3D's RenderSystem: render state calls are accepted and do nothing.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private RenderSystem() {
    }

    public static void enableBlend() {
    }

    public static void setShaderColor(float r, float g, float b, float a) {
    }
}
