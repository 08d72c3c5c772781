/*
 * Lets the player pick a sound id from the registry or type a custom one, paged to fit the window.
 * The sorted list of ids is built once into a static field that every instance shares. The search
 * box is created once and reused across rebuilds, so its text and responder survive. Each
 * keystroke resets to page 0 and rebuilds the rows. A row click or the "none" button stops any
 * preview and passes the id, or an empty string, to onPick. The ▶ button toggles a preview through
 * ClientHooks, and closing the screen stops the preview and returns to the screen that opened it.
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
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import ralvavik.nexnpc.NexNPC;

/** Pick any registered sound or type a custom id; the ▶ button previews a sound. */
public class SoundPickerScreen extends Screen {
    /**
     * Recomputed from the window height on every init; 9 is only the starting value.
     */
    private int perPage = 9;

    /**
     * Filled on first construction and never refreshed, so it reflects the sound registry as it
     * was at that moment.
     */
    private static List<String> all;

    private final Screen back;
    private final String current;
    private final Consumer<String> onPick;
    private EditBox search;
    private String query = "";
    private int page;

    public SoundPickerScreen(Screen back, String current, Consumer<String> onPick) {
        super(Component.translatable(NexNPC.key("sound.title")));
        this.back = back;
        this.current = current;
        this.onPick = onPick;
        if (all == null) {
            all = BuiltInRegistries.SOUND_EVENT.keySet().stream()
                    .map(ResourceLocation::toString)
                    .sorted()
                    .toList();
        }
    }

    @Override
    protected void init() {
        int x = width / 2 - 140;
        // Created only once; later inits just move the existing box and add it back, so the query
        // stays as typed.
        if (search == null) {
            search = new EditBox(font, x, 26, 280, 18, Component.translatable(NexNPC.key("gui.search")));
            search.setMaxLength(128);
            search.setHint(Component.translatable(NexNPC.key("sound.search")));
            search.setResponder(v -> {
                query = v;
                page = 0;
                rebuildWidgets();
                // The rebuild drops focus from the box, so focus is set back to it to let typing
                // continue.
                setFocused(search);
            });
        }
        search.setPosition(x, 26);
        addRenderableWidget(search);

        // Rows that fit between the search box and the bottom buttons, never fewer than 3: a
        // height of 300 gives (300 - 84) / 21 = 10.
        perPage = Math.max(3, (height - 50 - 34) / 21);
        List<String> results = results();
        // Rounds up: 25 results at 10 per page give 3 pages, and no results still give 1 page.
        int pages = Math.max(1, (results.size() + perPage - 1) / perPage);
        // Pulls the page back in range when a resize leaves fewer pages than before.
        page = Math.min(page, pages - 1);

        for (int i = 0; i < perPage; i++) {
            int index = page * perPage + i;
            if (index >= results.size()) break;
            String id = results.get(index);
            int y = 50 + i * 21;
            // The currently selected id is marked with a check so it can be found in the list.
            addRenderableWidget(Button.builder(Component.literal((id.equals(current) ? "✔ " : "") + id), b -> {
                        ClientHooks.stopPreview();
                        onPick.accept(id);
                    })
                    .bounds(x, y, 256, 19)
                    .build());
            addRenderableWidget(new Button(
                            x + 260,
                            y,
                            20,
                            19,
                            Component.literal("▶"),
                            b -> ClientHooks.togglePreview(id),
                            s -> s.get()) {
                @Override
                public void renderWidget(GuiGraphics g, int mx, int my, float pt) {
                    // The label is recomputed every frame, so it shows ■ while this sound is
                    // previewing and goes back to ▶ once the preview stops.
                    setMessage(Component.literal(ClientHooks.previewing(id) ? "■" : "▶"));
                    super.renderWidget(g, mx, my, pt);
                }
            });
        }
        // The navigation row sits just below the last row slot, whether or not that slot is
        // filled.
        int by = 50 + perPage * 21 + 4;
        var prev = addRenderableWidget(Button.builder(Component.literal("<"), b -> {
                    page--;
                    rebuildWidgets();
                })
                .bounds(x, by, 20, 20)
                .build());
        prev.active = page > 0;
        var next = addRenderableWidget(Button.builder(Component.literal(">"), b -> {
                    page++;
                    rebuildWidgets();
                })
                .bounds(x + 24, by, 20, 20)
                .build());
        next.active = page < pages - 1;
        addRenderableWidget(Button.builder(Component.translatable(NexNPC.key("sound.none")), b -> {
                    ClientHooks.stopPreview();
                    onPick.accept("");
                })
                .bounds(x + 48, by, 114, 20)
                .build());
        addRenderableWidget(Button.builder(Component.translatable(NexNPC.key("gui.cancel")), b -> onClose())
                .bounds(x + 166, by, 114, 20)
                .build());
    }

    private List<String> results() {
        String q = query.toLowerCase(Locale.ROOT).trim();
        // An empty query returns the shared cached list itself, with no copy.
        if (q.isEmpty()) return all;
        List<String> out = new ArrayList<>();
        // A typed id that parses, contains a colon and is not registered is offered as the first
        // entry; "mymod:beep" would be listed first on its own.
        if (q.contains(":")
                && ResourceLocation.tryParse(q) != null
                && !all.contains(q)) out.add(q);
        // Plain substring match on the whole id, so a query can hit either the namespace or the
        // path.
        for (String s : all) if (s.contains(q)) out.add(s);
        return out;
    }

    @Override
    public void onClose() {
        // Stops any preview so a sound does not keep playing after the picker closes.
        ClientHooks.stopPreview();
        minecraft.setScreen(back);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Ui.screen(g, width, height);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        g.drawCenteredString(font, title, width / 2, 10, 0xFFDFE1E5);
    }
}
