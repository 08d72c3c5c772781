/*
 * Edits one trainer Pokémon through pickers, cycle buttons and text boxes, all of which write into
 * a copy made in the constructor. Cancel or close leaves the target untouched, and only Done
 * copies every field back through apply. Each picker opens ListPickerScreen through pick, stores
 * the choice in the copy and returns to this screen, where init runs again and reads every label
 * from the copy. Picking a new species clears form, ability and moves, and picking a form clears
 * ability and moves, because those lists are looked up by species and form. render reuses the
 * layout values set in init and repeats some of its fixed row offsets.
 */
package ralvavik.nexnpc.client;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

import ralvavik.nexnpc.NexNPC;
import ralvavik.nexnpc.compat.CobbleClient;
import ralvavik.nexnpc.role.Trainer;

/** The Pokémon editor: species/form/ability/move pickers on a copy that is written back to the target on Done. */
public class PokemonEditScreen extends Screen {

    private final Screen back;
    /**
     * target is the Pokémon being edited, and mon is the working copy that every widget changes.
     */
    private final Trainer.Mon target, mon;
    /**
     * Both stacks are recomputed from the copy in each init.
     */
    private ItemStack icon = ItemStack.EMPTY, held = ItemStack.EMPTY;
    /**
     * x0 is the left column's x, cw the width of each column, colB the right column's x, and ivY
     * the top of the IV area that render labels.
     */
    private int x0, cw, colB, ivY;

    public PokemonEditScreen(Screen back, Trainer.Mon target) {
        super(Component.translatable(NexNPC.key("pokemon.title")));
        this.back = back;
        this.target = target;
        this.mon = target.copy();
    }

    private static Component tr(String key) {
        return Component.translatable(NexNPC.key("pokemon." + key));
    }

