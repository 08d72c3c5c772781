/*
 * Shows a scrollable list of players on the left and, for the chosen player, tabbed controls over
 * their quests, read dialogs and faction points. Every lookup and edit goes to the server as a
 * CompoundTag built by send and keyed by an action string. Replies come back through receive,
 * which either replaces the player list or stores the selected player's data, and then rebuilds
 * the widgets. init computes the panel bounds that render, mouseClicked and mouseScrolled all
 * reuse. It builds tab buttons only once a player is selected, and tab rows only once that
 * player's data has arrived.
 */
package ralvavik.nexnpc.client;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import ralvavik.nexnpc.NexNPC;
import ralvavik.nexnpc.entity.NpcSettings;
import ralvavik.nexnpc.network.PlayerNet;

/** Review and edit a player's quests, read dialogs and faction points from the server's stored data. */
public class PlayerDataScreen extends Screen {
    /**
     * Width in pixels of the player list column, shared by the layout, the click test and the
     * scroll test.
     */
    private static final int LIST_W = 110;
    /**
     * Height of one player row and one quest row; player highlights are painted two pixels shorter
     * so rows keep a gap.
     */
    private static final int ROW = 20;

    private record Player(UUID uuid, String name) {}

    private final Screen back;
    private final List<Player> players = new ArrayList<>();
    /**
     * data always belongs to this player, because receive drops any data reply whose uuid does not
     * match.
     */
    private Player selected;
    private CompoundTag data;
    /**
     * tab is 0 for quests, 1 for dialogs and anything else for factions; scroll is the index of
     * the first visible player; x0..y1 are the panel bounds set in init.
     */
    private int tab, scroll, x0, y0, x1, y1;
    /** Set once the list is asked for, so an empty reply's rebuild does not ask again. */
    private boolean asked;

    public PlayerDataScreen(Screen back) {
        super(Component.translatable(NexNPC.key("players.title")));
        this.back = back;
    }

    private static Component tr(String key) {
        return Component.translatable(NexNPC.key("players." + key));
    }

    /**
     * The uuid is left out only for the list request, while id and value are always written and
     * carry zero when the action does not use them.
     */
    private static void send(String action, UUID uuid, int id, int value) {
        var tag = new CompoundTag();
        tag.putString("action", action);
        if (uuid != null) tag.putUUID("uuid", uuid);
        tag.putInt("id", id);
        tag.putInt("value", value);
        PacketDistributor.sendToServer(new PlayerNet.Data(tag));
    }

    /** Takes either the player list or the data of the selected player. */
    public void receive(CompoundTag d) {
        // A list reply replaces the whole list, which is then sorted by name ignoring case.
        if (d.getString("action").equals("list")) {
            players.clear();
            // Element type 10 is the NBT compound type, so only compound entries are read.
            ListTag list = d.getList("players", 10);
            for (int i = 0; i < list.size(); i++)
                players.add(new Player(list.getCompound(i).getUUID("uuid"), list.getCompound(i).getString("name")));
            players.sort((a, b) -> a.name().compareToIgnoreCase(b.name()));
        } else if (selected != null && d.getUUID("uuid").equals(selected.uuid())) {
            data = d;
        }
        // Rebuilding reruns init, which lays out rows from the new list or data.
        rebuildWidgets();
    }

