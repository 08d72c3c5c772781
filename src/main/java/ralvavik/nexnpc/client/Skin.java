package ralvavik.nexnpc.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

import ralvavik.nexnpc.NexNPC;

/**
 * Optional UI skins. A skin can be a JSON palette at nexnpc_ui/&lt;name&gt;.json in the mod's
 * namespace, or GUI sprites at ui/&lt;name&gt;/&lt;part&gt;. Any part without a sprite gets
 * the plain drawn panel, so a skin can re-skin just one piece of the UI.
 */
public final class Skin {
    /**
     * Keyed by skin name; also holds skins with no JSON, and is emptied by reloader.
     */
    private static final Map<String, Skin> CACHE = new HashMap<>();

    private final String name;
    private final JsonObject json;
    private final Map<String, Optional<ResourceLocation>> sprites = new HashMap<>();
    private final Map<String, Integer> colors = new HashMap<>();

    private Skin(String name, JsonObject json) {
        this.name = name;
        this.json = json;
    }

    public static Skin get(String name) {
        return CACHE.computeIfAbsent(name, Skin::load);
    }

    /**
     * A missing or unparsable file, or a non-object top level, yields an empty palette, so every
     * lookup returns its default.
     */
    private static Skin load(String name) {
        JsonObject json = new JsonObject();
        Optional<Resource> res =
                Minecraft.getInstance().getResourceManager().getResource(NexNPC.id("nexnpc_ui/" + name + ".json"));
        if (res.isPresent()) {
            try (Reader r = res.get().openAsReader()) {
                json = JsonParser.parseReader(r).getAsJsonObject();
            } catch (Exception e) {
                NexNPC.LOGGER.warn("Bad UI skin {}: {}", name, e.getMessage());
            }
        }
        return new Skin(name, json);
    }

    /** Drop cached skins when resources reload. */
    public static ResourceManagerReloadListener reloader() {
        return rm -> CACHE.clear();
    }

    /**
     * Cached per key including the fallback, so the first default passed for a key is kept until
     * the next reload.
     */
    public int color(String key, int def) {
        return colors.computeIfAbsent(key, k -> {
            if (!json.has(k)) return def;
            try {
                String s = json.get(k).getAsString().trim().replace("#", "");
                // Parsed as long so eight-digit values above 7FFFFFFF fit; "#80FF0000" gives
                // 0x80FF0000, "FF0000" gives 0xFFFF0000.
                long v = Long.parseLong(s, 16);
                // Up to six hex digits give an opaque color; longer values carry their own alpha.
                return s.length() <= 6 ? (int) (0xFF000000L | v) : (int) v;
            } catch (Exception e) {
                return def;
            }
        });
    }

    /**
     * Not cached; a value that isn't a number returns def.
     */
    public float number(String key, float def) {
        try {
            return json.has(key) ? json.get(key).getAsFloat() : def;
        } catch (Exception e) {
            return def;
        }
    }

    /** The sprite id for a part, or {@code null} when this skin has none for it. */
    public ResourceLocation sprite(String part) {
        // Optional.empty records a miss, since computeIfAbsent stores nothing for null and would
        // retry every frame.
        return sprites.computeIfAbsent(part, p -> {
                    ResourceLocation rl = NexNPC.id("ui/" + name + "/" + p);
                    try {
                        TextureAtlasSprite s =
                                Minecraft.getInstance().getGuiSprites().getSprite(rl);
                        // An unknown id resolves to the missing-texture sprite, detected by its
                        // name.
                        return s.contents().name().equals(MissingTextureAtlasSprite.getLocation()) ? Optional.empty() : Optional.of(rl);
                    } catch (IllegalStateException e) {
                        return Optional.<ResourceLocation>empty();
                    }
                })
                .orElse(null);
    }

    public boolean blit(GuiGraphics g, String part, int x, int y, int w, int h) {
        ResourceLocation rl = sprite(part);
        if (rl == null) return false;
        // Blend on so translucent sprite pixels show what lies beneath.
        RenderSystem.enableBlend();
        g.blitSprite(rl, x, y, w, h);
        return true;
    }

    /** The drawn fallback panel; skins recolor it per part through "<part>_background" and "<part>_border". */
    public void panel(GuiGraphics g, String part, int x, int y, int w, int h, int bg, int border) {
        if (blit(g, part, x, y, w, h)) return;
        int b = color(part + "_border", border);
        // A border with zero alpha means no border: the background fills the full rectangle.
        if (b >>> 24 != 0) {
            g.fill(x, y, x + w, y + 1, b);
            g.fill(x, y + h - 1, x + w, y + h, b);
            g.fill(x, y + 1, x + 1, y + h - 1, b);
            g.fill(x + w - 1, y + 1, x + w, y + h - 1, b);
            g.fill(x + 1, y + 1, x + w - 1, y + h - 1, color(part + "_background", bg));
        } else {
            g.fill(x, y, x + w, y + h, color(part + "_background", bg));
        }
    }
}
