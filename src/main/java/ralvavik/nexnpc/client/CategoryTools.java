/*
 * Adds two 18-pixel buttons to a category row. The first opens a name prompt and passes the old
 * and new names to the rename callback. The second asks for confirmation and then renames the
 * category to "General". Both flows reopen the calling screen when they finish.
 */
package ralvavik.nexnpc.client;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import ralvavik.nexnpc.NexNPC;

final class CategoryTools {
    private CategoryTools() {}

    /** Rename (✎) and delete (✖) buttons for a category row at x,y. */
    static void add(Screen screen, int x, int y, String category,
                    BiConsumer<String, String> rename, Consumer<Button> add) {
        Minecraft mc = Minecraft.getInstance();
        add.accept(Button.builder(Component.literal("✎"),
                        b -> mc.setScreen(new NameScreen(screen,
                                Component.translatable(NexNPC.key("gui.rename_category")),
                                category, v -> {
                                    String to = v.trim();
                                    // Blank input or the unchanged name skips the callback, but
                                    // the screen still returns. For example, entering "  Guards "
                                    // as a new name for "Guards" trims to "Guards" and is ignored.
                                    if (!to.isEmpty() && !to.equals(category)) rename.accept(category, to);
                                    mc.setScreen(screen);
                                })))
                .bounds(x, y, 18, 18)
                .tooltip(Tooltip.create(Component.translatable(NexNPC.key("gui.rename_category")))).build());
        // The delete button sits 20 pixels right of the rename button, which is its 18-pixel width
        // plus a 2-pixel gap.
        add.accept(Button.builder(Component.literal("✖"),
                        b -> mc.setScreen(new ConfirmScreen(yes -> {
                            // Deletion goes through the same rename callback with "General" as the
                            // target. Cancelling only returns to the screen.
                            if (yes) rename.accept(category, "General");
                            mc.setScreen(screen);
                        }, Component.translatable(NexNPC.key("gui.delete_category")),
                                Component.translatable(NexNPC.key("gui.delete_category.desc"), category))))
                .bounds(x + 20, y, 18, 18)
                .tooltip(Tooltip.create(Component.translatable(NexNPC.key("gui.delete_category")))).build());
    }
}