    @Override
    protected void init() {
        // The panel is at most 440 by 250 with an 8 pixel margin, centred; on a 320 wide window w
        // is 304 and x0 is 8.
        int w = Math.min(width - 16, 440), h = Math.min(height - 16, 250);
        x0 = (width - w) / 2;
        y0 = (height - h) / 2;
        x1 = x0 + w;
        y1 = y0 + h;
        // init runs on every rebuild and resize; the list is asked for once per screen.
        if (!asked) {
            asked = true;
            send("list", null, 0, 0);
        }
        // Without a selection only the player list is shown, and render draws it.
        if (selected == null) return;
        // The content column starts right of the list column and its divider.
        int cx = x0 + LIST_W + 14;
        String[] tabs = {"quests", "dialogs", "factions"};
        for (int i = 0; i < tabs.length; i++) {
            final int t = i;
            var b = addRenderableWidget(Button.builder(tr("tab." + tabs[i]), btn -> {
                        tab = t;
                        rebuildWidgets();
                    })
                    .bounds(cx + i * 84, y0 + 26, 80, 18)
                    .build());
            // The current tab's button is disabled to mark which tab is open.
            b.active = tab != i;
        }
        if (data == null) return;
        // The content width ends 8 pixels inside the right edge, and rows start at y0 + 50, below
        // the tab bar at y0 + 26.
        int cw = x1 - 8 - cx, y = y0 + 50;
        switch (tab) {
            case 0 -> {
                // rows returns the y below its last row, so the done list starts 6 pixels under
                // the active list, while the give button stays pinned at y1 - 26.
                y = rows(data.getList("active", 10), cx, y, cw, "quest.active", true);
                y = rows(data.getList("done", 10), cx, y + 6, cw, "quest.done", false);
                addRenderableWidget(Button.builder(
                                tr("quest.give"),
                                b -> pick(data.getList("all_quests", 10), "quest_start"))
                        .bounds(cx, y1 - 26, 140, 20)
                        .build());
            }
            case 1 -> {
                ListTag read = data.getList("read", 10);
                // Dialog rows are 20 pixels apart and stop before y1 - 52, which keeps them clear
                // of the bottom button.
                for (int i = 0; i < read.size() && y < y1 - 52; i++, y += 20) {
                    CompoundTag e = read.getCompound(i);
                    final int id = e.getInt("id");
                    // A disabled button serves as a labelled row.
                    addRenderableWidget(Button.builder(
                                    Component.literal(e.getString("name")), b -> {})
                            .bounds(cx, y, cw - 24, 18)
                            .build())
                            .active = false;
                    // Marking a dialog unread is sent right away, with no confirmation.
                    addRenderableWidget(Button.builder(
                                    Component.literal("✖"),
                                    b -> send("dialog_unread", selected.uuid(), id, 0))
                            .bounds(cx + cw - 20, y, 20, 18)
                            .tooltip(Tooltip.create(tr("dialog.unread")))
                            .build());
                }
                addRenderableWidget(Button.builder(
                                tr("dialog.mark"),
                                b -> pick(data.getList("all_dialogs", 10), "dialog_read"))
                        .bounds(cx, y1 - 26, 140, 20)
                        .build());
            }
            default -> {
                ListTag factions = data.getList("factions", 10);
                // Faction rows are 22 pixels apart and run down to y1 - 30, since this tab has no
                // bottom button.
                for (int i = 0; i < factions.size() && y < y1 - 30; i++, y += 22) {
                    CompoundTag e = factions.getCompound(i);
                    final int id = e.getInt("id");
                    // The box sits left of the 40 pixel apply button, and render draws the faction
                    // name at the row's left.
                    var box = new EditBox(font, cx + cw - 104, y, 60, 18, Component.empty());
                    box.setMaxLength(9);
                    box.setValue(String.valueOf(e.getInt("points")));
                    // An empty box and a lone minus sign pass the filter so that typing can start.
                    // The length limit of 9 counts the sign, which keeps every value within int
                    // range.
                    box.setFilter(s -> s.isEmpty() || s.equals("-") || s.matches("-?\\d{1,9}"));
                    addRenderableWidget(box);
                    addRenderableWidget(Button.builder(tr("apply"), b -> {
                                // Values that cannot be parsed, such as "" or "-", make apply send
                                // nothing.
                                try {
                                    send("faction_set", selected.uuid(), id, Integer.parseInt(box.getValue()));
                                } catch (NumberFormatException ignored) {
                                }
                            })
                            .bounds(cx + cw - 40, y, 40, 18)
                            .build());
                }
            }
        }
    }

