// Stand-in for Minecraft's Structure: a registered structure kind; the flat world generates none, but
// /place structure places a start of one.
package net.minecraft.world.level.levelgen.structure;

public abstract class Structure {
}
