/*
 * An 18×18 widget that draws whatever stack the get supplier returns on each frame. When pressed,
 * it opens ItemChooserScreen on that stack, passing set as the pick callback and screen as the one
 * to return to. Because the button reads through the supplier instead of holding a stack, it shows
 * the owner's new value as soon as the chooser's Done calls set.
 */
package ralvavik.nexnpc.client;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** A button-shaped item slot: click opens {@link ItemChooserScreen}. */
public class ItemSlotButton extends AbstractButton {
    private final Screen screen;
    private final Supplier<ItemStack> get;
    private final Consumer<ItemStack> set;

    public ItemSlotButton(Screen screen, int x, int y, Supplier<ItemStack> get, Consumer<ItemStack> set) {
        super(x, y, 18, 18, Component.empty());
        this.screen = screen;
        this.get = get;
        this.set = set;
    }

    @Override
    public void onPress() {
        Minecraft.getInstance().setScreen(new ItemChooserScreen(screen, get.get(), set));
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = getX(), y = getY();
        // The outer border lightens on mouse hover or keyboard focus. The inner fill below changes
        // only on mouse hover.
        g.fill(x, y, x + 18, y + 18, isHoveredOrFocused() ? 0xFF9DA0A8 : 0xFF393B40);
        g.fill(x + 1, y + 1, x + 17, y + 17, isHovered() ? 0xFF35373B : 0xFF1E1F22);
        ItemStack s = get.get();
        if (s.isEmpty()) return;
        g.renderItem(s, x + 1, y + 1);
        g.renderItemDecorations(Minecraft.getInstance().font, s, x + 1, y + 1);
    }

    /**
     * renderWidget never draws the tooltip. The owning screen has to call this after rendering its
     * widgets so the tooltip lands above them.
     */
    public void tooltip(GuiGraphics g, int mouseX, int mouseY) {
        ItemStack s = get.get();
        if (isHovered() && !s.isEmpty()) g.renderTooltip(Minecraft.getInstance().font, s, mouseX, mouseY);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
