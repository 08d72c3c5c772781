/*
 * Edits one quest on the client, a page at a time, and writes every widget change straight into
 * the shared Quest object while setting a dirty flag. init computes the panel geometry, adds the
 * side tabs, builds the current page through one of four page builders, then adds the delete, save
 * and cancel controls. Changes that alter the layout call rebuildWidgets, which runs init again,
 * so the label and icon lists are rebuilt each time. Sub-screens such as pickers and the objective
 * editor return to this same instance, so the chosen page and the dirty flag persist across them.
 * Save encodes the quest, sends it to the server and hands a copy to the manager screen.
 */
package ralvavik.nexnpc.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import ralvavik.nexnpc.NexNPC;
import ralvavik.nexnpc.dialog.Conversation;
import ralvavik.nexnpc.entity.NpcSettings;
import ralvavik.nexnpc.faction.Faction;
import ralvavik.nexnpc.network.QuestNet;
import ralvavik.nexnpc.quest.Quest;
import ralvavik.nexnpc.quest.QuestText;

/** Quest editor: one page at a time, sent to the server on Save. */
public class QuestEditScreen extends Screen {
    /**
     * Width of the tab strip on the left; the content area starts SIDE + 8 pixels right of the
     * panel edge.
     */
    private static final int SIDE = 40;
    /**
     * Matched to Page.values() by position: tab i gets ICONS[i], so this order must follow the
     * enum order.
     */
    private static final String[] ICONS = {"general", "objectives", "rewards", "settings"};

    private enum Page { GENERAL, OBJECTIVES, REWARDS, RULES }

    /**
     * Plain text drawn in render at a fixed position; these are not widgets, so they are collected
     * during layout instead.
     */
    private record Label(Component text, int x, int y) {}

    /**
     * Supplies categories, factions, quests, NPCs, dialogs and mark data to the pages, and
     * receives the quest on save and delete.
     */
    final QuestManagerScreen manager;
    final Quest quest;

    private Page page = Page.GENERAL;
    private final List<Label> labels = new ArrayList<>();
    /**
     * render looks up the item by the stored index every frame, so any change to the item list
     * must rebuild this list; the remove and add actions do that through rebuildWidgets.
     */
    private final List<int[]> icons = new ArrayList<>(); // x, y, index into quest.rewards.items

    /**
     * Panel bounds, content origin, top of the page body, the two column x positions and the
     * column width, all recomputed in init.
     */
    private int px0, py0, px1, py1, cx0, top, colA, colB, cw;
    /**
     * Set by every edit callback and cleared only by save; it drives the unsaved marker and the
     * discard prompt.
     */
    private boolean dirty;

    public QuestEditScreen(QuestManagerScreen manager, Quest quest) {
        super(Component.literal(quest.name));
        this.manager = manager;
        this.quest = quest;
    }

    private static Component tr(String key) {
        return Component.translatable(NexNPC.key("qedit." + key));
    }

