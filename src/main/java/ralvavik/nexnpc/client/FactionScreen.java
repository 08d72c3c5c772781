/*
 * Lets a player edit the faction list and send it to the server. Each Faction is wrapped in an
 * Edit holding text copies of its fields. list and selected persist, while init() rebuilds every
 * widget and label from them on rebuildWidgets() or when the screen is shown again after the
 * delete confirmation. Text boxes and toggles write straight into the selected Edit, so typed
 * values survive a rebuild. Save turns each Edit back into a Faction, sends the whole list in one
 * FactionList packet, then calls onClose(). onClose() sends an edit action for the originating NPC
 * or closes normally.
 */
package ralvavik.nexnpc.client;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

import ralvavik.nexnpc.NexNPC;
import ralvavik.nexnpc.faction.Faction;
import ralvavik.nexnpc.network.Network;

// Faction editor: the faction list on the left, the selected faction's
// fields in the middle, its enemies on the right.
public class FactionScreen extends Screen {
    /**
     * The working copy that every widget edits. At most eight entries are shown as buttons or can
     * be created.
     */
    private final List<Edit> list = new ArrayList<>();
    /**
     * Cleared at the top of init() because box() and the enemies header add to it on every
     * rebuild. render() draws each entry.
     */
    private final List<Label> labels = new ArrayList<>();
    /**
     * Index into list of the faction shown in the middle column. It is reset to 0 after a delete
     * and clamped in init().
     */
    private int selected;
    // -1 = not opened from an NPC, otherwise the NPC to return to on close
    private final int npc;

    public FactionScreen(List<Faction> factions, int npc) {
        super(Component.translatable(NexNPC.key("gui.factions")));
        factions.forEach(f -> list.add(new Edit(f)));
        this.npc = npc;
    }

    @Override
    public void onClose() {
        // When opened from an NPC, the screen is not closed here; only ACTION_EDIT is sent.
        if (npc >= 0) {
            PacketDistributor.sendToServer(new Network.NpcAction(npc, Network.ACTION_EDIT));
        } else {
            super.onClose();
        }
    }

    @Override
    protected void init() {
        labels.clear();
        // An empty list gets a placeholder with id 0 and the default values, so list.get(selected)
        // below always finds an entry.
        if (list.isEmpty()) {
            list.add(new Edit(new Faction(0, "Faction", 0xFFFFFF,
                    1000, 1500, 500, List.of(), false, false)));
        }
        // Keeps the index in range: selected 3 with two factions becomes 1.
        selected = Math.min(selected, list.size() - 1);

        int left = width / 2 - 210;

        // Column 1: faction list, at most 8
        for (int i = 0; i < list.size() && i < 8; i++) {
            Edit e = list.get(i);
            // A copy of the loop variable, because the lambda needs an effectively final value.
            int index = i;
            Button b = Button.builder(Component.literal(e.name).withColor(e.colorInt()), btn -> {
                selected = index;
                rebuildWidgets();
            }).bounds(left, 30 + i * 22, 100, 20).build();
            // The current faction's button is disabled to mark it as selected.
            b.active = i != selected;
            addRenderableWidget(b);
        }

        Button newFaction = Button.builder(label("new_faction"), btn -> {
            // The new id is the largest existing id plus one, so ids 0, 2 and 5 give 6. The new
            // faction gets the placeholder's defaults and becomes selected.
            int id = list.stream().mapToInt(item -> item.id).max().orElse(-1) + 1;
            list.add(new Edit(new Faction(id, "Faction " + id, 0xFFFFFF, 1000, 1500,
                    500, List.of(), false, false)));
            selected = list.size() - 1;
            rebuildWidgets();
        }).bounds(left, 30 + Math.min(list.size(), 8) * 22, 100, 20).build();
        addRenderableWidget(newFaction);
        // Disabled at eight, matching the eight buttons column 1 can show.
        newFaction.active = list.size() < 8;

        // Column 2: fields of the selected faction
        Edit e = list.get(selected);
        int x = width / 2 - 100;
        int y = 30;
        box(x, y, "faction_name", e.name, 32, v -> e.name = v);
        // Seven characters leave room for a leading # before six hex digits. colorInt() strips the
        // #.
        box(x, y + 24, "faction_color", e.color, 7, v -> e.color = v);
        box(x, y + 48, "faction_default", e.def, 8, v -> e.def = v);
        box(x, y + 72, "faction_friendly", e.friendly, 8, v -> e.friendly = v);
        box(x, y + 96, "faction_hostile", e.hostile, 8, v -> e.hostile = v);
        addRenderableWidget(CycleButton.onOffBuilder(e.attackMonsters).create(
                x, y + 120, 150, 20,
                label("attack_monsters"),
                (btn, value) -> e.attackMonsters = value));
        addRenderableWidget(CycleButton.onOffBuilder(e.attackedByMonsters).create(
                x, y + 144, 150, 20,
                label("attacked_by_monsters"),
                (btn, value) -> e.attackedByMonsters = value));

        // Enemies on the right
        int enemyBase = width / 2 + 60;
        labels.add(new Label(label("enemies"), enemyBase, y - 12));
        int row = 0;
        for (Edit other : list) {
            // Every other faction gets a toggle in the enemy column, including any past the
            // eighth.
            if (other.id == e.id) {
                continue;
            }
            // The toggle starts from the current set and adds or removes the other faction's id.
            // Only the selected faction's set changes.
            addRenderableWidget(CycleButton.onOffBuilder(e.enemies.contains(other.id))
                    .create(enemyBase, y + row * 22, 150, 20,
                            Component.literal(other.name).withColor(other.colorInt()),
                            (btn, value) -> {
                                if (value) {
                                    e.enemies.add(other.id);
                                } else {
                                    e.enemies.remove(other.id);
                                }
                            }));
            row++;
        }

        int bottom = y + 180;
        Button delete = Button.builder(label("delete"),
                btn -> minecraft.setScreen(new ConfirmScreen(yes -> {
                    // Deletion is refused when only one faction remains. The removed id is also
                    // purged from every other faction's enemies.
                    if (yes && list.size() > 1) {
                        Edit removed = list.remove(selected);
                        list.forEach(o -> o.enemies.remove(removed.id));
                        selected = 0;
                    }
                    minecraft.setScreen(this);
                }, label("delete_faction_confirm"), Component.literal(e.name)))
        ).bounds(x, bottom, 72, 20).build();
        addRenderableWidget(delete);
        delete.active = list.size() > 1;

        addRenderableWidget(Button.builder(label("save"), btn -> {
            // Each Edit is built into a Faction here, so unparsable numbers and colors fall back
            // to defaults at save time rather than while typing.
            PacketDistributor.sendToServer(new Network.FactionList(Network.encode(
                    list.stream().map(Edit::build).toList()), false));
            // onClose() then decides between returning to the NPC and closing.
            onClose();
        }).bounds(x + 78, bottom, 72, 20).build());
        addRenderableWidget(Button.builder(label("cancel"),
                btn -> onClose()
        ).bounds(x + 156, bottom, 72, 20).build());
    }

