package ralvavik.nexnpc.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * A small button that draws a centred 16x16 icon instead of text, tinted grey, in the
 * hover colour when hovered, or dark when inactive. The tooltip tells what it does.
 */
public class IconButton extends AbstractButton {
    private final String icon;
    private final int hoverColor;
    private final Runnable action;

    public IconButton(int x, int y, int w, int h, String icon, int hoverColor,
                      Runnable action, Component tooltip) {
        // The tooltip text is also the button's message, which the default narration reads.
        super(x, y, w, h, tooltip);
        this.icon = icon;
        this.hoverColor = hoverColor;
        this.action = action;
        setTooltip(Tooltip.create(tooltip));
    }

    @Override
    public void onPress() {
        action.run();
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The inactive colour wins over hover.
        int c = !active ? 0xFF4A4C50 : (isHoveredOrFocused() ? hoverColor : 0xFF9DA0A8);
        g.setColor(((c >> 16) & 255) / 255f, ((c >> 8) & 255) / 255f, (c & 255) / 255f, 1f);
        // Centres the 16x16 icon. In a 20-wide button it sits 2 px in.
        g.blit(Ui.icon(icon), getX() + (width - 16) / 2, getY() + (height - 16) / 2,
                16, 16, 0, 0, 64, 64, 64, 64);
        // Resets the tint so later drawing is not coloured.
        g.setColor(1f, 1f, 1f, 1f);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
