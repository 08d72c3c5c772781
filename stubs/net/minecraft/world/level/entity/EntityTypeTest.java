// Stand-in for Minecraft's EntityTypeTest: a typed filter for entity lookups (EntityType is one).
package net.minecraft.world.level.entity;

public interface EntityTypeTest<B, T extends B> {

    T tryCast(B entity);
}