    @Override
    protected void init() {
        // init runs again on every rebuild and whenever this screen is shown again, so without
        // clearing, labels and icons would pile up.
        labels.clear();
        icons.clear();

        // The panel is capped at 480 by 256 and kept 6 pixels inside the screen; a 400 by 240
        // screen gives pw 388, ph 228, px0 6, py0 6.
        int pw = Math.min(width - 12, 480);
        int ph = Math.min(height - 12, 256);
        px0 = (width - pw) / 2;
        py0 = (height - ph) / 2;
        px1 = px0 + pw;
        py1 = py0 + ph;
        cx0 = px0 + SIDE + 8;
        top = py0 + 30;
        colA = cx0;
        // Column width is half the content width minus gaps, held between 100 and 170; pw 480
        // gives (480 - 48 - 16) / 2 = 208, capped to 170, while pw 388 gives 162.
        cw = Math.max(100, Math.min(170, (px1 - 8 - colA - 8) / 2));
        colB = colA + cw + 8;

        var pages = Page.values();
        // Tab height is an equal share of the panel height, at most 32; ph 256 gives 61, capped to
        // 32, and ph 100 gives 22.
        int tab = Math.min(32, (ph - 10) / pages.length);
        for (int i = 0; i < pages.length; i++) {
            addRenderableWidget(new TabButton(px0 + 3, py0 + 5 + i * tab, tab - 2, pages[i], ICONS[i]));
        }

        switch (page) {
            case GENERAL -> general();
            case OBJECTIVES -> objectives();
            case REWARDS -> rewards();
            case RULES -> rules();
        }

        // Top of the footer row holding delete, save and cancel.
        int by = py1 - 26;
        // Confirming deletes through the manager and returns there; declining returns to this
        // instance, so the open page is kept.
        addRenderableWidget(new IconButton(cx0 + 2, by + 2, 16, 16, "trash", 0xFFE5534B,
                () -> minecraft.setScreen(new ConfirmScreen(yes -> {
                    if (yes) {
                        manager.delete(quest);
                        minecraft.setScreen(manager);
                    } else {
                        minecraft.setScreen(this);
                    }
                }, Component.translatable(NexNPC.key("quest.delete_confirm")), Component.literal(quest.name))),
                Component.translatable(NexNPC.key("quest.menu.delete"))));
        // Save and cancel sit centred on the content area, each 80 wide with a 4 pixel gap.
        int center = (cx0 + px1) / 2;
        addRenderableWidget(Button.builder(Component.translatable(NexNPC.key("gui.save")), b -> save())
                .bounds(center - 82, by, 80, 20).build());
        addRenderableWidget(Button.builder(Component.translatable(NexNPC.key("gui.cancel")), b -> onClose())
                .bounds(center + 2, by, 80, 20).build());
    }

    private void general() {
        labels.add(new Label(tr("name"), colA, top + 6));
        // Spans both columns, leaving 60 pixels on the left for its label.
        var name = new EditBox(font, colA + 60, top, cw * 2 + 8 - 60, 20, tr("name"));
        name.setMaxLength(64);
        name.setValue(quest.name);
        name.setResponder(v -> { quest.name = v; dirty = true; });
        addRenderableWidget(name);

        List<String> cats = manager.categories();
        // A category missing from the manager's list is added so the cycle button can start on the
        // quest's current value.
        if (!cats.contains(quest.category)) cats.add(quest.category);
        addRenderableWidget(CycleButton.builder(Component::literal)
                .withValues(cats).withInitialValue(quest.category)
                .create(colA, top + 24, cw * 2 + 8 - 24, 20, tr("category"), (b, v) -> {
                    quest.category = v;
                    dirty = true;
                }));
        // Blank input leaves the category as it was; otherwise the raw text goes to the manager
        // but the quest stores the trimmed text, and returning here runs init, so the cycle button
        // is rebuilt with the new list.
        addRenderableWidget(Button.builder(Component.literal("+"),
                b -> minecraft.setScreen(new NameScreen(this, Component.translatable(NexNPC.key("gui.new_category")), "",
                        v -> {
                            if (!v.isBlank()) {
                                manager.addCategory(v);
                                quest.category = v.trim();
                                dirty = true;
                            }
                            minecraft.setScreen(this);
                        })))
                .bounds(colA + cw * 2 + 8 - 20, top + 24, 20, 20).build());

        int fw = cw * 2 + 8;
        labels.add(new Label(tr("description"), colA, top + 50));
        var desc = new MultiLineEditBox(font, colA, top + 60, fw, 64, tr("description.hint"), tr("description"));
        desc.setCharacterLimit(600);
        desc.setValue(quest.description);
        desc.setValueListener(v -> { quest.description = v; dirty = true; });
        addRenderableWidget(desc);

        labels.add(new Label(tr("complete_text"), colA, top + 130));
        // Fills the space down to 46 pixels above the panel bottom, but never less than 24 pixels
        // tall.
        var done = new MultiLineEditBox(font, colA, top + 140, fw, Math.max(24, py1 - 46 - (top + 140)),
                tr("complete_text.hint"), tr("complete_text"));
        done.setCharacterLimit(300);
        done.setValue(quest.completeText);
        done.setValueListener(v -> { quest.completeText = v; dirty = true; });
        addRenderableWidget(done);
    }

