package ralvavik.nexnpc.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.common.ModConfigSpec;

import ralvavik.nexnpc.NexNPC;

/**
 * A small icon button that flips a boolean HUD setting and saves it.
 */
public class HudToggle extends AbstractButton {
    private final String icon;
    private final ModConfigSpec.BooleanValue value;
    private final String key;

    public HudToggle(int x, int y, String icon, ModConfigSpec.BooleanValue value, String key) {
        super(x, y, 16, 16, Component.translatable(NexNPC.key(key)));
        this.icon = icon;
        this.value = value;
        this.key = key;
        tooltip();
    }

    /** The toggle's name plus its ON/OFF state; used for the tooltip and the key popup. */
    private static Component state(ModConfigSpec.BooleanValue value, String key) {
        // Name and current ON/OFF state, read at call time.
        return Component.translatable(NexNPC.key(key)).append(": ")
                .append(value.get() ? CommonComponents.OPTION_ON : CommonComponents.OPTION_OFF);
    }

    private void tooltip() {
        // The tooltip is a snapshot, so it must be rebuilt after every change.
        setTooltip(Tooltip.create(state(value, key)));
    }

    /** Flip a toggle, save it and show the new state above the hotbar. */
    public static void flip(ModConfigSpec.BooleanValue value, String key) {
        // Used outside this widget. The setting flips and saves even with no player. The message
        // only appears in a world, on the action bar.
        value.set(!value.get());
        HudConfig.SPEC.save();
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            mc.player.displayClientMessage(state(value, key), true);
        }
    }

    @Override
    public void onPress() {
        // No action-bar message here. The tooltip is refreshed because it holds the old state.
        value.set(!value.get());
        HudConfig.SPEC.save();
        tooltip();
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        boolean on = value.get();
        // On = gold, off = grey; hover brightens either.
        int c = on ? (isHoveredOrFocused() ? 0xFFFFFFFF : 0xFFFFD37F)
                : (isHoveredOrFocused() ? 0xFFDFE1E5 : 0xFF5A5D63);
        // Unpacks the RGB bytes of the ARGB colour into 0–1 floats and ignores alpha. For example,
        // 0xFFFFD37F gives 1.0, 0.827, 0.498.
        g.setColor(((c >> 16) & 255) / 255f, ((c >> 8) & 255) / 255f, (c & 255) / 255f, 1f);
        // The whole 64x64 icon texture is drawn scaled down into 16x16.
        g.blit(Ui.icon(icon), getX(), getY(), 16, 16, 0, 0, 64, 64, 64, 64);
        // Resets the tint so later drawing is not coloured.
        g.setColor(1f, 1f, 1f, 1f);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
