package ralvavik.nexnpc.client;

import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import ralvavik.nexnpc.NexNPC;

/** A button that shows its current color: a struck-through white swatch for "no color",
 *  or the exact RGB. Click opens {@link ColorPickerScreen}. */
public class ColorButton extends AbstractButton {
    private final IntSupplier get;
    private final IntConsumer set;
    private final Screen back;

    /** @param get current color packed as 0xRRGGBB, or -1 for "no color"
     *  @param set applied when the picker confirms
     *  @param back returned to when the picker closes */
    public ColorButton(int x, int y, IntSupplier get, IntConsumer set, Screen back) {
        super(x, y, 20, 20, Component.translatable(NexNPC.key("gui.color")));
        this.get = get;
        this.set = set;
        this.back = back;
        setTooltip(Tooltip.create(getMessage()));
    }

    @Override
    public void onPress() {
        // The picker's confirm sets the color and returns to back; its cancel also returns to back
        // without calling set.
        Minecraft.getInstance().setScreen(new ColorPickerScreen(back, get.getAsInt(), c -> {
            set.accept(c);
            Minecraft.getInstance().setScreen(back);
        }));
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = getX(), y = getY();
        g.fill(x, y, x + width, y + height, isHoveredOrFocused() ? 0xFFDFE1E5 : 0xFF393B40);
        int c = get.getAsInt();
        // A negative value means "no color": a white swatch crossed by a 14-step red diagonal.
        if (c < 0) {
            g.fill(x + 2, y + 2, x + width - 2, y + height - 2, 0xFFFFFFFF);
            for (int i = 0; i < 14; i++) g.fill(x + 3 + i, y + 16 - i, x + 5 + i, y + 18 - i, 0xFFE5534B);
        } else {
            // Forces full alpha, since the supplied value is only 0xRRGGBB.
            g.fill(x + 2, y + 2, x + width - 2, y + height - 2, 0xFF000000 | c);
        }
    }

    @Override protected void updateWidgetNarration(NarrationElementOutput out) { defaultButtonNarrationText(out); }
}