    private void box(int x, int y, String key, String value, int max, Consumer<String> onChange) {
        labels.add(new Label(label(key), x, y + 6));
        // The label sits at x and the box starts 80 pixels to its right.
        EditBox box = new EditBox(font, x + 80, y, 70, 20, label(key));
        box.setMaxLength(max);
        box.setValue(value);
        // Set after setValue, so filling in the initial value does not call back into the Edit.
        box.setResponder(onChange);
        addRenderableWidget(box);
    }

    private static Component label(String key) {
        return Component.translatable(NexNPC.key("gui." + key));
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Ui.screen(g, width, height);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        // Drawn after super.render so the title and labels appear above the widgets.
        g.drawCenteredString(font, title, width / 2, 10, 0xFFDFE1E5);
        for (Label l : labels) {
            g.drawString(font, l.text(), l.x(), l.y(), 0xFFDFE1E5);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running while the editor is open.
        return false;
    }

    // Editable copy of a faction; numbers and color are kept as the typed text
    private static final class Edit {
        int id;
        String name;
        String color;
        String def;
        String friendly;
        String hostile;
        Set<Integer> enemies;
        boolean attackMonsters;
        boolean attackedByMonsters;

        Edit(Faction f) {
            id = f.id();
            name = f.name();
            // Stored as six upper-case hex digits, so 0xFF8800 gives "FF8800".
            color = String.format("%06X", f.color());
            def = String.valueOf(f.defaultPoints());
            friendly = String.valueOf(f.friendlyPoints());
            hostile = String.valueOf(f.hostilePoints());
            // A new set, so toggling enemies leaves the Faction's list untouched. Duplicate ids
            // collapse and insertion order is kept.
            enemies = new LinkedHashSet<>(f.enemies());
            attackMonsters = f.attackMonsters();
            attackedByMonsters = f.attackedByMonsters();
        }

        int colorInt() {
            try {
                // Masked to 24 bits: "#FF8800" gives 0xFF8800 and the seven-digit "1234567" gives
                // 0x234567. Text that isn't hex gives white.
                return Integer.parseInt(color.replace("#", ""), 16) & 0xFFFFFF;
            } catch (NumberFormatException ignored) {
                return 0xFFFFFF;
            }
        }

        Faction build() {
            // Number fields that don't parse take the same defaults the screen gives a new
            // faction: 1000, 1500 and 500.
            return new Faction(id, name, colorInt(), num(def, 1000), num(friendly, 1500),
                    num(hostile, 500), new ArrayList<>(enemies),
                    attackMonsters, attackedByMonsters).sanitized();
        }

        private static int num(String s, int def) {
            try {
                // The text is trimmed, so " 1200 " parses while "1,200" falls back to def.
                return Integer.parseInt(s.trim());
            } catch (NumberFormatException ignored) {
                return def;
            }
        }
    }

    private record Label(Component text, int x, int y) {
    }
}
