// Stand-in for Minecraft's TextureManager: the block and particle atlases, and plain textures by id.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();

    public TextureManager(ResourceManager resources) {
        textures.put(TextureAtlas.LOCATION_BLOCKS, new TextureAtlas(TextureAtlas.LOCATION_BLOCKS, "block", resources));
        textures.put(TextureAtlas.LOCATION_PARTICLES,
                new TextureAtlas(TextureAtlas.LOCATION_PARTICLES, "particle", resources));
    }

    public void register(ResourceLocation location, AbstractTexture texture) {
        textures.put(location, texture);
    }

    public AbstractTexture getTexture(ResourceLocation location) {
        // Any id gets a SimpleTexture with no file check; Minecraft substitutes the missing
        // texture when loading fails.
        return textures.computeIfAbsent(location, SimpleTexture::new);
    }
}
