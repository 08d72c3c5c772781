package ralvavik.nexnpc.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

import ralvavik.nexnpc.NexNPC;

/**
 * Paleta de colores y utilidades de dibujo comunes de las pantallas del mod.
 */
public final class Ui {
    /**
     * Colors are ARGB with full alpha, so fills draw opaque.
     */
    public static final int BG = 0xFF1E1F22;
    public static final int SIDE = 0xFF2B2D30;
    public static final int BORDER = 0xFF393B40;
    public static final int HOVER = 0xFF35373B;
    public static final int SELECTED = 0xFF43454A;
    public static final int TEXT = 0xFFDFE1E5;
    public static final int TEXT_DIM = 0xFF9DA0A8;
    public static final int GRID = 0xFF26282B;

    private Ui() {}

    /** Fondo y banda superior de una pantalla. */
    public static void screen(GuiGraphics g, int width, int height) {
        g.fill(0, 0, width, height, BG);
        // The 24px top band matches the y where page tabs start, and a 1px border is drawn under
        // it.
        g.fill(0, 0, width, 24, SIDE);
        g.fill(0, 24, width, 25, BORDER);
    }

    public static ResourceLocation icon(String name) {
        // Resolves a name to a texture under textures/gui/icons with a .png suffix.
        return NexNPC.id("textures/gui/icons/" + name + ".png");
    }
}
