// Stand-in for Minecraft's OptionInstance: only its TooltipSupplier type, used by CycleButton.
package net.minecraft.client;

import net.minecraft.client.gui.components.Tooltip;

public final class OptionInstance<T> {
    private OptionInstance() {
    }

    @FunctionalInterface
    public interface TooltipSupplier<T> {
        Tooltip apply(T value);
    }
}
