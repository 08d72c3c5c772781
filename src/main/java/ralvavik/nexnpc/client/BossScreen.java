/*
 * Edits a boss's phases in place: every text box, toggle and picker callback writes straight into
 * the Boss.Phase and Boss.Ability objects, so there is no separate save step. init lays out a rail
 * of phase buttons on the left and, on the right, either the form for the selected phase or the
 * editor for one of its abilities, chosen by abilityEdit. Any change to the list structure or to
 * the selection calls rebuildWidgets, which runs init again and rebuilds labels and equipment
 * slots from scratch. render draws those collected labels and slot icons each frame, and onClose
 * sorts phases by threshold before handing control back.
 */
package ralvavik.nexnpc.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.BossEvent;
import net.minecraft.world.item.ItemStack;

import ralvavik.nexnpc.NexNPC;
import ralvavik.nexnpc.entity.Boss;
import ralvavik.nexnpc.entity.NexNpc;
import ralvavik.nexnpc.quest.Match;

/** Editor for a boss definition: add and remove phases and edit each phase and its abilities. Numeric inputs
 *  accept digits with "." or "," decimals. */
public class BossScreen extends Screen {

    /**
     * Screen restored by onClose after onDone has run.
     */
    private final Screen back;
    private final Boss boss;
    private final Runnable onDone;
    /**
     * Only read when a phase sets no model of its own; if it is null, the cinematic editor then
     * gets an empty model string.
     */
    public NexNpc npc;
    /**
     * Text drawn by render at fixed positions; filled during init by num and phaseForm, so it must
     * be cleared on every rebuild.
     */
    private final List<Label> labels = new ArrayList<>();
    /**
     * Each entry is {iconX, iconY, index into Boss.SLOTS}; only phaseForm adds entries, so the
     * ability editor shows no equipment icons.
     */
    private final List<int[]> slots = new ArrayList<>();
    /**
     * Index into boss.phases; phase() clamps it before use, so a stale value after a delete cannot
     * go out of range.
     */
    private int selected;
    /**
     * -1 shows the phase form; any other value is an ability index within the selected phase, and
     * init falls back to the phase form if that index no longer exists.
     */
    private int abilityEdit = -1;
    /** Panel bounds from init, drawn in renderBackground. */
    private int x0, y0, x1, y1;

    public BossScreen(Screen back, Boss boss, Runnable onDone) {
        super(Component.translatable(NexNPC.key("boss.phases")));
        this.back = back;
        this.boss = boss;
        this.onDone = onDone;
        // Guarantees phase() has something to return; the delete button is only offered when more
        // than one phase exists, so this screen never empties the list.
        if (boss.phases.isEmpty()) boss.phases.add(new Boss.Phase());
    }

    private static Component tr(String key) {
        return Component.translatable(NexNPC.key("boss." + key));
    }

    private Boss.Phase phase() {
        // Clamps to the last valid index, e.g. selected 3 with two phases becomes 1.
        selected = Math.max(0, Math.min(selected, boss.phases.size() - 1));
        return boss.phases.get(selected);
    }

