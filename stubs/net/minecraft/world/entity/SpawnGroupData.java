// Stand-in for Minecraft's SpawnGroupData (marker interface).
package net.minecraft.world.entity;

public interface SpawnGroupData {
}