    private void objectives() {
        int fw = cw * 2 + 8;
        int y = top;
        // One row per objective: a wide button opens its editor, then a move-up button and a
        // remove button on the right.
        for (int i = 0; i < quest.objectives.size(); i++) {
            var o = quest.objectives.get(i);
            // Each row's buttons capture their own index; every reorder or removal rebuilds the
            // page, so the captured indices always match the list.
            int index = i;
            Component text = Component.literal((i + 1) + ". ")
                    .append(o.type.label().copy().withStyle(ChatFormatting.GRAY))
                    .append("  ").append(QuestText.line(o, 0));
            addRenderableWidget(Button.builder(text,
                    b -> minecraft.setScreen(new ObjectiveScreen(this, o, () -> dirty = true)))
                    .bounds(colA, y, fw - 48, 20).tooltip(Tooltip.create(tr("objective.edit"))).build());
            // Removing and reinserting at index - 1 swaps the row with the one above it.
            var up = Button.builder(Component.literal("▲"), b -> {
                quest.objectives.remove(index);
                quest.objectives.add(index - 1, o);
                dirty = true;
                rebuildWidgets();
            }).bounds(colA + fw - 44, y, 20, 20).build();
            // Disabled on the first row, so index - 1 can never be -1.
            up.active = i > 0;
            addRenderableWidget(up);
            addRenderableWidget(Button.builder(Component.literal("✖"), b -> {
                quest.objectives.remove(index);
                dirty = true;
                rebuildWidgets();
            }).bounds(colA + fw - 20, y, 20, 20).build());
            y += 24;
        }
        // The label shows the current count against Quest.MAX_OBJECTIVES, and the button is
        // disabled once that limit is reached.
        var add = Button.builder(tr("objective.add").copy()
                        .append(" (" + quest.objectives.size() + "/" + Quest.MAX_OBJECTIVES + ")"),
                b -> {
                    // The new objective is appended before its editor opens, so it is already part
                    // of the quest while it is being edited.
                    var o = new Quest.Objective();
                    quest.objectives.add(o);
                    dirty = true;
                    minecraft.setScreen(new ObjectiveScreen(this, o, () -> dirty = true));
                })
                .bounds(colA, y + 4, 200, 20).build();
        add.active = quest.objectives.size() < Quest.MAX_OBJECTIVES;
        addRenderableWidget(add);
        if (quest.objectives.isEmpty()) {
            labels.add(new Label(tr("objective.none"), colA, y + 32));
        }
    }

