// Stand-in for Cobblemon's MoveTemplate: a move's name and display name.
package com.cobblemon.mod.common.api.moves;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Only a name and a display name are kept here; Cobblemon's template also holds type, power and
 * accuracy.
 */
public class MoveTemplate {
    private final String name;
    private final String displayName;

    public MoveTemplate(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    public String getName() {
        return name;
    }

    public MutableComponent getDisplayName() {
        return Component.translatableWithFallback("cobblemon.move." + name, displayName);
    }

    @Override
    public String toString() {
        return name;
    }
}
