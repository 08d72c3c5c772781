// Stand-in for Minecraft's DefaultPlayerSkin: the default (Steve) skin texture.
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;

public final class DefaultPlayerSkin {
    private static final ResourceLocation DEFAULT = ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png");

    private DefaultPlayerSkin() {
    }

    public static ResourceLocation getDefaultTexture() {
        return DEFAULT;
    }
}
