/*
 * Single-line text prompt that shows the title above an edit box seeded with the initial text and
 * limited to 32 characters. Done or Enter passes the box value to onDone, and neither closes the
 * screen, so the callback decides what comes next. Cancel and Escape return to the previous screen
 * without calling it.
 */
package ralvavik.nexnpc.client;

import java.util.function.Consumer;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import ralvavik.nexnpc.NexNPC;

/** Small text-input screen. */
public class NameScreen extends Screen {

    private final Screen back;
    private final String initial;
    private final Consumer<String> onDone;
    private EditBox box;

    public NameScreen(Screen back, Component title, String initial, Consumer<String> onDone) {
        super(title);
        this.back = back;
        this.initial = initial;
        this.onDone = onDone;
    }

    @Override
    protected void init() {
        // The box is recreated on every init, so a resize resets any typed text back to the
        // initial value.
        box = new EditBox(font, width / 2 - 100, height / 2 - 20, 200, 20, title);
        // The limit is set before the value, so a longer initial string is cut to 32 characters.
        box.setMaxLength(32);
        box.setValue(initial);
        addRenderableWidget(box);
        setInitialFocus(box);
        addRenderableWidget(Button.builder(Component.translatable(NexNPC.key("gui.done")), b -> onDone.accept(box.getValue()))
                .bounds(width / 2 - 100, height / 2 + 6, 98, 20).build());
        addRenderableWidget(Button.builder(Component.translatable(NexNPC.key("gui.cancel")), b -> onClose())
                .bounds(width / 2 + 2, height / 2 + 6, 98, 20).build());
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Both Enter keys submit even while the box has focus, since they are caught here before
        // the default key handling.
        if (key == InputConstants.KEY_RETURN || key == InputConstants.KEY_NUMPADENTER) {
            onDone.accept(box.getValue());
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(back);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Ui.screen(g, width, height);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        g.drawCenteredString(font, title, width / 2, height / 2 - 36, 0xFFDFE1E5);
    }
}
