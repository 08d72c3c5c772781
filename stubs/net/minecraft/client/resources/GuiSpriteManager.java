// Stand-in for Minecraft's GuiSpriteManager: the GUI sprite atlas over textures/gui/sprites.
package net.minecraft.client.resources;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class GuiSpriteManager {
    private final TextureAtlas atlas;

    /**
     * Takes resources where the game's class takes a texture manager and fills its atlas on
     * resource reload.
     */
    public GuiSpriteManager(ResourceManager resources) {
        this.atlas = new TextureAtlas(ResourceLocation.withDefaultNamespace("textures/atlas/gui.png"),
                "gui/sprites", resources);
    }

    public TextureAtlasSprite getSprite(ResourceLocation location) {
        return atlas.getSprite(location);
    }
}
