// Stand-in for Minecraft's ModelLayers: the player model layers the mod bakes.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public final class ModelLayers {
    public static final ModelLayerLocation PLAYER = layer("player", "main");
    public static final ModelLayerLocation PLAYER_INNER_ARMOR = layer("player", "inner_armor");
    public static final ModelLayerLocation PLAYER_OUTER_ARMOR = layer("player", "outer_armor");
    public static final ModelLayerLocation PLAYER_SLIM = layer("player_slim", "main");

    private ModelLayers() {
    }

    /**
     * Unlike Minecraft's ModelLayers, this adds the new location to no set of all registered
     * layers.
     */
    private static ModelLayerLocation layer(String path, String layer) {
        return new ModelLayerLocation(ResourceLocation.withDefaultNamespace(path), layer);
    }
}
