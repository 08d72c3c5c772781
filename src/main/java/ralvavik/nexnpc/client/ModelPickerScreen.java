/*
 * Lets the player choose a model id and hands it to a callback without closing itself. The
 * constructor merges the Geo Bridge model ids with a static entity type list that is built only
 * once. init filters that merged list by the search text and lays out one button per row for the
 * current page, plus paging, player and cancel buttons. Each row button records its id as hovered
 * while the mouse is over it, and render draws that id through preview, which builds each preview
 * entity once per screen and caches it. Picking the player option passes an empty string to
 * onPick.
 */
package ralvavik.nexnpc.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;

import ralvavik.nexnpc.NexNPC;
import ralvavik.nexnpc.entity.NexNpc;
import ralvavik.nexnpc.entity.NpcSettings;

/**
 * Searchable picker over every entity type that has attributes, plus every Geo Bridge model and the
 * "no disguise" player option. The entity list is collected once; a live preview model is drawn for whichever
 * row is hovered.
 */
public class ModelPickerScreen extends Screen {

    /**
     * Row pitch in pixels: buttons are ROW - 2 tall, so adjacent rows keep a 2-pixel gap, and the
     * preview box height uses the same pitch.
     */
    private static final int ROW = 21;
    /**
     * Rows per page, recomputed from the window height on every init, so this starting value only
     * matters before the first init.
     */
    private int perPage = 9;

    /** Built lazily on first use and cached. */
    private static List<ResourceLocation> mobs;

    /**
     * Geo models first, then the sorted entity ids; results() filters this list and hands it back
     * unchanged when the query is blank.
     */
    private List<String> all;
    /**
     * One preview entity per id for this screen's lifetime; a null result is cached too, so a
     * failed creation is not retried.
     */
    private final Map<String, LivingEntity> previews = new HashMap<>();

    private final Screen back;
    private final String current;
    private final Consumer<String> onPick;
    private EditBox search;
    private String query = "";
    private int page;
    /**
     * Id drawn in the preview box. It starts at the current model, or null (no preview) when the
     * current model is the empty player option. It is never cleared when the mouse leaves a row,
     * so the last hovered entry stays shown.
     */
    private String hovered;

    public ModelPickerScreen(Screen back, String current, Consumer<String> onPick) {
        super(Component.translatable(NexNPC.key("model.title")));
        this.back = back;
        this.current = current;
        this.onPick = onPick;
        hovered = current.isEmpty() ? null : current;
        if (mobs == null) {
            // Keeps only types registered with default attributes, and excludes the mod's own NPC
            // type and the player type; ids are sorted in ResourceLocation's natural order.
            mobs = BuiltInRegistries.ENTITY_TYPE.entrySet().stream()
                    .filter(e -> DefaultAttributes.hasSupplier(e.getValue())
                            && e.getValue() != NexNPC.NPC.get()
                            && e.getValue() != EntityType.PLAYER)
                    .map(e -> e.getKey().location())
                    .sorted()
                    .toList();
        }
        // Copied into a fresh list per screen, so appending entity ids never alters the list
        // GeoBridge returned.
        all = new ArrayList<>(GeoBridge.models());
        for (ResourceLocation rl : mobs) {
            all.add(rl.toString());
        }
    }

    /** Display name for a picker entry — Geo models carry their own name. */
    public static Component name(String id) {
        // Geo ids take their name from the bridge. Other ids are parsed as entity type ids, and an
        // unparseable or unregistered id falls back to the raw string, so a label is always
        // returned.
        if (GeoBridge.is(id)) {
            return GeoBridge.name(id);
        }
        ResourceLocation rl = ResourceLocation.tryParse(id);
        return rl == null ? Component.literal(id) : BuiltInRegistries.ENTITY_TYPE.getOptional(rl).map(EntityType::getDescription).orElse(Component.literal(id));
    }