    private void rewards() {
        var r = quest.rewards;
        int y = top;

        // Items: icon + name + count box + remove button per row, plus add buttons under the list.
        labels.add(new Label(tr("reward.items"), colA, y));
        y += 12;
        for (int i = 0; i < r.items.size(); i++) {
            ItemStack s = r.items.get(i);
            int index = i;
            // Records the icon position and the item index for render, which draws the stack and
            // its tooltip.
            icons.add(new int[]{colA + 2, y + 2, i});
            // Trims the item name to cw - 80 pixels so it stays clear of the count box and remove
            // button.
            labels.add(new Label(Component.literal(font.plainSubstrByWidth(s.getHoverName().getString(), cw - 80)),
                    colA + 22, y + 6));
            // The count is clamped to 1..99; typing 150 stores 99 and typing 0 stores 1, though
            // the box keeps the typed text.
            number(colA + cw - 64, y, 40, s.getCount(), v -> s.setCount(Mth.clamp(v, 1, 99)));
            addRenderableWidget(Button.builder(Component.literal("✖"), b -> {
                r.items.remove(index);
                dirty = true;
                rebuildWidgets();
            }).bounds(colA + cw - 20, y, 20, 20).build());
            y += 22;
        }
        // Both add buttons appear only while the item list is below Quest.MAX_REWARD_ITEMS.
        if (r.items.size() < Quest.MAX_REWARD_ITEMS) {
            addRenderableWidget(Button.builder(tr("reward.hand"), b -> {
                        // Adds a copy of the main-hand stack, count included; an empty hand adds
                        // nothing, but the page still rebuilds.
                        ItemStack held = minecraft.player.getMainHandItem();
                        if (!held.isEmpty()) {
                            r.items.add(held.copy());
                            dirty = true;
                        }
                        rebuildWidgets();
                    })
                    .bounds(colA, y + 2, cw / 2 - 2, 20)
                    .tooltip(Tooltip.create(tr("reward.hand.desc"))).build());
            addRenderableWidget(Button.builder(tr("reward.pick"), b -> minecraft.setScreen(new ListPickerScreen(
                            this, tr("reward.pick"), ListPickerScreen.items(), id -> {
                                // An empty or unparseable id adds nothing; a valid id adds a
                                // single-count stack of that item.
                                var rl = ResourceLocation.tryParse(id);
                                if (rl != null && !id.isEmpty()) {
                                    r.items.add(new ItemStack(BuiltInRegistries.ITEM.get(rl)));
                                    dirty = true;
                                }
                                minecraft.setScreen(this);
                            })))
                    .bounds(colA + cw / 2 + 2, y + 2, cw / 2 - 2, 20).build());
        }

        // Right column: xp, faction dropdown, points, command.
        int x = colB;
        y = top + 12;
        labels.add(new Label(tr("reward.xp"), x, y + 6));
        // XP below zero is stored as 0, while points are stored unclamped and may be negative.
        number(x + cw - 60, y, 60, r.xp, v -> r.xp = Math.max(0, v));
        y += 24;

        // -1 means no faction and comes first; a reward naming a faction that no longer exists is
        // reset to -1 so the cycle's initial value is in its list.
        List<Integer> ids = new ArrayList<>();
        ids.add(-1);
        for (Faction f : manager.factions) ids.add(f.id());
        if (!ids.contains(r.faction)) r.faction = -1;
        // Shows the faction name in its colour, or "?" if no faction in the list has that id.
        addRenderableWidget(CycleButton.<Integer>builder(id -> id < 0
                        ? tr("none")
                        : manager.factions.stream().filter(f -> f.id() == id).findFirst()
                                .map(f -> Component.literal(f.name()).withColor(f.color()))
                                .orElse(Component.literal("?")))
                .withValues(ids).withInitialValue(r.faction)
                .create(x, y, cw, 20, tr("reward.faction"), (b, v) -> {
                    r.faction = v;
                    dirty = true;
                }));
        y += 24;

        labels.add(new Label(tr("reward.points"), x, y + 6));
        number(x + cw - 60, y, 60, r.points, v -> r.points = v);
        y += 24;

        labels.add(new Label(tr("reward.command"), x, y));
        var cmd = new EditBox(font, x, y + 10, cw, 20, tr("reward.command"));
        cmd.setMaxLength(256);
        cmd.setHint(Component.translatable(NexNPC.key("rules.command.hint")).withStyle(ChatFormatting.DARK_GRAY));
        cmd.setValue(r.command);
        cmd.setResponder(v -> {
            r.command = v;
            dirty = true;
        });
        addRenderableWidget(cmd);
    }