    @Override
    protected void init() {
        // rebuildWidgets calls init again, so without clearing, labels and slot icons would be
        // drawn twice.
        labels.clear();
        slots.clear();
        // The panel is capped at 470x250 with a 6px margin and centred; e.g. a 400-wide window
        // gives w = 388 and x0 = 6.
        int w = Math.min(width - 12, 470);
        int h = Math.min(height - 12, 250);
        x0 = (width - w) / 2;
        y0 = (height - h) / 2;
        x1 = x0 + w;
        y1 = y0 + h;
        int leftX = x0 + 6;
        int y = y0 + 28;

        // Left rail: one button per phase.
        for (int i = 0; i < boss.phases.size(); i++) {
            int index = i;
            // Reads e.g. "Phase 2  ≤50%", using the 1-based position and that phase's threshold.
            Button b = Button.builder(Component.literal(tr("phase").getString() + " " + (i + 1)
                    + "  ≤" + boss.phases.get(i).threshold + "%"), btn -> {
                selected = index;
                abilityEdit = -1;
                rebuildWidgets();
            }).bounds(leftX, y, 92, 18).build();
            // Disabling the current phase's button is the only marker of which phase is selected.
            b.active = i != selected;
            addRenderableWidget(b);
            y += 20;
        }
        if (boss.phases.size() < Boss.MAX_PHASES) {
            addRenderableWidget(Button.builder(tr("phase.add"), button -> {
                Boss.Phase p = new Boss.Phase();
                // Integer half of the last phase's threshold, at least 1: a last threshold of 50
                // gives 25, and 1 gives 0, which is raised to 1.
                p.threshold = Math.max(1, boss.phases.get(boss.phases.size() - 1).threshold / 2);
                boss.phases.add(p);
                selected = boss.phases.size() - 1;
                abilityEdit = -1;
                rebuildWidgets();
            }).bounds(leftX, y + 2, 92, 18).build());
        }
        if (boss.phases.size() > 1) {
            addRenderableWidget(new IconButton(leftX, y1 - 26, 20, 20, "trash", 0xFFE5534B,
                    () -> {
                        // Removes the selected phase and then selects the first one; the ability
                        // editor is closed because its index belonged to the removed phase.
                        boss.phases.remove(selected);
                        selected = 0;
                        abilityEdit = -1;
                        rebuildWidgets();
                    }, tr("phase.delete")));
        }

        // Right: the selected phase, or one of its abilities.
        int cx = x0 + 110;
        // Width of each of the two form columns: the space right of the rail minus an 8px right
        // margin and a 6px gap, halved. With w = 470 this is (470 - 110 - 8 - 6) / 2 = 173, so c2
        // = cx + 179.
        int cw = (x1 - 8 - cx - 6) / 2;
        int c2 = cx + cw + 6;
        // Calling phase() first also clamps selected before the ability index is checked against
        // that phase.
        if (abilityEdit < 0 || abilityEdit >= phase().abilities.size()) {
            phaseForm(phase(), cx, cw, c2);
        } else {
            ability(phase().abilities.get(abilityEdit), cx, cw, c2);
        }

        // Centred under the right-hand form area rather than under the whole panel.
        addRenderableWidget(Button.builder(Component.translatable(NexNPC.key("gui.done")), button -> onClose())
                .bounds((cx + x1) / 2 - 50, y1 - 26, 100, 20).build());
    }

