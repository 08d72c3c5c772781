// Stand-in for Minecraft's OverlayTexture: packs the hurt-flash overlay coordinates like vanilla.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {

    public static int u(float u) {
        return (int) (u * 15.0F);
    }

    public static int v(boolean hurt) {
        return hurt ? 3 : 10;
    }

    public static int pack(int u, int v) {
        return u | v << 16;
    }
}