    private void rules() {
        var r = quest.rules;
        int y = top;

        List<Integer> ids = new ArrayList<>();
        ids.add(-1);
        // The quest itself is left out of the follow-up choices, and a stale follow-up id is reset
        // to -1 (none).
        for (Quest q : manager.quests) if (q.id != quest.id) ids.add(q.id);
        if (!ids.contains(r.next)) r.next = -1;
        addRenderableWidget(CycleButton.<Integer>builder(id -> {
                    // A negative id or an id the manager cannot resolve both display as none.
                    Quest q = id < 0 ? null : manager.get(id);
                    return q == null ? tr("none") : Component.literal(q.category + " » " + q.name);
                })
                .withValues(ids).withInitialValue(r.next)
                .create(colA, y, cw * 2 + 8, 20, tr("next"), (b, v) -> {
                    r.next = v;
                    dirty = true;
                }));
        y += 24;

        cycle(colA, y, Quest.Repeat.values(), r.repeat, "repeat", v -> r.repeat = v);
        // Rebuilds, as completion does, since the turn-in NPC box below depends on both.
        cycle(colB, y, Quest.Compass.values(), r.compass, "compass", v -> {
            r.compass = v;
            rebuildWidgets();
        });
        y += 24;

        cycle(colA, y, Quest.Completion.values(), r.completion, "completion", v -> {
            r.completion = v;
            rebuildWidgets();
        });
        // The turn-in NPC box appears only when completion or the compass uses an NPC; both cycles
        // above rebuild, so the box shows or hides as they change.
        if (r.completion == Quest.Completion.NPC || r.compass == Quest.Compass.NPC) {
            npcBox(colB, y, r.turnIn, v -> r.turnIn = v);
        }
        y += 24;

        labels.add(new Label(tr("time_limit"), colA, y + 6));
        // A time limit below zero is stored as 0.
        number(colA + cw - 60, y, 60, r.timeLimit, v -> r.timeLimit = Math.max(0, v));
        toggle(colB, y, r.party, "party", v -> r.party = v);
        y += 24;

        toggle(colA, y, r.ordered, "ordered", v -> r.ordered = v);
        toggle(colB, y, r.abandon, "abandon", v -> r.abandon = v);
        y += 24;

        int req = r.requires.size();
        // The button text shows how many requirements are set, and nothing extra when there are
        // none.
        addRenderableWidget(Button.builder(tr("requires").copy().append(req > 0 ? " (" + req + ")" : ""),
                        b -> {
                            // Marked dirty as soon as the editor opens, because the requirement
                            // list itself is handed to DialogRuleScreen for editing.
                            dirty = true;
                            List<Conversation> convs = new ArrayList<>();
                            // Builds a Conversation for each entry in the manager's dialog map,
                            // passing the id, the name and an empty string.
                            manager.dialogs.forEach((id, n) -> convs.add(Conversation.create(id, n, "")));
                            minecraft.setScreen(new DialogRuleScreen(this, r.requires, null,
                                    manager.factions, convs));
                        })
                .bounds(colA, y, cw, 20).tooltip(Tooltip.create(tr("requires.desc"))).build());
        Map<Integer, String> groups = ClientMarks.groups();
        // An unknown mark group falls back to the first known key, or 0 when there are none; with
        // none, that 0 is the cycle's only value, since a cycle button needs one.
        if (!groups.containsKey(r.markGroup)) r.markGroup = groups.keySet().stream().findFirst().orElse(0);
        addRenderableWidget(CycleButton.<Integer>builder(id -> Component.literal(groups.getOrDefault(id, "?")))
                .withValues(groups.isEmpty() ? List.of(r.markGroup) : List.copyOf(groups.keySet()))
                .withInitialValue(r.markGroup)
                .withTooltip(v -> Tooltip.create(tr("mark_group.desc")))
                .create(colB, y, cw, 20, tr("mark_group"), (b, v) -> {
                    r.markGroup = v;
                    dirty = true;
                }));
        y += 28;

        labels.add(new Label(tr("fail"), colA, y));
        y += 12;
        int fx = colA;
        for (var f : Quest.Fail.values()) {
            // Each toggle takes a third of the two-column width minus gaps; with cw 170 that is
            // (348 - 8) / 3 = 113 pixels, with each next one 117 pixels further right.
            int w = (cw * 2 + 8 - 8) / 3;
            addRenderableWidget(CycleButton.onOffBuilder(r.fail.contains(f))
                    .create(fx, y, w, 20, f.label(), (b, v) -> {
                        // Switching on adds this failure condition to the rule's set, and
                        // switching off removes it.
                        if (v) r.fail.add(f);
                        else r.fail.remove(f);
                        dirty = true;
                    }));
            fx += w + 4;
        }
    }

