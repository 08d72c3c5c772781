/*
 * Lists every PNG texture under three resource folders once, sorts the list by id and shows it as
 * pages of buttons filtered by the search text. Clicking a button passes its id to the pick
 * callback. The preview box shows the texture last hovered. Typing or paging rebuilds all widgets.
 * The texture list and the search box outlive rebuilds, so the folders are scanned only once and
 * typed text is kept.
 */
package ralvavik.nexnpc.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import ralvavik.nexnpc.NexNPC;

/** Browse PNG textures from the entity, skins and npc texture folders with a live preview side panel. */
public class TexturePickerScreen extends Screen {
    /**
     * The three folders are scanned in this order, but the combined list is sorted afterwards, so
     * the order does not matter.
     */
    private static final String[] FOLDERS = {"textures/entity", "textures/skins", "textures/npc"};

    private final Screen back;
    private final String current;
    private final Consumer<String> onPick;
    private final List<ResourceLocation> all = new ArrayList<>();
    private EditBox search;
    private String query = "";
    private int page;
    private int perPage;
    /**
     * Id of the last hovered texture, starting at the current one unless that is empty. It is not
     * cleared when the mouse leaves, so the preview stays on screen.
     */
    private String hovered;

    public TexturePickerScreen(Screen back, String current, Consumer<String> onPick) {
        super(Component.translatable(NexNPC.key("texture.title")));
        this.back = back;
        this.current = current;
        this.onPick = onPick;
        this.hovered = current.isEmpty() ? null : current;
    }

    @Override
    protected void init() {
        // init runs on every rebuild and resize, so this guard limits the scan to once. If no PNGs
        // are found, the folders are scanned again on each rebuild.
        if (all.isEmpty()) {
            for (String folder : FOLDERS)
                all.addAll(minecraft.getResourceManager()
                        .listResources(folder, rl -> rl.getPath().endsWith(".png")).keySet());
            all.sort((a, b) -> a.toString().compareTo(b.toString()));
        }
        int x = width / 2 - 170;
        // The box is created once and only moved on later inits, so its text and cursor survive
        // rebuilds.
        if (search == null) {
            search = new EditBox(font, x, 26, 230, 18, Component.translatable(NexNPC.key("gui.search")));
            search.setHint(Component.translatable(NexNPC.key("gui.search")));
            // A new query restarts at the first page. Rebuilding drops the box's focus, so it is
            // focused again to let typing continue.
            search.setResponder(v -> { query = v; page = 0; rebuildWidgets(); setFocused(search); });
        }
        search.setPosition(x, 26);
        addRenderableWidget(search);

        // Rows are 21 px apart, starting at y 50 and leaving 34 px at the bottom. For height 240,
        // (240-84)/21 gives 7 rows; there are never fewer than 3.
        perPage = Math.max(3, (height - 50 - 34) / 21);
        List<ResourceLocation> results = results();
        // Ceiling division, so 15 results at 7 per page make 3 pages. There is always at least one
        // page, so an empty result stays on page 0.
        int pages = Math.max(1, (results.size() + perPage - 1) / perPage);
        // Pulls the page back in range after a narrower query or a resize leaves fewer pages.
        page = Math.min(page, pages - 1);

        for (int i = 0; i < perPage; i++) {
            int index = page * perPage + i;
            if (index >= results.size()) break;
            String id = results.get(index).toString();
            // Drops the namespace, "textures/" and ".png", so
            // "minecraft:textures/entity/pig/pig.png" is shown as "entity/pig/pig".
            String shown = id.substring(id.indexOf(':') + 1).replace("textures/", "").replace(".png", "");
            addRenderableWidget(new Button(x, 50 + i * 21, 230, 19,
                    Component.literal((id.equals(current) ? "✔ " : "") + shown),
                    b -> onPick.accept(id), s -> s.get()) {
                @Override
                public void renderWidget(GuiGraphics g, int mx, int my, float pt) {
                    super.renderWidget(g, mx, my, pt);
                    // Set during render, so the preview follows whichever button is under the
                    // mouse.
                    if (isHovered()) hovered = id;
                }
            });
        }

        // The navigation row sits 4 px below the last list slot, even when the page shows fewer
        // rows.
        int by = 50 + perPage * 21 + 4;
        addRenderableWidget(
                Button.builder(Component.literal("<"), b -> { page--; rebuildWidgets(); })
                        .bounds(x, by, 20, 20).build()).active = page > 0;
        addRenderableWidget(
                Button.builder(Component.literal(">"), b -> { page++; rebuildWidgets(); })
                        .bounds(x + 24, by, 20, 20).build()).active = page < pages - 1;
        addRenderableWidget(Button.builder(
                Component.translatable(NexNPC.key("gui.cancel")), b -> onClose()).bounds(x + 152, by, 78, 20).build());
    }

    private List<ResourceLocation> results() {
        String q = query.toLowerCase(Locale.ROOT).trim();
        // With no query the full list itself is returned, not a copy.
        if (q.isEmpty()) return all;
        return all.stream().filter(rl -> rl.toString().contains(q)).toList();
    }

    @Override
    public void onClose() { minecraft.setScreen(back); }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Ui.screen(g, width, height);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        g.drawCenteredString(font, title, width / 2, 10, 0xffdfe1e5);

        int px = width / 2 + 70;
        g.fill(px - 1, 49, px + 101, 151, 0xff393b40);
        g.fill(px, 50, px + 100, 150, 0xff1e1f22);
        // tryParse yields null for an id that is not well formed, and then no preview is drawn.
        ResourceLocation rl = hovered == null ? null : ResourceLocation.tryParse(hovered);
        // Draws the whole texture scaled into the 96 by 96 box, whatever its real size.
        if (rl != null) g.blit(rl, px + 2, 52, 0.0F, 0.0F, 96, 96, 96, 96);

        if (all.isEmpty()) g.drawCenteredString(font, Component.translatable(NexNPC.key("texture.empty")),
                width / 2, 80, 0xff9da0a8);
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
