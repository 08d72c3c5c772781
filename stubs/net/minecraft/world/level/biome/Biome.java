// Stand-in for Minecraft's Biome: a registered biome kind (its settings are not modelled).
package net.minecraft.world.level.biome;

public final class Biome {
    public Biome() {
    }
}