    private void phaseForm(Boss.Phase p, int cx, int cw, int c2) {
        int y = y0 + 28;
        // Truncated and clamped to 1..100, so typing 150 stores 100. The first phase's box is
        // read-only; after onClose sorts the list, index 0 holds the highest threshold.
        num(cx, y, cw, "threshold", p.threshold, v -> p.threshold = Math.max(1, Math.min(100, (int) v.floatValue())),
                selected == 0);
        // Resist is clamped to 0..95, so 100 typed becomes 95.
        num(c2, y, cw, "resist", p.resist, v -> p.resist = Math.max(0, Math.min(95, (int) v.floatValue())), false);
        y += 22;
        num(cx, y, cw, "damage", p.damage, v -> p.damage = Math.max(0, Math.min(20, v)), false);
        num(c2, y, cw, "speed", p.speed, v -> p.speed = Math.max(0.1f, Math.min(5, v)), false);
        y += 22;
        // Stored without clamping; the box filter already limits it to a non-negative number below
        // 10000.
        num(cx, y, cw, "regen", p.regen, v -> p.regen = v, false);
        // An empty model shows the "keep" text instead of a model name.
        addRenderableWidget(Button.builder(tr("model").copy().append(": ")
                        .append(p.model.isEmpty() ? tr("keep") : ModelPickerScreen.name(p.model)),
                b -> minecraft.setScreen(new ModelPickerScreen(this, p.model, v -> {
                    // An empty pick is stored as "player"; only the ✖ button sets the model back
                    // to empty.
                    p.model = v.isEmpty() ? "player" : v;
                    minecraft.setScreen(this);
                }))).bounds(c2, y, cw - 22, 20).build());
        var clear = addRenderableWidget(Button.builder(Component.literal("✖"), b -> {
            p.model = "";
            rebuildWidgets();
        }).bounds(c2 + cw - 20, y, 20, 20).build());
        // The clear button is disabled when there is no model to clear.
        clear.active = !p.model.isEmpty();
        y += 24;
        addRenderableWidget(CycleButton.<BossEvent.BossBarColor>builder(c -> tr("color." + c.getName()))
                .withValues(BossEvent.BossBarColor.values()).withInitialValue(p.barColor)
                .create(cx, y, cw, 20, tr("bar_color"), (button, value) -> p.barColor = value));
        addRenderableWidget(CycleButton.<BossEvent.BossBarOverlay>builder(o -> tr("style." + o.getName()))
                .withValues(BossEvent.BossBarOverlay.values()).withInitialValue(p.barStyle)
                .create(c2, y, cw, 20, tr("bar_style"), (button, value) -> p.barStyle = value));
        y += 24;
        // Line box takes the row width left after the cinematic and sound buttons.
        EditBox line = new EditBox(font, cx, y, cw * 2 + 6 - 30 - 104, 20, tr("line"));
        line.setMaxLength(160);
        line.setHint(tr("line.hint").copy().withStyle(ChatFormatting.DARK_GRAY));
        line.setValue(p.line);
        line.setResponder(v -> p.line = v);
        addRenderableWidget(line);
        // The check mark appears once the phase's show is not empty.
        boolean cine = !p.show.empty();
        // The cinematic editor previews the phase's own model, unless it is empty or "player"; in
        // that case it uses the npc's model, or an empty string when there is no npc.
        addRenderableWidget(Button.builder(tr("cinematic").copy().append(cine ? " ✔" : ""), b -> minecraft.setScreen(
                        new CineScreen(this, p.show, npc, !p.model.isEmpty() && !p.model.equals("player")
                                ? p.model : npc == null ? "" : npc.settings().model())))
                .bounds(cx + cw * 2 + 6 - 26 - 104, y, 100, 20)
                .tooltip(Tooltip.create(tr("cinematic.desc"))).build());
        addRenderableWidget(Button.builder(Component.literal(p.sound.isEmpty() ? "♪" : "♪✔"),
                        b -> minecraft.setScreen(new SoundPickerScreen(this, p.sound, v -> {
                            p.sound = v;
                            minecraft.setScreen(this);
                        })))
                .bounds(cx + cw * 2 + 6 - 26, y, 26, 20)
                .tooltip(Tooltip.create(tr("sound"))).build());
        y += 26;

        labels.add(new Label(tr("equipment"), cx, y + 5));
        for (int i = 0; i < Boss.SLOTS.length; i++) {
            // Slot buttons start 70px right of the label and sit 22px apart, leaving a 2px gap
            // between the 20px buttons.
            int sx = cx + 70 + i * 22;
            String slot = Boss.SLOTS[i];
            // The icon is drawn 2px inside the button; render looks up the slot name through the
            // stored index.
            slots.add(new int[]{sx + 2, y + 2, i});
            addRenderableWidget(Button.builder(Component.empty(), b -> {
                // Copies the player's main-hand item into the slot as a saved compound, and an
                // empty hand clears the slot; render parses that compound back each frame.
                ItemStack held = minecraft.player.getMainHandItem();
                if (held.isEmpty()) p.equipment.remove(slot);
                else p.equipment.put(slot, held.copy().save(minecraft.level.registryAccess()));
            }).bounds(sx, y, 20, 20).tooltip(Tooltip.create(
                            tr("slot." + slot).copy().append("\n").append(tr("slot.desc")))).build());
        }
        y += 26;
        labels.add(new Label(tr("abilities"), cx, y + 5));
        y += 16;

        for (int i = 0; i < p.abilities.size(); i++) {
            int index = i;
            Boss.Ability a = p.abilities.get(i);
            // Abilities fill a two-column grid: index i goes to column i % 2 and row i / 2, e.g. i
            // = 3 is the right column, second row at y + 22. The ✖ button takes the last 20px of
            // each cell.
            addRenderableWidget(Button.builder(a.type.label().copy()
                    .append("  ⌛" + a.cooldown + "s"), b -> {
                        abilityEdit = index;
                        rebuildWidgets();
                    }).bounds(cx + (i % 2) * (cw + 6), y + (i / 2) * 22, cw - 22, 20).build());
            addRenderableWidget(Button.builder(Component.literal("✖"), b -> {
                        // Removing shifts later abilities down by one; the rebuild recreates every
                        // button so the captured indices match again.
                        p.abilities.remove(index);
                        rebuildWidgets();
                    }).bounds(cx + (i % 2) * (cw + 6) + cw - 20, y + (i / 2) * 22, 20, 20).build());
        }
        if (p.abilities.size() < Boss.MAX_ABILITIES) {
            // The add button takes the next free grid cell, and the new ability's editor opens at
            // once.
            int i = p.abilities.size();
            addRenderableWidget(Button.builder(tr("ability.add"), b -> {
                        p.abilities.add(new Boss.Ability());
                        abilityEdit = p.abilities.size() - 1;
                        rebuildWidgets();
                    }).bounds(cx + (i % 2) * (cw + 6), y + (i / 2) * 22, cw, 20).build());
        }
    }

