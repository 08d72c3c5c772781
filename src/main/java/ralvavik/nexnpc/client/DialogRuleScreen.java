/*
 * Client screen for editing the conditions and, optionally, the actions of a dialog rule set, with
 * each column capped at four rules. Edits go straight into the rule lists passed to the
 * constructor, and the screen holds no separate copy. Each row has a type picker, a remove button
 * and an options row whose widgets depend on the rule's type name. Adding, removing or picking
 * rebuilds the widgets, so the rows always match the current list contents. Advancement choices
 * are fetched from the server on first use and cached in static fields; `advancements` stores the
 * reply and then opens any picker that was waiting for it.
 */
package ralvavik.nexnpc.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import ralvavik.nexnpc.NexNPC;
import ralvavik.nexnpc.dialog.Conversation;
import ralvavik.nexnpc.entity.NpcSettings;
import ralvavik.nexnpc.faction.Faction;
import ralvavik.nexnpc.network.PlayerNet;

public class DialogRuleScreen extends Screen {

    /**
     * Largest number of rules per column; the add button is disabled once a column holds this
     * many.
     */
    private static final int MAX = 4;
    /**
     * Vertical pitch of one rule: a 20px type row, then an options row 22px below it, plus a gap.
     * For example, the third rule (i = 2) starts at 44 + 2 * 48 = 140.
     */
    private static final int ROW = 48;

    /**
     * Screen that `onClose` returns to.
     */
    private final Screen back;
    /**
     * Condition and action lists are mutated in place; a null action list means requirements-only
     * mode, with one centred column and a different title.
     */
    private final List<Conversation.Rule<Conversation.ConditionType>> conditions;
    private final List<Conversation.Rule<Conversation.ActionType>> actions;
    private final List<Faction> factions;
    private final List<Conversation> conversations;

    /**
     * Item slots collected while widgets are built and drawn in `render`, since they are not
     * widgets themselves.
     */
    private final List<Icon> icons = new ArrayList<>();

    // Advancement list, requested from the server on first use
    private static List<ListPickerScreen.Entry> advancementList;
    /**
     * Static, so the cache outlives this screen instance; until `advancements` runs it is empty
     * and labels fall back to raw ids.
     */
    private static Map<String, Component> advancementNames = new HashMap<>();
    /**
     * Holds at most one picker opener; a second click before the reply arrives replaces the first.
     */
    private static Runnable pending;

    /** Drops the cached advancement list and any waiting picker. */
    public static void reset() {
        // The next advancement button click sends a fresh request.
        advancementList = null;
        advancementNames = new HashMap<>();
        pending = null;
    }

