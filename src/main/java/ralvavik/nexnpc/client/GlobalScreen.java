/*
 * Shows a hub screen of eight clickable tiles laid out in a four-column grid, one per data
 * category. Pressing a tile either sends a request packet to the server, opens another local
 * screen, or runs a chat command. The NPC id given at construction is attached to the request
 * packets when non-negative, and it also decides what closing the screen does.
 */
package ralvavik.nexnpc.client;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.FormattedCharSequence;

import ralvavik.nexnpc.NexNPC;
import ralvavik.nexnpc.network.Network;
import ralvavik.nexnpc.network.QuestNet;

/** Global Data hub: one tile per data category. */
public class GlobalScreen extends Screen {
    /**
     * Starts at 120 but is recomputed in init before any Tile is built, because each Tile reads it
     * for its width.
     */
    private int tw = 120;
    private static final int TH = 64;
    /**
     * Entity id of the NPC the hub belongs to; a negative value means none.
     */
    private final int npc;
    private int x0, y0, x1, y1;

    public GlobalScreen(int npc) {
        super(net.minecraft.network.chat.Component.translatable(NexNPC.key("global.title")));
        this.npc = npc;
    }

    private static net.minecraft.network.chat.Component tr(String key) {
        return net.minecraft.network.chat.Component.translatable(NexNPC.key("global." + key));
    }

    @Override
    protected void init() {
        int cols = 4;
        // Clamped to the range 90 to 120; e.g. width 480 gives (480 - 24 - 40) / 4 = 104, while
        // width 300 gives 59, which is raised to 90.
        tw = Math.max(90, Math.min(120, (width - 24 - (cols + 1) * 8) / cols));
        // Four tiles plus five 8 px gaps; with tw 120 this is 520.
        int w = cols * tw + (cols + 1) * 8;
        int h = 176;
        x0 = (width - w) / 2;
        y0 = (height - h) / 2;
        x1 = x0 + w;
        y1 = y0 + h;
        // Each pair is the category key, used for the label, description and action, followed by
        // the icon name passed to Ui.icon.
        String[][] tiles = {
                {"quests", "objectives"}, {"dialogs", "dialogs"},
                {"factions", "defense"}, {"players", "general"},
                {"clones", "appearance"}, {"marks", "guide"},
                {"backup", "backup"}, {"debug", "settings"}};
        for (int i = 0; i < tiles.length; i++) {
            // i % cols picks the column and i / cols the row, so eight tiles fill two rows
            // starting 30 px down, below the 22 px title bar; the second row ends at y0 + 166,
            // inside the 176 px panel.
            int x = x0 + 8 + (i % cols) * (tw + 8);
            int y = y0 + 30 + (i / cols) * (TH + 8);
            String key = tiles[i][0];
            // key is copied into a local so each lambda captures its own tile's key rather than
            // the loop index.
            addRenderableWidget(new Tile(x, y, key, tiles[i][1], () -> open(key)));
        }
    }

    private void open(String key) {
        CompoundTag tag = new CompoundTag();
        switch (key) {
            case "quests" -> {
                tag.putBoolean("request", true);
                if (npc >= 0) tag.putInt("npc", npc);
                net.neoforged.neoforge.network.PacketDistributor.sendToServer(new QuestNet.Data(tag));
            }
            case "dialogs" -> {
                tag.putBoolean("request", true);
                if (npc >= 0) tag.putInt("npc", npc);
                net.neoforged.neoforge.network.PacketDistributor.sendToServer(new Network.DialogData(tag));
            }
            case "factions" -> {
                if (npc >= 0) tag.putInt("npc", npc);
                net.neoforged.neoforge.network.PacketDistributor.sendToServer(new Network.FactionList(tag, true));
            }
            // PlayerDataScreen and BackupScreen get this screen as a parent, while CloneScreen
            // gets the player's current block position.
            case "players" -> minecraft.setScreen(new PlayerDataScreen(this));
            case "marks" -> net.neoforged.neoforge.network.PacketDistributor
                    .sendToServer(new ralvavik.nexnpc.network.MarkNet.Config(new CompoundTag(), true));
            case "clones" -> minecraft.setScreen(new CloneScreen(minecraft.player.blockPosition()));
            case "backup" -> minecraft.setScreen(new BackupScreen(this));
            case "debug" -> {
                // The command runs first, then onClose, which with an NPC sends ACTION_EDIT
                // instead of closing locally.
                minecraft.player.connection.sendCommand("npcpao debug");
                onClose();
            }
            default -> {
            }
        }
    }

    @Override
    public void onClose() {
        // With an NPC the screen isn't closed locally; only ACTION_EDIT is sent to the server.
        if (npc >= 0)
            net.neoforged.neoforge.network.PacketDistributor.sendToServer(new Network.NpcAction(npc, Network.ACTION_EDIT));
        else super.onClose();
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Layers are drawn in order: a 1 px border, the panel body, the title bar, then a 1 px
        // separator under it.
        renderTransparentBackground(g);
        g.fill(x0 - 1, y0 - 1, x1 + 1, y1 + 1, 0xFF393B40);
        g.fill(x0, y0, x1, y1, 0xFF1E1F22);
        g.fill(x0, y0, x1, y0 + 22, 0xFF2B2D30);
        g.fill(x0, y0 + 22, x1, y0 + 23, 0xFF393B40);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The title is drawn after super.render so it sits on top of the title bar painted by
        // renderBackground.
        super.render(g, mouseX, mouseY, partialTick);
        g.drawString(font, title, x0 + 8, y0 + 7, 0xFFDFE1E5, false);
    }

    /** Icon tile: 16px icon + title + 3 wrapped lines of description. */
    private final class Tile extends net.minecraft.client.gui.components.AbstractButton {
        private final String key;
        private final String icon;
        private final Runnable action;

        Tile(int x, int y, String key, String icon, Runnable action) {
            super(x, y, tw, TH, tr(key));
            this.key = key;
            this.icon = icon;
            this.action = action;
        }

        @Override
        public void onPress() {
            action.run();
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            boolean hot = isHoveredOrFocused();
            int x = getX(), y = getY();
            g.fill(x, y, x + width, y + height, hot ? 0xFF35373B : 0xFF2B2D30);
            g.fill(x, y, x + width, y + 1, hot ? 0xFFDFE1E5 : 0xFF393B40);
            int c = hot ? 0xFFFFFFFF : 0xFFFFD37F;
            // Tints the following icon blit with the RGB channels of c; the colour is reset right
            // after so later drawing is not tinted.
            g.setColor((c >> 16 & 255) / 255f, (c >> 8 & 255) / 255f, (c & 255) / 255f, 1f);
            // Draws the full 64x64 icon texture scaled down to 16x16.
            g.blit(Ui.icon(icon), x + 6, y + 6, 16, 16, 0f, 0f, 64, 64, 64, 64);
            g.setColor(1f, 1f, 1f, 1f);
            g.drawString(font, getMessage(), x + 26, y + 10, 0xFFDFE1E5, false);
            // The description is wrapped to the tile width minus 12 px; only the first three lines
            // are drawn and any further lines are dropped.
            List<FormattedCharSequence> lines = font.split(tr(key + ".desc"), width - 12);
            for (int i = 0; i < Math.min(3, lines.size()); i++)
                g.drawString(font, lines.get(i), x + 6, y + 28 + i * 10, 0xFF9DA0A8, false);
        }

        @Override
        protected void updateWidgetNarration(
                net.minecraft.client.gui.narration.NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the hub is open.
        return false;
    }
}