    // Slot layout for the ability editor: two columns, filled left to right, row by row.
    private int slotLeftX, slotRightX, slotW, slotTop, slotIndex;

    private int[] nextSlot() {
        // Slots alternate between the left and right columns, with a new row every two slots and
        // 24px per row. Index 0 goes left at slotTop, 1 goes right at slotTop, and 2 goes left at
        // slotTop+24.
        int[] pos = {slotIndex % 2 == 0 ? slotLeftX : slotRightX, slotTop + (slotIndex / 2) * 24};
        // Advances the shared counter, so ability() must reset slotIndex before the first call of
        // each layout.
        slotIndex++;
        return pos;
    }

    /** A labelled numeric box in the next free slot. */
    private void numSlot(String key, float value, Consumer<Float> set) {
        int[] pos = nextSlot();
        // Ability fields are never locked.
        num(pos[0], pos[1], slotW, key, value, set, false);
    }

    /** A button that opens one of the pickers. */
    private void pickButton(Component label, Component tip, Runnable press) {
        int[] pos = nextSlot();
        addRenderableWidget(Button.builder(label, b -> press.run()).bounds(pos[0], pos[1], slotW, 20)
                .tooltip(Tooltip.create(tip)).build());
    }

    /** An on/off toggle bound to a boolean ability flag. */
    private void toggle(String key, boolean value, Consumer<Boolean> set) {
        int[] pos = nextSlot();
        addRenderableWidget(CycleButton.onOffBuilder(value)
                .withTooltip(v -> Tooltip.create(tr(key + ".desc")))
                .create(pos[0], pos[1], slotW, 20, tr(key), (button, v) -> set.accept(v)));
    }

    private void pick(Component title, List<ListPickerScreen.Entry> entries, Consumer<String> set) {
        minecraft.setScreen(new ListPickerScreen(this, title, entries, v -> {
            // An empty result leaves the value unchanged; this screen is restored either way.
            if (!v.isEmpty()) set.accept(v);
            minecraft.setScreen(this);
        }));
    }

    private static int clampI(float v, int min, int max) {
        // Truncates toward zero before clamping, e.g. 2.9 in 1..30 gives 2, and 0.5 gives 0, which
        // is raised to 1.
        return Math.max(min, Math.min(max, (int) v));
    }

    private static float clampF(float v, float min, float max) {
        // Keeps the fraction, e.g. 0.2 in 0.5..10 becomes 0.5.
        return Math.max(min, Math.min(max, v));
    }

