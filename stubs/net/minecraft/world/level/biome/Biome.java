// Stand-in for Minecraft's Biome: the stand-in world is a single plains biome.
package net.minecraft.world.level.biome;

public final class Biome {
    public Biome() {
    }
}
