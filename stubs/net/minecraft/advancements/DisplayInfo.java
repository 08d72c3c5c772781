// Stand-in for Minecraft's DisplayInfo: an advancement's title and icon.
package net.minecraft.advancements;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class DisplayInfo {
    private final ItemStack icon;
    private final Component title;

    /**
     * Takes only an icon and a title, while Minecraft's DisplayInfo constructor also takes a
     * description, a frame type and display flags.
     */
    public DisplayInfo(ItemStack icon, Component title) {
        this.icon = icon;
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    public ItemStack getIcon() {
        return icon;
    }
}
