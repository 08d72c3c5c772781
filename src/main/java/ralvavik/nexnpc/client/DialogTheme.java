/*
 * Loads dialog-box themes from resource-pack JSON and draws dialog panels, name tags, portrait
 * frames and options with them. all() scans every namespace's theme folder once, builds one
 * DialogTheme per JSON file with its colors parsed in the constructor, and caches the map until
 * the listener from reloader() clears it. Sprite locations are looked up lazily on the first draw
 * call through resolve(). Each drawing method uses the theme's sprite when one exists, and
 * otherwise fills plain rectangles in the theme's colors. get() never returns null.
 */
package ralvavik.nexnpc.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

import ralvavik.nexnpc.NexNPC;

// Resource-pack themed dialog boxes. A theme is a set of GUI sprites under
// dialog/<id>/ (box, option, option_hover, portrait_frame, name_tag)
// plus optional colors in <namespace>:nexnpc_themes/<id>.json.
// Any missing part falls back to the built-in look, so a theme only needs
// the pieces it wants to change.
public final class DialogTheme {
    public static final String FOLDER = "nexnpc_themes";

    /**
     * Built from an empty JSON object, so every color and flag takes its default. get() hands it
     * out only when neither the requested id nor a pack theme named dark exists.
     */
    private static final DialogTheme FALLBACK =
            new DialogTheme("dark", "nexnpc", null, new JsonObject());

    public final String id;
    public final String name;
    /**
     * Colors are packed ARGB ints with alpha in the top byte. Each is read through color(), and
     * the literal is used when the key is missing or unparsable.
     */
    public final int background;
    public final int border;
    public final int accent;
    public final int text;
    public final int nameBackground;
    public final int nameText;
    public final int option;
    public final int optionHover;
    public final int optionText;
    public final int optionTextHover;
    public final int cinematicBar;
    public final int cinematicText;
    public final int shadeTop;
    public final int shadeBottom;
    /**
     * Clamped to 0..1 in the constructor, so 1.5 becomes 1.0 and -0.2 becomes 0.0. It is 0.35 when
     * the key is absent.
     */
    public final float dim;
    // Draw the colored line at the top of the dialog box.
    public final boolean accentLine;
    // Draw the marker before the selected option.
    public final boolean optionArrow;

    private final String namespace;
    /**
     * Set by the first resolve(). The five sprite fields stay null until then, and also when their
     * sprite is absent.
     */
    private boolean resolved;
    private ResourceLocation box;
    private ResourceLocation optionSprite;
    private ResourceLocation optionHoverSprite;
    private ResourceLocation nameTag;
    private ResourceLocation frame;

    private DialogTheme(String id, String namespace, String name, JsonObject j) {
        this.id = id;
        this.name = name;
        background = color(j, "background", 0xEA1E1F22);
        border = color(j, "border", 0xFF393B40);
        accent = color(j, "accent", 0xFFDFE1E5);
        text = color(j, "text", 0xFFDFE1E5);
        nameBackground = color(j, "name_background", 0xFF393B40);
        nameText = color(j, "name_text", 0xFFFFFFFF);
        option = color(j, "option", 0xC02B2D30);
        optionHover = color(j, "option_hover", 0xE043454A);
        optionText = color(j, "option_text", 0xFFC9CCD1);
        // Defaults to optionText, which is why optionText is assigned first.
        optionTextHover = color(j, "option_text_hover", optionText);
        cinematicBar = color(j, "cinematic_bar", 0xF0000000);
        cinematicText = color(j, "cinematic_text", 0xFFF0F0F0);
        shadeTop = color(j, "novel_shade_top", 0x40000000);
        shadeBottom = color(j, "novel_shade_bottom", 0xB0000000);
        // getAsFloat and getAsBoolean are outside any try here. A wrong-typed value throws out of
        // the constructor, and all() then skips the whole theme with a warning.
        dim = j.has("novel_dim") ? Math.max(0f, Math.min(1f, j.get("novel_dim").getAsFloat())) : 0.35f;
        accentLine = !j.has("accent_line") || j.get("accent_line").getAsBoolean();
        optionArrow = !j.has("option_arrow") || j.get("option_arrow").getAsBoolean();
        this.namespace = namespace;
    }

    private void resolve() {
        if (resolved) return;
        // Marked before the lookups, so lookups that came back null because the atlas was not
        // ready leave this instance on the built-in look until it is replaced.
        resolved = true;
        box = sprite(namespace, id, "box");
        optionSprite = sprite(namespace, id, "option");
        optionHoverSprite = sprite(namespace, id, "option_hover");
        nameTag = sprite(namespace, id, "name_tag");
        frame = sprite(namespace, id, "portrait_frame");
    }

    // "#RRGGBB" (opaque) or "#AARRGGBB"
    private static int color(JsonObject j, String key, int def) {
        if (!j.has(key)) return def;
        try {
            // For example, "#FF8800" becomes "FF8800", which has six digits, so full alpha is ORed
            // in to give 0xFFFF8800. Eight digits such as "80FF8800" keep their own alpha byte.
            // Any parse or type error returns def.
            String s = j.get(key).getAsString().trim().replace("#", "");
            long v = Long.parseLong(s, 16);
            return s.length() <= 6 ? (int) (0xFF000000L | v) : (int) v;
        } catch (Exception e) {
            return def;
        }
    }

