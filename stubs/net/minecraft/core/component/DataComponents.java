// Stand-in for Minecraft's DataComponents: the item components the mod uses.
package net.minecraft.core.component;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.component.CustomData;

public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA =
            DataComponentType.<CustomData>builder().persistent(CustomData.CODEC).build();
    /**
     * codec() gives null here, unlike Minecraft's persistent one.
     */
    public static final DataComponentType<Component> CUSTOM_NAME =
            DataComponentType.<Component>builder().build();

    private DataComponents() {}
}
