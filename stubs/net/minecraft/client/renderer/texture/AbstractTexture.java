// Stand-in for Minecraft's AbstractTexture: a loaded texture, with no GPU side.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture {
}