    /** Editor for one ability. */
    private void ability(Boss.Ability a, int cx, int cw, int c2) {
        int y = y0 + 28;
        Component typeTitle = tr("ability.type");
        addRenderableWidget(Button.builder(typeTitle.copy().append(": ").append(a.type.label()), b -> {
                    List<ListPickerScreen.Entry> out = new ArrayList<>();
                    // Each entry's id is the serialized name, and the label is followed by that
                    // type's description in dark grey.
                    for (Boss.AbilityType t : Boss.AbilityType.values()) {
                        out.add(new ListPickerScreen.Entry(t.getSerializedName(),
                                t.label().copy().append(Component.literal("  "
                                        + tr("ability." + t.getSerializedName() + ".desc").getString())
                                        .withStyle(ChatFormatting.DARK_GRAY)),
                                ItemStack.EMPTY));
                    }
                    pick(typeTitle, out, v -> {
                        for (Boss.AbilityType t : Boss.AbilityType.values()) {
                            // Picking the type the ability already has does not call defaults(),
                            // so its current values stay.
                            if (t.getSerializedName().equals(v) && t != a.type) {
                                a.type = t;
                                a.defaults();
                            }
                        }
                    });
                }).bounds(cx, y, cw, 20)
                .tooltip(Tooltip.create(tr("ability." + a.type.getSerializedName() + ".desc"))).build());
        // The cooldown is truncated with a floor of 1; the only upper limit is the box filter's
        // four integer digits.
        num(c2, y, cw, "cooldown", a.cooldown, v -> a.cooldown = Math.max(1, (int) v.floatValue()), false);

        // Type-specific fields flow into slots below the type row.
        slotLeftX = cx;
        slotRightX = c2;
        slotW = cw;
        slotTop = y + 24;
        slotIndex = 0;

        // With no target, the label names a zombie.
        Component mobName = Match.entityName(a.target.isEmpty() ? "minecraft:zombie" : a.target);
        Runnable mobPick = () -> minecraft.setScreen(new ModelPickerScreen(this, a.target, v -> {
            // A picked value for which GeoBridge.is returns true is not stored, so the target
            // stays unchanged; the screen is restored either way.
            if (!GeoBridge.is(v)) a.target = v;
            minecraft.setScreen(this);
        }));
        // Every type reuses the same generic fields with different meanings and limits, e.g.
        // amount is the mob count for SUMMON but the seconds for EFFECT, and target may hold a
        // mob, effect, strike kind, particle or block id.
        switch (a.type) {
            case SUMMON -> {
                pickButton(tr("mob").copy().append(": ").append(mobName), tr("mob"), mobPick);
                numSlot("amount", a.amount, v -> a.amount = clampI(v, 1, 30));
                toggle("shield", a.flag, v -> a.flag = v);
            }
            case METEOR -> {
                numSlot("count", a.amount, v -> a.amount = clampI(v, 1, 30));
                numSlot("hit", a.power, v -> a.power = clampF(v, 0, 1000));
                numSlot("warning", a.duration, v -> a.duration = clampF(v, 0.5f, 10));
                numSlot("radius", a.radius, v -> a.radius = clampF(v, 1, 32));
                int[] p = nextSlot();
                // The empty string is shown as the explosion strike; a target that is not in this
                // list starts out as that explosion entry.
                List<String> kinds = List.of("", "lightning", "fire");
                addRenderableWidget(CycleButton.<String>builder(
                                k -> tr("strike." + (k.isEmpty() ? "explosion" : k)))
                        .withValues(kinds).withInitialValue(kinds.contains(a.target) ? a.target : "")
                        .create(p[0], p[1], slotW, 20, tr("strike"), (button, v) -> a.target = v));
            }
            case EFFECT -> {
                // Effect ids come from the level's registry and are sorted as plain strings.
                List<String> ids = minecraft.level.registryAccess().registryOrThrow(Registries.MOB_EFFECT)
                        .keySet().stream().map(Object::toString).sorted().toList();
                String cur = a.target.isEmpty() ? "minecraft:slowness" : a.target;
                ResourceLocation rl = ResourceLocation.tryParse(cur);
                // Falls back to the raw id when it cannot be parsed or is not a registered effect.
                Component name = rl == null ? Component.literal(cur)
                        : BuiltInRegistries.MOB_EFFECT.getOptional(rl)
                                .map(e -> e.getDisplayName()).orElse(Component.literal(cur));
                pickButton(tr("effect").copy().append(": ").append(name), tr("effect"),
                        () -> pick(tr("effect"), ListPickerScreen.ids(ids, "effect."), v -> a.target = v));
                numSlot("seconds", a.amount, v -> a.amount = clampI(v, 1, 30));
                numSlot("level", a.power, v -> a.power = clampF(v, 1, 10));
                numSlot("radius", a.radius, v -> a.radius = clampF(v, 1, 32));
            }
            case PROJECTILES -> {
                numSlot("amount", a.amount, v -> a.amount = clampI(v, 1, 30));
                numSlot("power", a.power, v -> a.power = clampF(v, 0, 1000));
                int[] p = nextSlot();
                // True stores "fireball" and false stores an empty target, which the button labels
                // as arrow.
                addRenderableWidget(CycleButton.booleanBuilder(tr("projectile.fireball"), tr("projectile.arrow"))
                        .withInitialValue("fireball".equals(a.target))
                        .create(p[0], p[1], slotW, 20, tr("projectile"),
                                (button, v) -> a.target = v ? "fireball" : ""));
            }
            case AREA -> {
                numSlot("power", a.power, v -> a.power = clampF(v, 0, 1000));
                numSlot("radius", a.radius, v -> a.radius = clampF(v, 1, 32));
            }
            case PULL -> {
                numSlot("radius", a.radius, v -> a.radius = clampF(v, 4, 32));
                numSlot("strength", a.power, v -> a.power = clampF(v, 0, 40));
            }
            case LEAP -> numSlot("power", a.power, v -> a.power = clampF(v, 0, 1000));
            case SWEEP -> {
                numSlot("hit", a.power, v -> a.power = clampF(v, 0, 1000));
                numSlot("length", a.radius, v -> a.radius = clampF(v, 2, 32));
                numSlot("spin", a.amount, v -> a.amount = clampI(v, 1, 30));
                numSlot("duration", a.duration, v -> a.duration = clampF(v, 1, 120));
                // The label drops the "minecraft:" prefix and shows electric_spark when no
                // particle is set.
                pickButton(tr("particle").copy().append(": ")
                                .append(Component.literal(a.target.isEmpty() ? "electric_spark"
                                        : a.target.replace("minecraft:", ""))), tr("particle"),
                        () -> {
                            List<ListPickerScreen.Entry> out = new ArrayList<>();
                            for (String id : Cinematic.particles()) {
                                // Ids with the Cinematic.IMAGE prefix are left out of this picker.
                                if (!id.startsWith(Cinematic.IMAGE)) {
                                    out.add(new ListPickerScreen.Entry(id,
                                            Component.literal(id), ItemStack.EMPTY));
                                }
                            }
                            pick(tr("particle"), out, v -> a.target = v);
                        });
            }
            case CHANNEL -> {
                pickButton(tr("mob").copy().append(": ").append(mobName), tr("mob"), mobPick);
                numSlot("count", a.amount, v -> a.amount = clampI(v, 1, 30));
                numSlot("hit", a.power, v -> a.power = clampF(v, 0, 1000));
                numSlot("radius", a.radius, v -> a.radius = clampF(v, 1, 32));
                numSlot("charge_time", a.duration, v -> a.duration = clampF(v, 1, 120));
            }
            case CHAIN -> {
                numSlot("jumps", a.amount, v -> a.amount = clampI(v, 1, 30));
                numSlot("hit", a.power, v -> a.power = clampF(v, 0, 1000));
            }
            case VORTEX -> {
                numSlot("hit", a.power, v -> a.power = clampF(v, 0, 1000));
                numSlot("radius", a.radius, v -> a.radius = clampF(v, 1, 32));
                numSlot("duration", a.duration, v -> a.duration = clampF(v, 0.5f, 20));
            }
            case LAUNCH -> {
                numSlot("height", a.power, v -> a.power = clampF(v, 0, 40));
                numSlot("radius", a.radius, v -> a.radius = clampF(v, 1, 32));
            }
            case SHIELD -> numSlot("shield_hp", a.power, v -> a.power = clampF(v, 1, 1000));
            case ILLUSION -> {
                numSlot("count", a.amount, v -> a.amount = clampI(v, 1, 8));
                numSlot("duration", a.duration, v -> a.duration = clampF(v, 1, 120));
            }
            case DRAIN -> {
                numSlot("hit", a.power, v -> a.power = clampF(v, 0, 1000));
                numSlot("radius", a.radius, v -> a.radius = clampF(v, 1, 32));
                toggle("consume", a.flag, v -> a.flag = v);
            }
            case ENRAGE -> {
                numSlot("fight_time", a.duration, v -> a.duration = clampF(v, 1, 600));
                numSlot("extra", a.power, v -> a.power = clampF(v, 0, 500));
            }
            case CAGE -> {
                ResourceLocation rl = ResourceLocation.tryParse(a.target);
                // An empty or unparseable target shows iron bars; an unknown block shows the raw
                // id.
                Component block = rl == null || a.target.isEmpty()
                        ? Component.translatable("block.minecraft.iron_bars")
                        : BuiltInRegistries.BLOCK.getOptional(rl).map(bl -> bl.getName())
                                .orElse(Component.literal(a.target));
                pickButton(tr("block").copy().append(": ").append(block), tr("block"),
                        () -> pick(tr("block"), ListPickerScreen.blocks(), v -> a.target = v));
                numSlot("duration", a.duration, v -> a.duration = clampF(v, 1, 60));
                numSlot("radius", a.radius, v -> a.radius = clampF(v, 1, 32));
                toggle("all_players", a.flag, v -> a.flag = v);
            }
            case ROOT -> {
                numSlot("radius", a.radius, v -> a.radius = clampF(v, 1, 32));
                numSlot("duration", a.duration, v -> a.duration = clampF(v, 0.5f, 20));
            }
            case DARKNESS -> {
                numSlot("radius", a.radius, v -> a.radius = clampF(v, 1, 32));
                numSlot("duration", a.duration, v -> a.duration = clampF(v, 1, 60));
                toggle("blind", a.flag, v -> a.flag = v);
            }
        }
        // Goes back to the phase form without undoing any ability edits.
        addRenderableWidget(Button.builder(tr("ability.back"), b -> {
                    abilityEdit = -1;
                    rebuildWidgets();
                }).bounds(cx, y1 - 52, 120, 20).build());
    }

