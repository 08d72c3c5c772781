// Stand-in for Minecraft's TooltipFlag: the tooltip mode handed to appendHoverText (not read here).
package net.minecraft.world.item;

public interface TooltipFlag {
}