    @Override
    protected void init() {
        int x = width / 2 - 170;
        // The search box is created once and reused across re-inits (resize, paging, typing), so
        // its text and cursor survive rebuildWidgets; only its position is refreshed.
        if (search == null) {
            search = new EditBox(font, x, 26, 230, 18, Component.translatable(NexNPC.key("gui.search")));
            search.setHint(Component.translatable(NexNPC.key("model.search")));
            // Typing resets to the first page and rebuilds the rows; focus is set back on the box
            // because rebuilding the widgets drops it.
            search.setResponder(v -> {
                query = v;
                page = 0;
                rebuildWidgets();
                setFocused(search);
            });
        }
        search.setPosition(x, 26);
        addRenderableWidget(search);

        // Fits as many rows as the height allows below the list top at y 50, leaving 34 pixels for
        // the bottom bar, but never fewer than 3; e.g. height 300 gives (300 - 84) / 21 = 10 rows.
        perPage = Math.max(3, (height - 50 - 34) / ROW);
        List<String> results = results();
        // Ceiling division with at least one page: 25 results at 10 per page give 3 pages, and 0
        // results give 1. Page is then clamped so a shrinking result list never leaves it past the
        // end.
        int pages = Math.max(1, (results.size() + perPage - 1) / perPage);
        page = Math.min(page, pages - 1);
        for (int i = 0; i < perPage; i++) {
            int index = page * perPage + i;
            if (index >= results.size()) {
                break;
            }
            String id = results.get(index);
            // Source tag (entity namespace, or the geo model's namespace) so duplicate display names are tellable apart.
            String ns = GeoBridge.is(id)
                    ? id.substring("geo:".length(), id.indexOf(':', "geo:".length()))
                    : id.substring(0, Math.max(0, id.indexOf(':')));
            // A check mark prefixes the row matching the model passed in, and the grey namespace
            // tag follows the display name.
            Component label = Component.literal(id.equals(current) ? "✔ " : "").append(name(id))
                    .append(Component.literal("  " + ns).withColor(0x808080));
            // Clicking only passes the id to onPick; Supplier::get keeps the default narration
            // text.
            addRenderableWidget(new Button(x, 50 + i * ROW, 230, ROW - 2, label, b -> onPick.accept(id),
                    Supplier::get) {
                @Override
                public void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
                    // Hover is tracked while rendering, so the preview switches on the frame the
                    // mouse enters a row.
                    super.renderWidget(g, mouseX, mouseY, partialTick);
                    if (isHovered()) {
                        ModelPickerScreen.this.hovered = id;
                    }
                }
            });
        }

        // The bottom bar sits 4 pixels below the last row slot whether or not that slot is filled,
        // so it stays put between pages.
        int by = 50 + perPage * ROW + 4;
        // The paging buttons are made inactive at the ends, so page never goes below 0 or past
        // pages - 1.
        addRenderableWidget(Button.builder(Component.literal("<"), b -> {
            page--;
            rebuildWidgets();
        }).bounds(x, by, 20, 20).build()).active = page > 0;
        addRenderableWidget(Button.builder(Component.literal(">"), b -> {
            page++;
            rebuildWidgets();
        }).bounds(x + 24, by, 20, 20).build()).active = page < pages - 1;
        // The player option sends an empty id, the same value the constructor treats as having no
        // current model.
        addRenderableWidget(Button.builder(Component.translatable(NexNPC.key("gui.model.player")), b -> onPick.accept("")).bounds(x + 48, by, 100, 20).build());
        addRenderableWidget(Button.builder(Component.translatable(NexNPC.key("gui.cancel")), b -> onClose()).bounds(x + 152, by, 78, 20).build());
    }

    private List<String> results() {
        // The query is lowercased and trimmed. It is then matched against the raw id and against
        // the lowercased display name, so "zomb" finds minecraft:zombie by id.
        String q = query.toLowerCase(Locale.ROOT).trim();
        if (q.isEmpty()) {
            // A blank query returns the backing list itself, not a copy.
            return all;
        }
        List<String> out = new ArrayList<>();
        for (String id : all) {
            if (id.contains(q) || name(id).getString().toLowerCase(Locale.ROOT).contains(q)) {
                out.add(id);
            }
        }
        return out;
    }

    /**
     * Built on first request. A Geo id gets a fresh NPC previewing default settings with that
     * model, which is null when there is no client level. Any other id goes through
     * Disguise.create. render treats a null result as nothing to draw.
     */
    private LivingEntity preview(String id) {
        if (previews.containsKey(id)) {
            return previews.get(id);
        }
        LivingEntity e;
        if (GeoBridge.is(id)) {
            NexNpc npc = minecraft.level == null ? null : NexNPC.NPC.get().create(minecraft.level);
            if (npc != null) {
                npc.preview(NpcSettings.DEFAULT.withModel(id));
            }
            e = npc;
        } else {
            e = Disguise.create(id);
        }
        previews.put(id, e);
        return e;
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened the picker instead of closing every screen; Escape and
        // Cancel both end here.
        minecraft.setScreen(back);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Ui.screen(g, width, height);
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running in singleplayer while the picker is open.
        return false;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        g.drawCenteredString(font, title, width / 2, 10, 0xFFDFE1E5);

        // The preview box sits right of the list, 100 pixels wide and exactly as tall as the row
        // area.
        int px = width / 2 + 70;
        g.fill(px, 50, px + 100, 50 + perPage * ROW - 2, 0x80000000);
        LivingEntity e = hovered == null ? null : preview(hovered);
        if (e != null) {
            float size = Math.max(e.getBbHeight(), e.getBbWidth());
            // Larger entities get a smaller scale: 70 divided by the larger of height and width,
            // with that size floored at 0.3 and the result clamped to 8..60. A 1.95-tall mob gives
            // (int) 35.9 = 35, while a 0.3-sized one hits the 60 cap.
            int scale = (int) Math.max(8, Math.min(60, 70f / Math.max(0.3f, size)));
            InventoryScreen.renderEntityInInventoryFollowsMouse(g, px, 50, px + 100, 50 + perPage * ROW - 2,
                    scale, 0.0625f, mouseX, mouseY, e);
        }
    }
}