    /**
     * A piece of label text and where render draws it.
     */
    private record Label(Component text, int x, int y) {}

    private void num(int x, int y, int w, String key, float value, Consumer<Float> set,
                     boolean locked) {
        // The label sits at the left of the cell, 6px down so it lines up with the 50px box, which
        // is right-aligned within width w.
        labels.add(new Label(tr(key), x, y + 6));
        EditBox box = new EditBox(font, x + w - 50, y, 50, 20, tr(key));
        box.setMaxLength(7);
        // Whole values are shown without a fraction, e.g. 3.0 becomes "3" and 2.5 stays "2.5".
        box.setValue(value == (int) value ? String.valueOf((int) value) : String.valueOf(value));
        // Accepts up to four digits with an optional "." or "," and up to two decimals, so no
        // minus sign or exponent can be typed; seven characters is exactly that longest form.
        box.setFilter(s -> s.matches("\\d{0,4}([.,]\\d{0,2})?"));
        box.setResponder(s -> {
            try {
                // An empty box keeps the last value. "12,5" is stored as 12.5, and "5." parses as
                // 5.0. A lone separator throws, is caught, and leaves the value unchanged.
                if (!s.isEmpty()) set.accept(Float.parseFloat(s.replace(',', '.')));
            } catch (NumberFormatException ignored) {
            }
        });
        // A locked box still shows its value and tooltip but cannot be typed in.
        box.setEditable(!locked);
        box.setTooltip(Tooltip.create(tr(key + ".desc")));
        addRenderableWidget(box);
    }

