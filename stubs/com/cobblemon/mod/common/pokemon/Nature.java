// Stand-in for Cobblemon's Nature: id and display name (no stat changes).
package com.cobblemon.mod.common.pokemon;

import net.minecraft.resources.ResourceLocation;

public class Nature {
    private final ResourceLocation name;
    private final String displayName;

    public Nature(ResourceLocation name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    public ResourceLocation getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }
}