    @Override
    protected void init() {
        // The screen is at most 420 wide and split into two columns with a gap; at 420, cw is 204
        // and colB is x0 + 216.
        int w = Math.min(420, width - 16);
        x0 = (width - w) / 2;
        cw = w / 2 - 6;
        colB = x0 + w / 2 + 6;
        icon = CobbleClient.icon(mon.species);
        // A blank or unparsable item id gives an empty stack, and render then draws no icon.
        ResourceLocation itemId = mon.item.isBlank() ? null : ResourceLocation.tryParse(mon.item);
        held = itemId == null ? ItemStack.EMPTY : new ItemStack(BuiltInRegistries.ITEM.get(itemId));
        int y = 52;

        // left column: species → level → form → shiny → gender → IVs
        Component name = mon.species.isBlank() ? tr("species") : CobbleClient.name(mon.species);
        // The species button starts 22 pixels in, leaving room for the species icon that render
        // draws at x0 + 2.
        addRenderableWidget(Button.builder(name, b -> pick(tr("species"), CobbleClient.species(), v -> {
                    // Re-picking the same species keeps form, ability and moves.
                    if (!v.equals(mon.species)) {
                        mon.species = v;
                        mon.form = "";
                        mon.ability = "";
                        mon.moves.clear();
                    }
                }))
                .bounds(x0 + 22, y, cw - 22, 20)
                .tooltip(Tooltip.create(tr("species.desc")))
                .build());
        y += 24;
        // An empty box reports 0, which the clamp turns into level 1.
        number(x0, y, mon.level, 3, v -> mon.level = Mth.clamp(v, 1, 100), "level");
        y += 24;
        List<ListPickerScreen.Entry> forms = CobbleClient.forms(mon.species);
        // The form picker appears only when the species has more than one form, and otherwise
        // later rows move up.
        if (forms.size() > 1) {
            addRenderableWidget(Button.builder(
                            tr("form").copy().append(": ").append(mon.form.isBlank() ? tr("normal") : Component.literal(
                                    mon.form)),
                            b -> pick(tr("form"), forms, v -> {
                                // Choosing the normal form is stored as a blank form.
                                mon.form = v.equalsIgnoreCase("normal") ? "" : v;
                                mon.ability = "";
                                mon.moves.clear();
                            }))
                    .bounds(x0, y, cw, 20)
                    .build());
            y += 24;
        }
        addRenderableWidget(CycleButton.onOffBuilder(mon.shiny)
                .create(x0, y, cw, 20, tr("shiny"), (b, v) -> mon.shiny = v));
        y += 24;
        // An empty gender value means random.
        addRenderableWidget(CycleButton.<String>builder(v -> tr("gender." + (v.isEmpty() ? "random" : v)))
                .withValues("", "male", "female")
                .withInitialValue(mon.gender)
                .withTooltip(v -> Tooltip.create(tr("gender.desc")))
                .create(x0, y, cw, 20, tr("gender"), (b, v) -> mon.gender = v));
        y += 24;
        // Manual IVs replace the random-count control: when manual is on, the grid below is the IV setting.
        addRenderableWidget(CycleButton.booleanBuilder(tr("ivs.manual"), tr("ivs.random"))
                .withInitialValue(mon.manualIvs)
                .withTooltip(v -> Tooltip.create(tr("ivs.mode.desc")))
                .create(x0, y, cw, 20, tr("ivs.mode"), (b, v) -> {
                    mon.manualIvs = v;
                    rebuildWidgets();
                }));
        y += 24;
        ivY = y;
        if (mon.manualIvs) {
            // Six boxes in two rows of three, 34 pixels apart, with each box 10 pixels under its
            // label; at cw 204 each box is 66 wide.
            int bw = (cw - 4) / 3;
            for (int k = 0; k < 6; k++) {
                final int idx = k;
                int bx = x0 + (k % 3) * (bw + 2), boxY = y + (k / 3) * 34 + 10;
                var box = new EditBox(font, bx, boxY, bw, 18, tr("stat." + k));
                box.setMaxLength(2);
                box.setFilter(s -> s.matches("\\d{0,2}"));
                box.setValue(String.valueOf(mon.iv[k]));
                box.setTooltip(Tooltip.create(tr("stat." + k).copy().append(" (0-31)")));
                // Two digits allow up to 99, so values are clamped to 0..31, and an empty box
                // counts as 0.
                box.setResponder(v -> mon.iv[idx] = v.isEmpty() ? 0 : Mth.clamp(Integer.parseInt(v), 0, 31));
                addRenderableWidget(box);
            }
        } else {
            // In random mode the box holds a count of IVs, clamped to 0..6.
            number(x0, y, mon.ivs, 1, v -> mon.ivs = Mth.clamp(v, 0, 6), "ivs");
        }

        // right column: nature → ability → four move slots → held item
        int by = 52;
        addRenderableWidget(choice(
                colB,
                by,
                "nature",
                mon.nature.isBlank() ? tr("random") : CobbleClient.natureName(mon.nature),
                b -> pick(tr("nature"), CobbleClient.natures(), v -> mon.nature = v),
                () -> mon.nature = ""));
        by += 24;
        // The ability list depends on both species and form.
        addRenderableWidget(choice(
                colB,
                by,
                "ability",
                mon.ability.isBlank() ? tr("random") : CobbleClient.abilityName(mon.ability),
                b -> pick(
                        tr("ability"), CobbleClient.abilities(mon.species, mon.form), v -> mon.ability = v),
                () -> mon.ability = ""));
        by += 28;
        // Filled slots show their move; only the first slot says auto when no moves are set, and
        // the rest show empty.
        for (int i = 0; i < 4; i++) {
            final int idx = i;
            Component label = i < mon.moves.size()
                    ? CobbleClient.moveName(mon.moves.get(i))
                    : tr(i == 0 && mon.moves.isEmpty() ? "moves.auto" : "move.empty");
            addRenderableWidget(choice(
                    colB,
                    by,
                    "move",
                    label,
                    b -> pick(tr("move"), CobbleClient.moves(mon.species, mon.form), v -> {
                        // A move already in the list is ignored. Picking in a slot past the end
                        // appends, so with one move, a pick in the fourth slot lands at index 1.
                        if (mon.moves.contains(v)) return;
                        if (idx < mon.moves.size()) mon.moves.set(idx, v);
                        else mon.moves.add(v);
                    }),
                    () -> {
                        // Clearing removes the slot, and later moves shift up one place.
                        if (idx < mon.moves.size()) mon.moves.remove(idx);
                    }));
            by += 22;
        }

        by += 6;
        // The item row starts 20 pixels further right to leave room for the held item icon, and
        // choice narrows its button to match.
        addRenderableWidget(choice(colB + 20, by, "item", mon.item.isBlank() ? tr("item.none") : held.getHoverName(), b -> pick(tr("item"), ListPickerScreen.items(), v -> mon.item = v),
                () -> mon.item = ""));

        by += 24;
        // Free text of up to 200 characters is written straight into the copy.
        var extra = new EditBox(font, colB, by, cw, 20, tr("extra"));
        extra.setMaxLength(200);
        extra.setValue(mon.extra);
        extra.setHint(tr("extra").copy().withStyle(ChatFormatting.DARK_GRAY));
        extra.setTooltip(Tooltip.create(Component.translatable(NexNPC.key("trainer.extra.desc"))));
        extra.setResponder(v -> mon.extra = v);
        addRenderableWidget(extra);

        // done/cancel at the bottom
        int fy = height - 26;
        // Done copies the edits to the target and returns; it is enabled only once a species is
        // set.
        addRenderableWidget(Button.builder(Component.translatable(NexNPC.key("gui.done")), b -> {
                    apply();
                    minecraft.setScreen(back);
                })
                .bounds(width / 2 - 104, fy, 100, 20)
                .build())
                .active = !mon.species.isBlank();
        addRenderableWidget(Button.builder(Component.translatable(NexNPC.key("gui.cancel")), b -> onClose())
                .bounds(width / 2 + 4, fy, 100, 20)
                .build());
    }