    /**
     * Adds one disabled label row per entry, after a 12 pixel gap for the header, with a complete
     * button on active quests and a reset button on every row. It returns the y below the last row
     * it added.
     */
    private int rows(ListTag list, int cx, int y, int cw, String header, boolean active) {
        y += 12; // header painted in render()
        for (int i = 0; i < list.size() && y < y1 - 52; i++, y += ROW) {
            CompoundTag e = list.getCompound(i);
            final int id = e.getInt("id");
            // The name is flattened to plain text with the id appended, plus a repeat count only
            // above one, for example "Harvest  #4  x3".
            final String name = NpcSettings.colored(e.getString("name")).getString()
                    + "  #" + id
                    + (e.contains("times") && e.getInt("times") > 1 ? "  x" + e.getInt("times") : "");
            // The label leaves 48 pixels for two 20 pixel buttons on active rows, or 24 pixels for
            // one.
            addRenderableWidget(Button.builder(Component.literal(name), b -> {})
                            .bounds(cx, y, cw - (active ? 48 : 24), 18)
                            .build())
                    .active = false;
            if (active)
                addRenderableWidget(Button.builder(
                                Component.literal("✔"),
                                b -> send("quest_complete", selected.uuid(), id, 0))
                        .bounds(cx + cw - 44, y, 20, 18)
                        .tooltip(Tooltip.create(tr("quest.complete")))
                        .build());
            // Reset goes through a confirm screen whose callback always returns here, and it sends
            // quest_reset only on yes.
            addRenderableWidget(Button.builder(
                            Component.literal("✖"),
                            b -> minecraft.setScreen(new ConfirmScreen(yes -> {
                                if (yes) send("quest_reset", selected.uuid(), id, 0);
                                minecraft.setScreen(this);
                            }, tr("quest.reset.confirm"), Component.literal(name))))
                    .bounds(cx + cw - 20, y, 20, 18)
                    .tooltip(Tooltip.create(tr("quest.reset")))
                    .build());
        }
        return y;
    }