    /**
     * A text field plus a picker button that both write through the same setter; a picker
     * returning an empty id leaves the value alone.
     */
    void npcBox(int x, int y, String value, Consumer<String> set) {
        var box = new EditBox(font, x, y, cw - 22, 20, tr("npc"));
        box.setMaxLength(64);
        box.setHint(tr("npc.hint").copy().withStyle(ChatFormatting.DARK_GRAY));
        box.setValue(value);
        box.setResponder(v -> {
            set.accept(v);
            dirty = true;
        });
        addRenderableWidget(box);
        addRenderableWidget(Button.builder(Component.literal("▼"),
                        b -> minecraft.setScreen(new ListPickerScreen(this, tr("npc.pick"),
                                ListPickerScreen.ids(manager.npcs, ""), v -> {
                                    if (!v.isEmpty()) {
                                        set.accept(v);
                                        dirty = true;
                                    }
                                    minecraft.setScreen(this);
                                })))
                .bounds(x + cw - 20, y, 20, 20).tooltip(Tooltip.create(tr("npc.pick"))).build());
    }

    /**
     * Tooltips come from the translation key built as the value's group, then its serialized name,
     * then ".desc".
     */
    private <T extends NpcSettings.Labeled> void cycle(int x, int y, T[] values, T value, String key, Consumer<T> set) {
        addRenderableWidget(CycleButton.<T>builder(NpcSettings.Labeled::label)
                .withValues(values).withInitialValue(value)
                .withTooltip(v -> Tooltip.create(Component.translatable(
                        NexNPC.key(v.group() + "." + v.getSerializedName() + ".desc"))))
                .create(x, y, cw, 20, tr(key), (b, v) -> {
                    set.accept(v);
                    dirty = true;
                }));
    }

    private void toggle(int x, int y, boolean value, String key, Consumer<Boolean> set) {
        addRenderableWidget(CycleButton.onOffBuilder(value)
                .withTooltip(v -> Tooltip.create(tr(key + ".desc")))
                .create(x, y, cw, 20, tr(key), (b, v) -> {
                    set.accept(v);
                    dirty = true;
                }));
    }

    /**
     * Integer field whose setter receives each edit that parses as an int and marks the quest
     * dirty.
     */
    void number(int x, int y, int w, int value, IntConsumer set) {
        EditBox box = new EditBox(font, x, y, w, 20, Component.empty());
        box.setMaxLength(9);
        box.setValue(String.valueOf(value));
        // Allowing an empty box or a lone minus sign lets the user clear the field or start a
        // negative number; those fail to parse and are ignored, so the last valid value stays.
        box.setFilter(s -> s.isEmpty() || s.equals("-") || s.matches("-?\\d{1,9}"));
        box.setResponder(s -> {
            try {
                // At most 9 digits pass the filter, so the largest value is 999,999,999, which
                // fits in an int and cannot overflow here.
                set.accept(Integer.parseInt(s));
                dirty = true;
            } catch (NumberFormatException ignored) {
            }
        });
        addRenderableWidget(box);
    }

    private void save() {
        var tag = new CompoundTag();
        // Sends a one-quest list under the "quests" key, encoded with the level's registry access.
        tag.put("quests", QuestNet.encode(List.of(quest), minecraft.level.registryAccess()));
        PacketDistributor.sendToServer(new QuestNet.Data(tag));
        // The manager receives quest.copy(), and dirty is cleared before leaving so nothing
        // prompts later.
        manager.saved(quest.copy());
        dirty = false;
        minecraft.setScreen(manager);
    }