    /**
     * Adds a clear button that resets the field and rebuilds, and returns the main button for the
     * caller to add. The width shrinks by the offset from colB plus 22 for the clear button: cw -
     * 22 at colB, or cw - 42 at colB + 20.
     */
    private Button choice(int x, int y, String key, Component value, Button.OnPress open, Runnable clear) {
        int bw = cw - (x - colB) - 22;
        addRenderableWidget(Button.builder(Component.literal("✖"), b -> {
                    clear.run();
                    rebuildWidgets();
                })
                .bounds(x + bw + 2, y, 20, 20)
                .tooltip(Tooltip.create(tr("clear")))
                .build());
        return Button.builder(
                        tr(key).copy().append(": ").append(value), open)
                .bounds(x, y, bw, 20)
                .tooltip(Tooltip.create(tr(key + ".desc")))
                .build();
    }

    /**
     * An empty value means nothing was picked, so the field is left alone, and the screen always
     * returns here.
     */
    private void pick(Component title, List<ListPickerScreen.Entry> entries, Consumer<String> set) {
        minecraft.setScreen(new ListPickerScreen(this, title, entries, v -> {
            if (!v.isEmpty()) set.accept(v);
            minecraft.setScreen(this);
        }));
    }

    /**
     * A right aligned box 46 wide that accepts only up to digits digits and reports 0 when empty,
     * leaving range checks to the caller's setter.
     */
    private void number(int x, int y, int value, int digits, IntConsumer set, String key) {
        var box = new EditBox(font, x + cw - 46, y, 46, 20, tr(key));
        box.setMaxLength(digits);
        box.setFilter(s -> s.matches("\\d{0," + digits + "}"));
        box.setValue(String.valueOf(value));
        box.setTooltip(Tooltip.create(tr(key + ".desc")));
        box.setResponder(v -> set.accept(v.isEmpty() ? 0 : Integer.parseInt(v)));
        addRenderableWidget(box);
    }

    /**
     * Copies every field; the IV array is cloned and the move list refilled so that the target
     * shares neither with the copy.
     */
    private void apply() {
        target.species = mon.species;
        target.level = mon.level;
        target.extra = mon.extra;
        target.shiny = mon.shiny;
        target.gender = mon.gender;
        target.nature = mon.nature;
        target.ability = mon.ability;
        target.form = mon.form;
        target.item = mon.item;
        target.ivs = mon.ivs;
        target.manualIvs = mon.manualIvs;
        target.iv = mon.iv.clone();
        target.moves.clear();
        target.moves.addAll(mon.moves);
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
        g.drawCenteredString(font, title, width / 2, 8, 0xFFDFE1E5);
        g.drawCenteredString(font, tr("help"), width / 2, 30, 0xFF9DA0A8);
        // These fixed y values repeat init's row steps: the level label at 82 sits beside the
        // level row at 76.
        if (!icon.isEmpty()) g.renderItem(icon, x0 + 2, 54); // species icon next to the species button
        g.drawString(font, tr("level"), x0, 82, 0xFF9DA0A8, false);
        // IV grid labels when manual, random count label when not
        if (mon.manualIvs) {
            int bw = (cw - 4) / 3;
            for (int k = 0; k < 6; k++)
                g.drawString(
                        font,
                        tr("stat." + k),
                        x0 + (k % 3) * (bw + 2),
                        ivY + (k / 3) * 34,
                        0xFF9DA0A8,
                        false);
        } else {
            g.drawString(font, tr("ivs"), x0, ivY + 6, 0xFF9DA0A8, false);
        }
        // 94 is just above the first move slot at 104, and 198 is the held item row after four 22
        // pixel move rows plus a 6 pixel gap, so spacing changes in init must be mirrored here.
        g.drawString(font, tr("moves"), colB, 94, 0xFF9DA0A8, false);
        int iy = 198; // row of the held item button
        if (!held.isEmpty()) g.renderItem(held, colB + 1, iy + 2);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