    @Override
    public void onClose() {
        // Sorts by threshold, highest first, so phase 1 becomes the highest threshold; List.sort
        // is stable, so equal thresholds keep their order.
        boss.phases.sort((a, b) -> Integer.compare(b.threshold, a.threshold));
        // onDone runs after the sort, so it sees the final phase order.
        onDone.run();
        minecraft.setScreen(back);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderTransparentBackground(g);
        // A 1px border in a lighter colour, drawn by filling a slightly larger rectangle behind
        // the panel.
        g.fill(x0 - 1, y0 - 1, x1 + 1, y1 + 1, 0xFF393B40);
        g.fill(x0, y0, x1, y1, 0xFF1E1F22);
        // The 22px title bar and the line under it.
        g.fill(x0, y0, x1, y0 + 22, 0xFF2B2D30);
        g.fill(x0, y0 + 22, x1, y0 + 23, 0xFF393B40);
        // Divider between the phase rail and the form.
        g.fill(x0 + 102, y0 + 23, x0 + 103, y1, 0xFF393B40);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        g.drawString(font, title, x0 + 8, y0 + 7, 0xFFDFE1E5, false);
        // The right-hand heading shows "Ability" in the ability editor, or the 1-based number of
        // the selected phase.
        String head = abilityEdit >= 0 ? tr("ability").getString() : tr("phase").getString() + " " + (selected + 1);
        g.drawString(font, head, x1 - 8 - font.width(head), y0 + 7, 0xFFFFD37F, false);
        for (Label l : labels) g.drawString(font, l.text(), l.x(), l.y(), 0xFF9DA0A8, false);

        // phase() clamps selected again in case the list changed since init.
        Boss.Phase p = phase();
        for (int[] s : slots) {
            String slot = Boss.SLOTS[s[2]];
            // The stored compound is parsed every frame; a slot with no entry shows a grey dot
            // instead.
            ItemStack stack = p.equipment.contains(slot)
                    ? ItemStack.parseOptional(minecraft.level.registryAccess(), p.equipment.getCompound(slot))
                    : ItemStack.EMPTY;
            if (!stack.isEmpty()) g.renderItem(stack, s[0], s[1]);
            else g.drawString(font, "·", s[0] + 6, s[1] + 4, 0xFF9DA0A8, false);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while this editor is open.
        return false;
    }
}