    @Override
    public void onClose() {
        // With no edits this returns straight to the manager; otherwise a prompt asks whether to
        // discard, and declining comes back to this screen.
        if (!dirty) {
            minecraft.setScreen(manager);
            return;
        }
        minecraft.setScreen(new ConfirmScreen(yes -> minecraft.setScreen(yes ? manager : this),
                Component.translatable(NexNPC.key("canvas.discard")),
                Component.translatable(NexNPC.key("canvas.discard.desc"))));
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Layers, bottom to top: a shadow offset by 4 pixels, the border, the panel, the tab strip
        // and its divider, then the header and footer bars with their dividers.
        renderTransparentBackground(g);
        g.fill(px0 + 4, py0 + 4, px1 + 4, py1 + 4, 0x80000000);
        g.fill(px0 - 1, py0 - 1, px1 + 1, py1 + 1, 0xFF393B40);
        g.fill(px0, py0, px1, py1, 0xFF1E1F22);
        g.fill(px0, py0, px0 + SIDE + 2, py1, 0xFF2B2D30);
        g.fill(px0 + SIDE + 2, py0, px0 + SIDE + 3, py1, 0xFF393B40);
        g.fill(cx0 - 5, py0, px1, py0 + 24, 0xFF2B2D30);
        g.fill(cx0 - 5, py0 + 24, px1, py0 + 25, 0xFF393B40);
        g.fill(cx0 - 5, py1 - 32, px1, py1 - 31, 0xFF393B40);
        g.fill(cx0 - 5, py1 - 31, px1, py1, 0xFF2B2D30);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Widgets are drawn first, so the title, labels, icons and unsaved note all draw on top of
        // them.
        super.render(g, mouseX, mouseY, partialTick);
        g.drawString(font, tr("page." + page.name().toLowerCase()), cx0, py0 + 8, 0xFFDFE1E5, false);
        // The colour-formatted quest name is cut to 180 pixels, followed by the quest id, and
        // right-aligned in the header.
        String name = font.plainSubstrByWidth(NpcSettings.colored(quest.name).getString(), 180) + " | #" + quest.id;
        g.drawString(font, name, px1 - 10 - font.width(name), py0 + 8, 0xFFFFD37F, false);

        for (Label l : labels) {
            g.drawString(font, l.text(), l.x(), l.y(), 0xFF9DA0A8, false);
        }
        for (int[] i : icons) {
            ItemStack s = quest.rewards.items.get(i[2]);
            g.fill(i[0] - 1, i[1] - 1, i[0] + 17, i[1] + 17, 0xFF000000);
            g.renderItem(s, i[0], i[1]);
            // The tooltip appears only while the pointer is inside the 16 by 16 icon.
            if (mouseX >= i[0] && mouseX < i[0] + 16 && mouseY >= i[1] && mouseY < i[1] + 16) {
                g.renderTooltip(font, s, mouseX, mouseY);
            }
        }
        if (dirty) {
            g.drawString(font, Component.translatable(NexNPC.key("canvas.unsaved")), cx0 + 24, py1 - 20,
                    0xFFFFB74D, false);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Side tab that switches the page; the open tab gets a lighter fill and a light bar along its
     * left edge.
     */
    private final class TabButton extends AbstractButton {
        private final Page target;
        private final String icon;

        TabButton(int x, int y, int h, Page target, String icon) {
            super(x, y, SIDE - 2, h, tr("page." + target.name().toLowerCase()));
            this.target = target;
            this.icon = icon;
            setTooltip(Tooltip.create(getMessage()));
        }

        @Override
        public void onPress() {
            // The page is set before the rebuild so init builds the new page.
            page = target;
            rebuildWidgets();
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            boolean open = page == target;
            if (open) g.fill(getX(), getY(), getX() + width, getY() + height, 0xFF43454A);
            else if (isHovered()) g.fill(getX(), getY(), getX() + width, getY() + height, 0xFF35373B);
            if (open) g.fill(getX(), getY(), getX() + 2, getY() + height, 0xFFDFE1E5);
            int c = open ? 0xFFFFFFFF : 0xFF9DA0A8;
            RenderSystem.enableBlend();
            // Splits the colour into red, green and blue to tint the icon; 0xFF9DA0A8 gives
            // 157/255, 160/255 and 168/255.
            RenderSystem.setShaderColor((c >> 16 & 255) / 255f, (c >> 8 & 255) / 255f, (c & 255) / 255f, 1f);
            // Draws the whole 64 by 64 icon texture scaled down to 16 by 16, centred in the tab.
            g.blit(Ui.icon(icon), getX() + (width - 16) / 2, getY() + (height - 16) / 2, 16, 16,
                    0, 0, 64, 64, 64, 64);
            // Resets the tint so later drawing is not coloured.
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }
}