    /**
     * Lists every quest or dialog in a ListPickerScreen, using the id as the entry value and no
     * icon, and sends the picked id with the given action.
     */
    private void pick(ListTag all, String action) {
        var entries = new ArrayList<ListPickerScreen.Entry>();
        for (int i = 0; i < all.size(); i++) {
            CompoundTag e = all.getCompound(i);
            entries.add(new ListPickerScreen.Entry(
                    String.valueOf(e.getInt("id")), Component.literal(e.getString("name")), ItemStack.EMPTY));
        }
        // The uuid is captured before the picker opens, so the callback uses the player who was
        // selected at that moment.
        UUID uuid = selected.uuid();
        minecraft.setScreen(new ListPickerScreen(
                this,
                tr(action.startsWith("quest") ? "quest.give" : "dialog.mark"),
                entries,
                v -> {
                    // An empty value means the picker closed without a choice.
                    if (!v.isEmpty())
                        send(action, uuid, Integer.parseInt(v), 0);
                    minecraft.setScreen(this);
                }));
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // The same list origin that render uses.
        int lx = x0 + 6, ly = y0 + 28;
        // The area ends with the last whole row that render draws.
        if (mx >= lx && mx < lx + LIST_W && my >= ly && my < ly + (y1 - y0 - 34) / ROW * ROW) {
            // The row under the cursor is offset by scroll; a click 45 pixels below ly is row 2,
            // which with scroll 3 selects player index 5.
            int i = scroll + (int) ((my - ly) / ROW);
            if (i < players.size()) {
                selected = players.get(i);
                // Old data is cleared so that tabs for the previous player never show while the
                // new reply is pending.
                data = null;
                send("get", selected.uuid(), 0, 0);
                rebuildWidgets();
                return true;
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Scrolls by one row per wheel step, only over the list column. The maximum is players
        // minus visible rows: a panel 250 tall shows (250 - 34) / 20 = 10 rows, so 25 players
        // allow a scroll of 15, and fewer than 10 players keep it at 0.
        if (mx < x0 + LIST_W + 8)
            scroll = Mth.clamp(scroll - (int) Math.signum(sy), 0, Math.max(0, players.size() - (y1 - y0 - 34) / ROW));
        // The scroll is consumed even outside the list.
        return true;
    }

    @Override
    public void onClose() {
        minecraft.setScreen(back);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderTransparentBackground(g);
        // Border, body, a 22 pixel title bar, its bottom line, and the divider between the list
        // and the content.
        g.fill(x0 - 1, y0 - 1, x1 + 1, y1 + 1, 0xFF393B40);
        g.fill(x0, y0, x1, y1, 0xFF1E1F22);
        g.fill(x0, y0, x1, y0 + 22, 0xFF2B2D30);
        g.fill(x0, y0 + 22, x1, y0 + 23, 0xFF393B40);
        g.fill(x0 + LIST_W + 8, y0 + 23, x0 + LIST_W + 9, y1, 0xFF393B40);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        g.drawString(font, title, x0 + 8, y0 + 7, 0xFFDFE1E5, false);
        int lx = x0 + 6, ly = y0 + 28;
        // The row count matches the click area in mouseClicked.
        for (int r = 0; r < (y1 - y0 - 34) / ROW; r++) {
            int i = scroll + r;
            if (i >= players.size()) break;
            var p = players.get(i);
            int y = ly + r * ROW;
            // The selected row gets the darker fill, and a hovered row gets a lighter one only
            // when it is not selected.
            if (p.equals(selected)) g.fill(lx, y, lx + LIST_W, y + ROW - 2, 0xFF43454A);
            else if (mouseX >= lx && mouseX < lx + LIST_W && mouseY >= y && mouseY < y + ROW - 2)
                g.fill(lx, y, lx + LIST_W, y + ROW - 2, 0xFF35373B);
            // Names are cut to fit the column minus 8 pixels of padding.
            g.drawString(font, font.plainSubstrByWidth(p.name(), LIST_W - 8), lx + 4, y + 5, 0xFFDFE1E5, false);
        }
        int cx = x0 + LIST_W + 14;
        if (selected == null) {
            g.drawString(font, tr("select"), cx, y0 + 30, 0xFF9DA0A8, false);
            return;
        }
        // The selected player's name is right aligned in the title bar.
        g.drawString(
                font,
                selected.name(),
                x1 - 10 - font.width(selected.name()),
                y0 + 7,
                0xFFFFD37F,
                false);
        if (data == null) return;
        if (tab == 0) {
            g.drawString(font, tr("quest.active"), cx, y0 + 50, 0xFFFFD37F, false);
            // Mirrors init's layout: the done header goes below the active rows, capped at the
            // space above y1 - 52, plus rows' 12 pixel header gap and the 6 pixel spacer. This
            // matches init exactly when the active list is not cut short.
            int y = y0 + 62, shown = Math.min(data.getList("active", 10).size() * ROW, y1 - 52 - y);
            g.drawString(font, tr("quest.done"), cx, y0 + 50 + 12 + shown + 6, 0xFFFFD37F, false);
        } else if (tab == 1) {
            if (data.getList("read", 10).isEmpty())
                g.drawString(font, tr("dialog.none"), cx, y0 + 52, 0xFF9DA0A8, false);
        } else {
            ListTag factions = data.getList("factions", 10);
            // Only the rows that init gave a box and button, which stop above y1 - 30.
            for (int i = 0; i < factions.size() && y0 + 50 + i * 22 < y1 - 30; i++) {
                CompoundTag e = factions.getCompound(i);
                // The stored color is forced to full alpha, and the text sits 5 pixels into its 18
                // pixel row.
                g.drawString(font, e.getString("name"), cx, y0 + 55 + i * 22, 0xFF000000 | e.getInt("color"), false);
            }
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Opening this screen does not pause the game.
        return false;
    }
}