    /** Server reply: builds the advancement entries and opens a picker that was waiting for them. */
    public static void advancements(ListTag list) {
        var mc = Minecraft.getInstance();
        // Without a loaded level there is no registry access for parsing, so the reply is dropped
        // and any pending opener stays queued.
        if (mc.level == null) return;
        List<ListPickerScreen.Entry> out = new ArrayList<>();
        Map<String, Component> names = new HashMap<>();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.getCompound(i);
            Component title;
            try {
                // Titles that fail to parse fall back to the advancement id
                title = Component.Serializer.fromJson(e.getString("title"), mc.level.registryAccess());
            } catch (RuntimeException ex) {
                title = null;
            }
            // Covers both a parse exception and a null result from the parser.
            if (title == null) title = Component.literal(e.getString("id"));
            // A missing icon entry yields an empty stack, which the picker receives as its icon.
            ItemStack icon = e.contains("icon")
                    ? ItemStack.parseOptional(mc.level.registryAccess(), e.getCompound("icon"))
                    : ItemStack.EMPTY;
            String id = e.getString("id");
            // The picker label shows the title followed by the id in dark grey; `names` keeps the
            // bare title for the rule button.
            out.add(new ListPickerScreen.Entry(id,
                    title.copy().append(Component.literal("  " + id).withStyle(ChatFormatting.DARK_GRAY)),
                    icon));
            names.put(id, title);
        }
        // Entries are sorted case-insensitively by their full label text, id suffix included.
        out.sort((a, b) -> a.label().getString().compareToIgnoreCase(b.label().getString()));
        advancementList = out;
        advancementNames = names;
        // `pending` is cleared before running, so one reply opens the picker at most once.
        Runnable r = pending;
        pending = null;
        if (r != null) r.run();
    }

    /**
     * An item to draw at screen coordinates, inside an 18px black frame.
     */
    private record Icon(ItemStack stack, int x, int y) {}

    /** Button that opens a list picker and hands a non-empty choice to {@code set}. */
    private void pick(int x, int y, int w, Component label, Component title,
                      Supplier<List<ListPickerScreen.Entry>> entries, Consumer<String> set) {
        // Entries are fetched only when clicked, so the list reflects the current data. An empty
        // choice leaves the value unchanged. Returning to this screen rebuilds the widgets, so the
        // new value shows at once.
        addRenderableWidget(Button.builder(label,
                        b -> minecraft.setScreen(new ListPickerScreen(this, title, entries.get(), v -> {
                            if (!v.isEmpty()) set.accept(v);
                            minecraft.setScreen(this);
                        })))
                .bounds(x, y, w, 20).build());
    }

    public DialogRuleScreen(Screen back, List<Conversation.Rule<Conversation.ConditionType>> conditions,
                            List<Conversation.Rule<Conversation.ActionType>> actions, List<Faction> factions,
                            List<Conversation> conversations) {
        // The title key depends on the mode: requirements-only when no action list is given.
        super(Component.translatable(NexNPC.key(actions == null ? "rules.requires_title" : "rules.title")));
        this.back = back;
        this.conditions = conditions;
        this.actions = actions;
        this.factions = factions;
        this.conversations = conversations;
    }

    @Override
    protected void init() {
        // Cleared first, because `init` runs again on every rebuild and would otherwise stack
        // duplicate icons.
        icons.clear();
        if (actions == null) {
            // One 200px column centred on the screen; in two-column mode the columns sit at -205
            // and +5 from the centre, leaving a 10px gap.
            column(width / 2 - 100, conditions, Conversation.ConditionType.values(), Conversation.ConditionType.HAS_ITEM);
        } else {
            column(width / 2 - 205, conditions, Conversation.ConditionType.values(), Conversation.ConditionType.HAS_ITEM);
            column(width / 2 + 5, actions, Conversation.ActionType.values(), Conversation.ActionType.GIVE_ITEM);
        }
        // Done button centred 28px above the bottom edge.
        addRenderableWidget(Button.builder(Component.translatable(NexNPC.key("gui.done")),
                        b -> onClose())
                .bounds(width / 2 - 50, height - 28, 100, 20).build());
    }

    /**
     * `def` is the type given to newly added rules and also selects the add button's label.
     */
    private <T extends NpcSettings.Labeled> void column(int x, List<Conversation.Rule<T>> rules, T[] types, T def) {
        int y = 44;
        for (int i = 0; i < rules.size(); i++) {
            // Each rule is placed ROW pixels below the previous one, starting at y = 44.
            row(x, y + i * ROW, rules, rules.get(i), types);
        }
        Button add = Button.builder(Component.translatable(NexNPC.key(def instanceof Conversation.ConditionType
                        ? "rules.add_condition" : "rules.add_action")),
                b -> {
                    // The new rule starts with the default type and whatever defaults `Rule` gives
                    // it; the rebuild places the add button below it.
                    rules.add(new Conversation.Rule<>(def));
                    rebuildWidgets();
                }).bounds(x, y + rules.size() * ROW, 200, 20).build();
        // With four rules the button is still shown, but disabled.
        add.active = rules.size() < MAX;
        addRenderableWidget(add);
    }

    private <T extends NpcSettings.Labeled> void row(int x, int y, List<Conversation.Rule<T>> rules,
                                                     Conversation.Rule<T> rule, T[] types) {
        // Type picker, listing only the types that are available
        Component typeTitle = Component.translatable(NexNPC.key("rules.type"));
        // The type button is 176px wide, leaving x + 180 for the 20px remove button. Only types
        // that pass the availability check are offered.
        pick(x, y, 176, typeTitle.copy().append(": ").append(rule.type.label()), typeTitle, () -> {
            List<ListPickerScreen.Entry> out = new ArrayList<>();
            for (T t : types) {
                if (Pokemon.available(t)) {
                    out.add(new ListPickerScreen.Entry(t.getSerializedName(), t.label(), ItemStack.EMPTY));
                }
            }
            return out;
        }, v -> {
            // An unknown name leaves the type unchanged.
            for (T t : types) if (t.getSerializedName().equals(v)) rule.type = t;
        });
        // Removes this rule from the shared list and rebuilds, which shifts later rows up by one
        // ROW.
        addRenderableWidget(Button.builder(Component.literal("✖"),
                        b -> { rules.remove(rule); rebuildWidgets(); })
                .bounds(x + 180, y, 20, 20).build());

        int dy = y + 22;
        // The options editor is chosen by the serialized type name. The checks run in order and
        // the first match wins, so a name ending in "item" never reaches the prefix tests below.
        String type = rule.type.getSerializedName();
        if (type.endsWith("item")) {
            // The icon sits 2px inside the 20px options row, to the left of the search button.
            icons.add(new Icon(rule.item, x + 2, dy + 2));
            addRenderableWidget(Button.builder(Component.translatable(NexNPC.key("rules.search_item")),
                            b -> minecraft.setScreen(new ListPickerScreen(this,
                                    Component.translatable(NexNPC.key("rules.search_item")),
                                    ListPickerScreen.items(), v -> {
                                // The current count is kept when the item is replaced: a rule
                                // holding 5 of something becomes 5 of the new item, and an empty
                                // rule starts at 1. Unlike `pick`, an empty choice clears the
                                // item.
                                ResourceLocation rl = v.isEmpty() ? null : ResourceLocation.tryParse(v);
                                int count = rule.item.isEmpty() ? 1 : rule.item.getCount();
                                rule.item = rl == null ? ItemStack.EMPTY
                                        : new ItemStack(BuiltInRegistries.ITEM.get(rl), count);
                                minecraft.setScreen(this);
                            })))
                    .bounds(x + 22, dy, 64, 20)
                    .tooltip(Tooltip.create(Component.translatable(NexNPC.key("rules.search_item.desc")))).build());
            addRenderableWidget(Button.builder(Component.translatable(NexNPC.key("rules.hand_short")),
                            b -> {
                                var held = minecraft.player.getMainHandItem();
                                if (!held.isEmpty()) {
                                    // Copies the held stack with its count clamped to 1..99, so a
                                    // stack of 64 stays at 64 and the player's own stack is not
                                    // touched.
                                    rule.item = held.copyWithCount(Math.max(1, Math.min(99, held.getCount())));
                                }
                                // Rebuilds so the icon and the count box show the new stack.
                                rebuildWidgets();
                            })
                    .bounds(x + 88, dy, 44, 20)
                    .tooltip(Tooltip.create(Component.translatable(NexNPC.key("rules.hand.desc")))).build());
            // Count edits are ignored while no item is set; typed values are clamped to 1..99.
            number(x + 136, dy, rule.item.isEmpty() ? 1 : rule.item.getCount(), v -> {
                if (!rule.item.isEmpty()) rule.item.setCount(Mth.clamp(v, 1, 99));
            });
        } else if (type.startsWith("quest")) {
            // With no known quests, a disabled placeholder replaces the picker and the row ends
            // here.
            if (ClientQuests.NAMES.isEmpty()) {
                Button none = Button.builder(Component.translatable(NexNPC.key("rules.no_quests")), b -> {})
                        .bounds(x, dy, 200, 20).build();
                none.active = false;
                addRenderableWidget(none);
                return;
            }
            List<Integer> ids = new ArrayList<>(ClientQuests.NAMES.keySet());
            // A stale or unset reference is replaced during widget building with the first id in
            // the map's key order.
            if (!ids.contains(rule.ref)) rule.ref = ids.get(0);
            pick(x, dy, 200,
                    Component.literal(ClientQuests.NAMES.getOrDefault(rule.ref, "?") + "  #" + rule.ref),
                    Component.translatable(NexNPC.key("rules.quest")), () -> {
                        List<ListPickerScreen.Entry> out = new ArrayList<>();
                        for (int id : ids) {
                            out.add(new ListPickerScreen.Entry(String.valueOf(id),
                                    Component.literal(ClientQuests.NAMES.getOrDefault(id, "?") + "  #" + id),
                                    ItemStack.EMPTY));
                        }
                        return out;
                    }, v -> rule.ref = Integer.parseInt(v));
        } else if (type.startsWith("dialog")) {
            // With no conversations the row gets no options widget, and the rule keeps its
            // reference.
            if (conversations.isEmpty()) return;
            // A stale reference is reset to the first conversation's id, the same as for quests.
            List<Integer> ids = conversations.stream().map(c -> c.id).toList();
            if (!ids.contains(rule.ref)) rule.ref = ids.get(0);
            pick(x, dy, 200,
                    Component.literal(conversations.stream().filter(c -> c.id == rule.ref).findFirst()
                            .map(c -> c.category + " » " + c.name).orElse("?")),
                    Component.translatable(NexNPC.key("rules.dialog")), () -> {
                        List<ListPickerScreen.Entry> out = new ArrayList<>();
                        for (Conversation c : conversations) {
                            out.add(new ListPickerScreen.Entry(String.valueOf(c.id),
                                    Component.literal(c.category + " » " + c.name), ItemStack.EMPTY));
                        }
                        return out;
                    }, v -> rule.ref = Integer.parseInt(v));
        } else if (type.startsWith("is_") || type.startsWith("trainer_")
                || type.equals("open_shop") || type.equals("start_battle")) {
            // Types without options: the type picker is the whole rule
        } else if (type.endsWith("_tag")) {
            EditBox box = new EditBox(font, x, dy, 200, 20,
                    Component.translatable(NexNPC.key("rules.tag")));
            box.setMaxLength(64);
            // The filter rejects edits that would add any other character, so stored tags use only
            // letters, digits and `_ . + -`.
            box.setFilter(s -> s.matches("[A-Za-z0-9_.+-]*"));
            box.setHint(Component.translatable(NexNPC.key("rules.tag.hint"))
                    .withStyle(ChatFormatting.DARK_GRAY));
            box.setTooltip(Tooltip.create(Component.translatable(NexNPC.key("rules.tag.desc"))));
            box.setValue(rule.text);
            // Every keystroke writes straight into the rule; there is no separate save step.
            box.setResponder(v -> rule.text = v);
            addRenderableWidget(box);
        } else if (type.startsWith("advancement")) {
            // An id missing from the cache (for example, before the list is loaded) is shown as
            // raw text.
            Component name = rule.text.isEmpty()
                    ? Component.translatable(NexNPC.key("rules.advancement.pick"))
                    : advancementNames.getOrDefault(rule.text, Component.literal(rule.text));
            addRenderableWidget(Button.builder(
                            Component.translatable(NexNPC.key("rules.advancement")).append(": ").append(name),
                            b -> {
                                Runnable open = () -> minecraft.setScreen(new ListPickerScreen(this,
                                        Component.translatable(NexNPC.key("rules.advancement")),
                                        advancementList, v -> {
                                            if (!v.isEmpty()) rule.text = v;
                                            minecraft.setScreen(this);
                                        }));
                                // With the list cached the picker opens at once; otherwise the
                                // click only queues the opener.
                                if (advancementList != null) {
                                    open.run();
                                } else {
                                    // Request the list from the server; the picker opens when it arrives
                                    pending = open;
                                    // The label stays at loading until the reply opens the picker,
                                    // which rebuilds this screen on return.
                                    b.setMessage(Component.translatable(NexNPC.key("rules.loading")));
                                    CompoundTag tag = new CompoundTag();
                                    // Generic player packet that the server tells apart by its
                                    // "action" string.
                                    tag.putString("action", "advancements");
                                    PacketDistributor.sendToServer(new PlayerNet.Data(tag));
                                }
                            })
                    .bounds(x, dy, 200, 20)
                    .tooltip(Tooltip.create(Component.translatable(NexNPC.key("rules.advancement.desc")))).build());
        } else if (type.startsWith("faction")) {
            // The faction picker appears only when factions exist; the amount box beside it is
            // always shown.
            if (!factions.isEmpty()) {
                List<Integer> ids = factions.stream().map(Faction::id).toList();
                // A stale faction reference falls back to the first faction's id.
                if (!ids.contains(rule.ref)) rule.ref = ids.get(0);
                pick(x, dy, 132,
                        factions.stream().filter(f -> f.id() == rule.ref).findFirst()
                                .map(f -> Component.literal(f.name()).withColor(f.color()))
                                .orElse(Component.literal("?")),
                        Component.translatable(NexNPC.key("rules.faction")), () -> {
                            List<ListPickerScreen.Entry> out = new ArrayList<>();
                            for (Faction f : factions) {
                                out.add(new ListPickerScreen.Entry(String.valueOf(f.id()),
                                        Component.literal(f.name()).withColor(f.color()), ItemStack.EMPTY));
                            }
                            return out;
                        }, v -> rule.ref = Integer.parseInt(v));
            }
            // The amount accepts any value the number box can parse, including negatives.
            number(x + 136, dy, rule.amount, v -> rule.amount = v);
        } else {
            // Every remaining type is edited as free command text of up to 256 characters, with no
            // character filter.
            EditBox box = new EditBox(font, x, dy, 200, 20,
                    Component.translatable(NexNPC.key("rules.command")));
            box.setMaxLength(256);
            box.setHint(Component.translatable(NexNPC.key("rules.command.hint"))
                    .withStyle(ChatFormatting.DARK_GRAY));
            box.setValue(rule.text);
            box.setResponder(v -> rule.text = v);
            addRenderableWidget(box);
        }
    }

    private void number(int x, int y, int value, IntConsumer onChange) {
        // Numeric box that reports each value parsing as an int to `onChange`.
        EditBox box = new EditBox(font, x, y, 64, 20, Component.empty());
        // Nine characters cap the value at 999999999, or -99999999 with a minus sign, so
        // `parseInt` cannot overflow.
        box.setMaxLength(9);
        box.setValue(String.valueOf(value));
        // An empty box or a lone "-" is allowed so the user can type a number through them. Those
        // states fail to parse and are skipped, so the previous value stays: typing "-" then "12"
        // only reports -12.
        box.setFilter(s -> s.isEmpty() || s.equals("-") || s.matches("-?\\d{1,9}"));
        box.setResponder(s -> {
            try { onChange.accept(Integer.parseInt(s)); } catch (NumberFormatException ignored) {}
        });
        addRenderableWidget(box);
    }

    @Override
    public void onClose() {
        // Returns to the calling screen without saving anything, because every edit was already
        // applied to the shared lists.
        minecraft.setScreen(back);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float partial) {
        // Replaces the default background with the shared UI backdrop.
        Ui.screen(g, width, height);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        super.render(g, mx, my, partial);
        g.drawCenteredString(font, title, width / 2, 10, 0xFFDFE1E5);
        // Column headings 30px from the top, matching the column x positions set in `init`.
        if (actions == null) {
            g.drawString(font, Component.translatable(NexNPC.key("rules.requires")),
                    width / 2 - 100, 30, 0xFF81D4FA);
        } else {
            g.drawString(font, Component.translatable(NexNPC.key("rules.conditions")),
                    width / 2 - 205, 30, 0xFF81D4FA);
            g.drawString(font, Component.translatable(NexNPC.key("rules.actions")),
                    width / 2 + 5, 30, 0xFFFFCC80);
        }
        for (Icon i : icons) {
            // An 18x18 black frame is drawn even for an empty slot, so the item row always shows
            // where an item goes.
            g.fill(i.x() - 1, i.y() - 1, i.x() + 17, i.y() + 17, 0xFF000000);
            if (i.stack().isEmpty()) continue;
            g.renderItem(i.stack(), i.x(), i.y());
            g.renderItemDecorations(font, i.stack(), i.x(), i.y());
            // The tooltip shows only while the mouse is inside the 16px item area, not the frame
            // border.
            if (mx >= i.x() && mx < i.x() + 16 && my >= i.y() && my < i.y() + 16) {
                g.renderTooltip(font, i.stack(), mx, my);
            }
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running while the screen is open.
        return false;
    }
}
