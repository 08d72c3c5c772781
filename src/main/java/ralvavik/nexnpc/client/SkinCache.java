/*
 * Turns an NPC's skin setting into a texture to draw with. Resource skins are parsed on the spot.
 * Player and URL skins go through one shared map. The first call for a key stores DEFAULT and
 * starts an asynchronous load, which puts the real texture in the map when it finishes. Later
 * calls then get that texture without waiting.
 */
package ralvavik.nexnpc.client;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.SkullBlockEntity;

import ralvavik.nexnpc.NexNPC;
import ralvavik.nexnpc.entity.NpcSettings;

/**
 * Skin textures of NPCs by their settings. A player or URL skin loads once, in the background;
 * DEFAULT stands in while it is missing, loading or broken.
 */
public final class SkinCache {
    public static final ResourceLocation DEFAULT = DefaultPlayerSkin.getDefaultTexture();
    /** Loaded skins by mode and name or address; DEFAULT while loading or after a failure. */
    private static final Map<String, ResourceLocation> LOADED = new ConcurrentHashMap<>();

    private SkinCache() {}

    /**
     * A blank or whitespace-only name gives DEFAULT, and so does a resource name that does not
     * parse. Player keys are lowercased, so "Steve" and "steve" share one load, while URL keys
     * keep their case.
     */
    public static ResourceLocation get(NpcSettings s) {
        String skin = s.skin().trim();
        if (skin.isEmpty()) return DEFAULT;
        return switch (s.skinMode()) {
            case RESOURCE -> {
                ResourceLocation id = ResourceLocation.tryParse(skin);
                yield id == null ? DEFAULT : id;
            }
            case PLAYER -> load("player:" + skin.toLowerCase(Locale.ROOT), () -> player(skin));
            case URL -> load("url:" + skin, () -> download(skin));
        };
    }

    private static ResourceLocation load(String key, Supplier<CompletableFuture<ResourceLocation>> loader) {
        // putIfAbsent lets only the first caller for a key start the loader. Every later or
        // concurrent call gets the stored value instead. That value stays DEFAULT until the load
        // succeeds, and a failed load is never retried.
        ResourceLocation known = LOADED.putIfAbsent(key, DEFAULT);
        if (known != null) return known;
        loader.get().whenComplete((id, error) -> {
            // A null result leaves DEFAULT in the map. It comes from a failed download or from a
            // player name with no profile. The error itself is dropped.
            if (id != null) LOADED.put(key, id);
        });
        return DEFAULT;
    }

    private static CompletableFuture<ResourceLocation> player(String name) {
        return SkullBlockEntity.fetchGameProfile(name).thenCompose(profile -> profile.isEmpty()
                ? CompletableFuture.completedFuture(null)
                : Minecraft.getInstance().getSkinManager().getOrLoad(profile.get()).thenApply(skin -> skin.texture()));
    }

    private static CompletableFuture<ResourceLocation> download(String url) {
        // The texture id comes from a name-based UUID of the URL's UTF-8 bytes, so one URL always
        // maps to the same id.
        ResourceLocation id = NexNPC.id("skins/" + UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)));
        // The download and decode run on the common pool. Registering the texture runs on the
        // Minecraft executor, which is the client's main thread.
        return CompletableFuture.supplyAsync(() -> {
            try (InputStream in = URI.create(url).toURL().openStream()) {
                return NativeImage.read(in);
            } catch (Exception e) {
                NexNPC.LOGGER.warn("Could not load the skin at {}: {}", url, e.toString());
                return null;
            }
        }).thenApplyAsync(image -> {
            if (image == null) return null;
            Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(image));
            return id;
        }, Minecraft.getInstance());
    }
}
