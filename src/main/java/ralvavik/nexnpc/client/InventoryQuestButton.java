package ralvavik.nexnpc.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;

import ralvavik.nexnpc.NexNPC;

/**
 * The quest log button drawn on a container screen; click it to open the log. A bobbing
 * marker shows when there is something new.
 */
public class InventoryQuestButton extends AbstractButton {
    private final AbstractContainerScreen<?> screen;

    public InventoryQuestButton(AbstractContainerScreen<?> screen) {
        super(0, 0, 16, 16, Component.translatable(NexNPC.key("quest.log")));
        this.screen = screen;
        // The name followed by the bound key.
        setTooltip(Tooltip.create(Component.translatable(NexNPC.key("quest.log"))
                .append(" (").append(NexNPCClient.LOG_KEY.getTranslatedKeyMessage()).append(")")));
    }

    @Override
    public void onPress() {
        Minecraft.getInstance().setScreen(new QuestLogScreen());
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Repositioned every frame from the container's current origin, because the constructor
        // placed it at 0,0. Click tests use the last drawn position.
        setX(screen.getGuiLeft() + 78);
        setY(screen.getGuiTop() + 6);
        boolean hot = isHoveredOrFocused();
        // A skin image, when present, replaces all of the default drawing.
        Skin skin = Skin.get("quest_log");
        // When the skin draws the image, the default hover fill, icon and marker are all skipped.
        if (skin.blit(g, hot ? "inventory_button_hover" : "inventory_button",
                getX(), getY(), width, height)) {
            return;
        }
        if (hot) {
            // An 18x18 backdrop, 1 px larger than the icon on every side.
            g.fill(getX() - 1, getY() - 1, getX() + 17, getY() + 17,
                    skin.color("inventory_icon_hover_bg", 0x60FFFFFF));
        }
        g.blit(Ui.icon(hot ? "quest_log_open" : "quest_log"), getX(), getY(), 16, 16, 0, 0, 64, 64, 64, 64);
        // The "new" marker bobs and is drawn a layer up so it sits in front of nearby items.
        if (ClientQuests.hasNew()) {
            // Alternates 0 and 1 every 6 game ticks; it stays 0 with no level. For example, tick
            // 13 gives 0 and tick 18 gives 1.
            int bob = (int) ((Minecraft.getInstance().level == null ? 0 :
                    Minecraft.getInstance().level.getGameTime() / 6) % 2);
            g.pose().pushPose();
            // Pushed 200 units forward in depth, then restored by popPose.
            g.pose().translate(0, 0, 200);
            g.blit(Ui.icon("quest_log_new"), getX() + 2, getY() - 3 - bob, 16, 16, 0, 0, 64, 64, 64, 64);
            g.pose().popPose();
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
