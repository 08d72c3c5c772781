// Stand-in for Minecraft's Marker: an invisible entity that does nothing.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class Marker extends Entity {
    public Marker(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
    }
}
