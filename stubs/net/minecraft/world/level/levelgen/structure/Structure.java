// Stand-in for Minecraft's Structure: the stand-in flat world generates none.
package net.minecraft.world.level.levelgen.structure;

public abstract class Structure {
}