    private static ResourceLocation sprite(String namespace, String id, String part) {
        ResourceLocation rl = ResourceLocation.fromNamespaceAndPath(namespace, "dialog/" + id + "/" + part);
        try {
            TextureAtlasSprite s = Minecraft.getInstance().getGuiSprites().getSprite(rl);
            // An unknown id yields the atlas's missing-texture sprite rather than null. Its name
            // is compared to the missing location so that absence is reported as null.
            return s.contents().name().equals(MissingTextureAtlasSprite.getLocation()) ? null : rl;
        } catch (IllegalStateException e) {
            return null; // atlas not ready
        }
    }

    private static Map<String, DialogTheme> cache;

    private static Map<String, DialogTheme> all() {
        // Built once and reused until reloader() sets cache back to null.
        if (cache != null) return cache;
        Map<String, DialogTheme> map = new HashMap<>();
        ResourceManager rm = Minecraft.getInstance().getResourceManager();
        for (Map.Entry<ResourceLocation, Resource> e : rm.listResources(FOLDER, p -> p.getPath().endsWith(".json")).entrySet()) {
            String path = e.getKey().getPath();
            // Strips the folder prefix and the extension, so nexnpc_themes/sunset.json gives
            // sunset and nexnpc_themes/a/b.json gives a/b. Files in different namespaces with the
            // same id share one key, so one replaces the other.
            String id = path.substring(FOLDER.length() + 1, path.length() - ".json".length());
            try (Reader r = e.getValue().openAsReader()) {
                JsonObject j = JsonParser.parseReader(r).getAsJsonObject();
                String name = j.has("name") ? j.get("name").getAsString() : null;
                map.put(id, new DialogTheme(id, e.getKey().getNamespace(), name, j));
            } catch (Exception ex) {
                NexNPC.LOGGER.warn("Bad dialog theme {}: {}", e.getKey(), ex.getMessage());
            }
        }
        cache = map;
        return map;
    }

    public static DialogTheme get(String id) {
        // Unknown ids go first to a pack-defined dark theme, then to the built-in FALLBACK.
        DialogTheme t = all().get(id);
        if (t != null) return t;
        t = all().get("dark");
        return t != null ? t : FALLBACK;
    }

    public static List<String> ids() {
        List<String> list = new ArrayList<>(all().keySet());
        list.sort(String::compareTo);
        // Sorted alphabetically with dark moved to the front, so {sunset, dark, aqua} gives [dark,
        // aqua, sunset]. FALLBACK is not listed when no pack defines dark.
        if (list.remove("dark")) list.add(0, "dark");
        return list;
    }

    // translated name, falling back to the theme's own name, then the raw id
    public static Component label(String id) {
        DialogTheme t = all().get(id);
        // A theme without a name field, or an id with no theme at all, falls back to the id text.
        String fallback = t != null && t.name != null ? t.name : id;
        return Component.translatableWithFallback(NexNPC.key("theme." + id), fallback);
    }

    public static ResourceManagerReloadListener reloader() {
        // Only drops the map. Themes and their sprites are rebuilt lazily on the next lookup.
        return rm -> cache = null;
    }

    private static boolean blit(GuiGraphics g, ResourceLocation sprite, int x, int y, int w, int h) {
        // Returning false tells the caller nothing was drawn, so it can paint its own fallback.
        if (sprite == null) return false;
        RenderSystem.enableBlend();
        g.blitSprite(sprite, x, y, w, h);
        return true;
    }

    public boolean hasBox() {
        resolve();
        return box != null;
    }

    // The dialog panel. The theme box provides the full border, so it's
    // drawn by itself or the edge doubles up.
    public void box(GuiGraphics g, int x, int y, int w, int h) {
        resolve();
        // Drawn one pixel outside the given area on every side, the same rectangle the border fill
        // covers. With x=10 and w=100, it spans 9 to 111.
        if (blit(g, box, x - 1, y - 1, w + 2, h + 2)) return;
        g.fill(x - 1, y - 1, x + w + 1, y + h + 1, border);
        g.fill(x, y, x + w, y + h, background);
    }

    public void nameTag(GuiGraphics g, int x, int y, int w, int h) {
        resolve();
        if (!blit(g, nameTag, x, y, w, h)) g.fill(x, y, x + w, y + h, nameBackground);
    }

    public void frame(GuiGraphics g, int x, int y, int size) {
        resolve();
        // Uses the same one-pixel outset as box(). Without a sprite, a border-colored square is
        // drawn with a translucent inner square over it.
        if (blit(g, frame, x - 1, y - 1, size + 2, size + 2)) return;
        g.fill(x - 1, y - 1, x + size + 1, y + size + 1, border);
        g.fill(x, y, x + size, y + size, 0x40000000);
    }

    public boolean option(GuiGraphics g, int x, int y, int w, int h, boolean hot) {
        resolve();
        // Hovered options use the hover sprite, or the plain option sprite when only that one
        // exists. A false result means neither exists and the caller must draw the option.
        ResourceLocation s = hot
                ? (optionHoverSprite != null ? optionHoverSprite : optionSprite)
                : optionSprite;
        return blit(g, s, x, y, w, h);
    }
}
