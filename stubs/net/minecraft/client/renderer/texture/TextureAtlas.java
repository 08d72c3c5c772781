// Stand-in for Minecraft's TextureAtlas: a sprite exists when <ns>:textures/<folder>/<path>.png is on the classpath.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class TextureAtlas extends AbstractTexture {
    public static final ResourceLocation LOCATION_BLOCKS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
    public static final ResourceLocation LOCATION_PARTICLES = ResourceLocation.withDefaultNamespace("textures/atlas/particles.png");
    private final ResourceLocation location;
    private final String folder;
    private final ResourceManager resources;
    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new HashMap<>();

    // Stand-in constructor: the atlas id, the texture folder its sprites come from, and the resources to look in.
    public TextureAtlas(ResourceLocation location, String folder, ResourceManager resources) {
        this.location = location;
        this.folder = folder;
        this.resources = resources;
    }

    public TextureAtlasSprite getSprite(ResourceLocation name) {
        return sprites.computeIfAbsent(name, n -> {
            ResourceLocation file = ResourceLocation.fromNamespaceAndPath(n.getNamespace(),
                    "textures/" + folder + "/" + n.getPath() + ".png");
            ResourceLocation shown = resources.getResource(file).isPresent() ? n : MissingTextureAtlasSprite.getLocation();
            return new TextureAtlasSprite(new SpriteContents(shown));
        });
    }
}
