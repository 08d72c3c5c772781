// Stand-in for Minecraft's SkinManager: no skin server here, so every profile gets the default skin.
package net.minecraft.client.resources;

import java.util.concurrent.CompletableFuture;

import com.mojang.authlib.GameProfile;

public class SkinManager {
    public CompletableFuture<PlayerSkin> getOrLoad(GameProfile profile) {
        return CompletableFuture.completedFuture(new PlayerSkin(DefaultPlayerSkin.getDefaultTexture(), PlayerSkin.Model.WIDE));
    }
}
