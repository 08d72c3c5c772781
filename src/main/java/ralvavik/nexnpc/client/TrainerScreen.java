/*
 * Edits one NPC's trainer role on the client. The constructor decodes a Trainer from the server's
 * tag, and init lays out one of three pages whose widgets write straight into that Trainer. Save
 * serializes the Trainer and sends it back as a "trainer_set" action. Switching page or team tab,
 * or changing a mode that shows or hides fields, reruns init through rebuildWidgets. Render draws
 * icons and labels from lists that init refills. Pickers and the Pokémon editor return to this
 * same instance, so edits are kept until Save or Cancel.
 */
package ralvavik.nexnpc.client;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.PacketDistributor;

import ralvavik.nexnpc.NexNPC;
import ralvavik.nexnpc.compat.CobbleClient;
import ralvavik.nexnpc.entity.NexNpc;
import ralvavik.nexnpc.entity.NpcSettings;
import ralvavik.nexnpc.network.RoleNet;
import ralvavik.nexnpc.quest.Match;
import ralvavik.nexnpc.role.Trainer;

public class TrainerScreen extends Screen {
    /**
     * Vertical step between team rows: a 20 px widget plus a 2 px gap.
     */
    private static final int ROW = 22;
    private static final String[] PAGES = {"page.team", "page.battle", "page.prize"};
    /**
     * Static, so a newly opened trainer screen starts on the last page viewed; init treats every
     * value other than 0 or 1 as the prize page.
     */
    private static int page;

    private final Screen back;
    /**
     * Entity id of the edited NPC; it is sent with every action and skipped when listing nearby
     * partners.
     */
    private final int npc;
    /**
     * Only used to decide whether render shows the missing-Cobblemon warning.
     */
    private final boolean serverHasCobblemon;
    private final Trainer trainer;
    private final List<ItemSlotButton> slots = new ArrayList<>();
    private final List<ItemStack> icons = new ArrayList<>();
    /**
     * Parallel to icons: entry i holds the x and y for icon i.
     */
    private final List<int[]> iconPos = new ArrayList<>();
    /**
     * Each entry is {Component, x, y}, cast back to those types in render.
     */
    private final List<Object[]> labels = new ArrayList<>();
    /**
     * Filled lazily by pickSpecies the first time and then reused for this screen's lifetime.
     */
    private List<ListPickerScreen.Entry> species;
    /**
     * Layout values set in init: w is the panel width, x0 its left edge, cw one column's width,
     * colB the right column's x. The field tab is the selected team index.
     */
    private int x0, w, cw, colB, tab;

    public TrainerScreen(Screen back, CompoundTag d) {
        super(Component.translatable(NexNPC.key("trainer.title")));
        this.back = back;
        npc = d.getInt("npc");
        serverHasCobblemon = d.getBoolean("cobblemon");
        // Decoding uses the client level's registries, so a level must be loaded when this screen
        // is built.
        trainer = Trainer.fromTag(d.getCompound("trainer"),
            Minecraft.getInstance().level.registryAccess());
    }

    private static Component tr(String key) {
        return Component.translatable(NexNPC.key("trainer." + key));
    }

    private static boolean cobblemon() {
        return ModList.get().isLoaded("cobblemon");
    }

    @Override
    protected void init() {
        // init runs again on every rebuild, so these lists are emptied first; otherwise icons and
        // labels from earlier layouts would pile up and be drawn twice.
        slots.clear();
        icons.clear();
        iconPos.clear();
        labels.clear();
        // Width is capped at 440 and keeps 8 px margins; for a 300 px screen, w = 284, x0 = 8, cw
        // = 136 and colB = 156.
        w = Math.min(440, width - 16);
        x0 = (width - w) / 2;
        cw = w / 2 - 6;
        colB = x0 + w / 2 + 6;
        // Page buttons share the width with 4 px gaps; with w = 440, pw = 144 and the buttons
        // start at x0, x0+148 and x0+296.
        int pw = (w - 8) / PAGES.length;
        for (int i = 0; i < PAGES.length; i++) {
            int idx = i;
            Button b = Button.builder(tr(PAGES[i]), btn -> {
                page = idx;
                rebuildWidgets();
            }).bounds(x0 + i * (pw + 4), 24, pw, 18).build();
            // The button of the page being shown is disabled as a selected marker.
            b.active = page != i;
            addRenderableWidget(b);
        }
        switch (page) {
            case 0 -> teamPage();
            case 1 -> battlePage();
            default -> prizePage();
        }

        int fy = height - 26;
        addRenderableWidget(Button.builder(Component.translatable(NexNPC.key("canvas.save")), b -> {
            // Only Save sends the edited trainer; Cancel and Escape just return to the previous
            // screen, discarding changes.
            send("trainer_set", trainer.toTag(minecraft.level.registryAccess(), false));
            onClose();
        }).bounds(width / 2 - 104, fy, 100, 20).build());
        addRenderableWidget(Button.builder(Component.translatable(NexNPC.key("gui.cancel")),
            b -> onClose()).bounds(width / 2 + 4, fy, 100, 20).build());
    }

    /**** Páginas ****/

    private void teamPage() {
        // Keeps tab inside the team list, which may have shrunk since tab was last set.
        tab = Mth.clamp(tab, 0, trainer.teams.size() - 1);
        List<Trainer.Mon> team = trainer.teams.get(tab);

        int ty = 48;
        for (int i = 0; i < trainer.teams.size(); i++) {
            int idx = i;
            Button b = Button.builder(Component.literal(String.valueOf(i + 1)), btn -> {
                tab = idx;
                rebuildWidgets();
            }).bounds(x0 + i * 20, ty, 18, 16)
                .tooltip(Tooltip.create(tr("team_n").copy().append(" " + (i + 1))))
                .build();
            b.active = i != tab;
            addRenderableWidget(b);
        }
        // The + and ✖ buttons sit right after the numbered team buttons.
        int tx = x0 + trainer.teams.size() * 20;
        addRenderableWidget(Button.builder(Component.literal("+"), btn -> {
            trainer.teams.add(new ArrayList<>());
            tab = trainer.teams.size() - 1;
            rebuildWidgets();
        }).bounds(tx, ty, 18, 16).tooltip(Tooltip.create(tr("team_add"))).build())
            .active = trainer.teams.size() < Trainer.TEAMS;
        // Removes the selected team; if the list becomes empty a blank team is added, and the
        // button is only active with more than one team.
        addRenderableWidget(Button.builder(Component.literal("✖"), btn -> {
            trainer.teams.remove(tab);
            if (trainer.teams.isEmpty()) trainer.teams.add(new ArrayList<>());
            rebuildWidgets();
        }).bounds(tx + 20, ty, 18, 16).tooltip(Tooltip.create(tr("team_remove"))).build())
            .active = trainer.teams.size() > 1;

        int y = 68;
        for (int i = 0; i < team.size(); i++) {
            Trainer.Mon m = team.get(i);
            int ry = y + i * ROW;
            // One icon and one position are added per row, so render's loop stays index-aligned
            // with iconPos.
            icons.add(cobblemon() ? CobbleClient.icon(m.species) : ItemStack.EMPTY);
            iconPos.add(new int[]{x0 + 1, ry + 2});
            Component name = m.species.isBlank() ? tr("pick")
                : cobblemon() ? CobbleClient.name(m.species) : Component.literal(m.species);
            Component label = name.copy().append(m.shiny
                ? Component.literal(" ✦").withStyle(ChatFormatting.YELLOW) : Component.empty());
            addRenderableWidget(Button.builder(label, b ->
                    minecraft.setScreen(new PokemonEditScreen(this, m)))
                .bounds(x0 + 20, ry, cw - 118, 20)
                .tooltip(Tooltip.create(summary(m)))
                .build());

            EditBox level = new EditBox(font, x0 + cw - 94, ry, 28, 20, tr("level"));
            level.setMaxLength(3);
            level.setFilter(s -> s.matches("\\d{0,3}"));
            level.setValue(String.valueOf(m.level));
            level.setTooltip(Tooltip.create(tr("level")));
            // The model gets 1 for an empty box and is otherwise clamped to 1–100: typing "250"
            // stores 100 and "0" stores 1, while the box keeps showing what was typed.
            level.setResponder(v -> m.level = v.isEmpty() ? 1
                : Mth.clamp(Integer.parseInt(v), 1, 100));
            addRenderableWidget(level);

            addRenderableWidget(Button.builder(Component.literal("✎"), b ->
                    minecraft.setScreen(new PokemonEditScreen(this, m)))
                .bounds(x0 + cw - 62, ry, 40, 20)
                .tooltip(Tooltip.create(Component.translatable(NexNPC.key("pokemon.title"))))
                .build());
            addRenderableWidget(Button.builder(Component.literal("✖"), b -> {
                // Removes this row's Mon from the team and rebuilds so the rows and icons shift
                // up.
                team.remove(m);
                rebuildWidgets();
            }).bounds(x0 + cw - 20, ry, 20, 20).build());
        }
        // The label shows the count against Trainer.TEAM; the button is disabled when the team is
        // full or Cobblemon is absent on the client.
        addRenderableWidget(Button.builder(tr("add").copy().append(
            " (" + team.size() + "/" + Trainer.TEAM + ")"), b -> pickSpecies(v -> {
                Trainer.Mon m = new Trainer.Mon();
                m.species = v;
                // A new Mon copies the level of the last Mon in the team, or gets 10 for an empty
                // team. No rebuild is needed because the picker calls setScreen(this), which
                // reruns init.
                m.level = team.isEmpty() ? 10 : team.get(team.size() - 1).level;
                team.add(m);
            }))
            .bounds(x0, y + team.size() * ROW, cw, 20).build())
            .active = team.size() < Trainer.TEAM && cobblemon();

        int by = 48;
        addRenderableWidget(CycleButton.<Trainer.TeamMode>builder(NpcSettings.Labeled::label)
            .withValues(Trainer.TeamMode.values()).withInitialValue(trainer.teamMode)
            .withTooltip(v -> Tooltip.create(tr("team_mode.desc")))
            .create(colB, by, cw, 20, tr("team_mode"), (btn, v) -> trainer.teamMode = v));
        by += 24;
        addRenderableWidget(CycleButton.<Trainer.LevelMode>builder(NpcSettings.Labeled::label)
            .withValues(Trainer.LevelMode.values()).withInitialValue(trainer.levelMode)
            .withTooltip(v -> Tooltip.create(tr("level_mode.desc")))
            .create(colB, by, cw, 20, tr("level_mode"), (btn, v) -> {
                trainer.levelMode = v;
                // Rebuilding is needed so the level-offset field appears only in PLAYER mode.
                rebuildWidgets();
            }));
        by += 24;
        if (trainer.levelMode == Trainer.LevelMode.PLAYER) {
            // Offset is stored clamped to −50..50.
            signed(colB, by, trainer.levelOffset, v -> trainer.levelOffset = Mth.clamp(v, -50, 50),
                "level_offset");
            by += 24;
        }
    }

    private void battlePage() {
        int y = 48;
        addRenderableWidget(CycleButton.onOffBuilder(trainer.enabled)
            .withTooltip(v -> Tooltip.create(tr("enabled.desc")))
            .create(x0, y, cw, 20, tr("enabled"), (b, v) -> trainer.enabled = v));
        y += 24;
        // Skill cycles through 0–5, each labelled by its own "skill.N" key.
        addRenderableWidget(CycleButton.<Integer>builder(v -> tr("skill." + v))
            .withValues(0, 1, 2, 3, 4, 5).withInitialValue(trainer.skill)
            .withTooltip(v -> Tooltip.create(tr("skill.desc")))
            .create(x0, y, cw, 20, tr("skill"), (b, v) -> trainer.skill = v));
        y += 24;
        addRenderableWidget(CycleButton.booleanBuilder(tr("doubles"), tr("singles"))
            .withInitialValue(trainer.doubles)
            .withTooltip(v -> Tooltip.create(tr("format.desc")))
            .create(x0, y, cw, 20, tr("format"), (b, v) -> trainer.doubles = v));
        y += 24;
        addRenderableWidget(CycleButton.<Trainer.Rematch>builder(NpcSettings.Labeled::label)
            .withValues(Trainer.Rematch.values()).withInitialValue(trainer.rematch)
            .withTooltip(v -> Tooltip.create(tr("rematch.desc")))
            .create(x0, y, cw, 20, tr("rematch"), (btn, v) -> {
                trainer.rematch = v;
                // Rebuild adds or removes the cooldown field that depends on this mode.
                rebuildWidgets();
            }));
        y += 24;
        if (trainer.rematch == Trainer.Rematch.COOLDOWN) {
            number(x0, y, trainer.cooldownMinutes, v -> trainer.cooldownMinutes = v, "cooldown", 6);
            y += 24;
        }
        addRenderableWidget(CycleButton.onOffBuilder(trainer.healAfter)
            .withTooltip(v -> Tooltip.create(tr("heal.desc")))
            .create(x0, y, cw, 20, tr("heal"), (b, v) -> trainer.healAfter = v));

        int by = 48;
        // Sight is capped at 24 on input, so typing 99 stores 24 though the box shows 99.
        number(colB, by, trainer.sight, v -> trainer.sight = Math.min(24, v), "sight", 2);
        by += 24;
        number(colB, by, trainer.block, v -> trainer.block = Math.min(16, v), "block", 2);
        by += 24;
        EditBox partner = text(colB, by, cw - 22, trainer.partner, v -> trainer.partner = v,
            "partner", 64);
        addRenderableWidget(Button.builder(Component.literal("▼"), b ->
                minecraft.setScreen(new ListPickerScreen(this, tr("partner"), nearby(), v -> {
                    // An empty pick leaves the partner unchanged; returning via setScreen(this)
                    // rebuilds, so the text box shows the new value.
                    if (!v.isEmpty()) trainer.partner = v;
                    minecraft.setScreen(this);
                })))
            .bounds(colB + cw - 20, by, 20, 20).build());
        partner.setTooltip(Tooltip.create(tr("partner.desc")));
        by += 24;
        // The button label shows the current sound id, or the "none" text when blank.
        Component music = trainer.music.isBlank() ? tr("music.none")
            : Component.literal(trainer.music);
        addRenderableWidget(Button.builder(tr("music").copy().append(": ").append(music), b ->
                minecraft.setScreen(new SoundPickerScreen(this, trainer.music, v -> {
                    trainer.music = v;
                    minecraft.setScreen(this);
                })))
            .bounds(colB, by, cw, 20)
            .tooltip(Tooltip.create(tr("music.desc")))
            .build());
        by += 24;
        text(colB, by, cw, trainer.requireTag, v -> trainer.requireTag = v, "require_tag", 64);
        by += 24;
        text(colB, by, cw, trainer.requireText, v -> trainer.requireText = v, "require_text", 200);
    }

    private void prizePage() {
        int y = 48;
        for (int i = 0; i < Trainer.REWARDS; i++) {
            int idx = i;
            ItemSlotButton s = new ItemSlotButton(this, x0 + i * 20, y + 12,
                () -> idx < trainer.rewards.size() ? trainer.rewards.get(idx) : ItemStack.EMPTY,
                v -> {
                    while (trainer.rewards.size() <= idx) trainer.rewards.add(ItemStack.EMPTY);
                    trainer.rewards.set(idx, v);
                    trainer.rewards.removeIf(ItemStack::isEmpty);
                });
            slots.add(s);
            addRenderableWidget(s);
        }
        // The rewards caption is drawn at y, with the slots 12 px below it.
        labels.add(new Object[]{tr("rewards"), x0, y});
        y += 36;
        number(x0, y, trainer.xp, v -> trainer.xp = v, "xp", 6);
        y += 24;
        text(x0, y, cw, trainer.command, v -> trainer.command = v, "command", 256);
        y += 24;
        text(x0, y, cw, trainer.winTag, v -> trainer.winTag = v, "win_tag", 64);

        int by = 48;
        text(colB, by, cw, trainer.startText, v -> trainer.startText = v, "start_text", 200);
        by += 24;
        text(colB, by, cw, trainer.loseText, v -> trainer.loseText = v, "lose_text", 200);
        by += 24;
        text(colB, by, cw, trainer.winText, v -> trainer.winText = v, "win_text", 200);
        by += 28;
        addRenderableWidget(Button.builder(tr("reset"), b -> minecraft.setScreen(new ConfirmScreen(
                    yes -> {
                        // Reset only sends an action with no trainer tag; the local Trainer is
                        // left as it is.
                        if (yes) send("trainer_reset", null);
                        minecraft.setScreen(this);
                    }, tr("reset"), tr("reset.desc"))))
            .bounds(colB, by, cw, 20)
            .tooltip(Tooltip.create(tr("reset.desc")))
            .build());
    }

    /**** Utilidades ****/

    private static Component summary(Trainer.Mon m) {
        // Builds the multi-line tooltip for a team row: level, then shiny, nature and ability when
        // set, then one line per move.
        MutableComponent c = Component.empty();
        c.append(Component.translatable(NexNPC.key("pokemon.level")).append(" " + m.level));
        if (m.shiny) c.append("\n").append(Component.translatable(NexNPC.key("pokemon.shiny")));
        if (!m.nature.isBlank()) c.append("\n")
            .append(Component.translatable(NexNPC.key("pokemon.nature"))).append(": ")
            .append(CobbleClient.natureName(m.nature));
        if (!m.ability.isBlank()) c.append("\n")
            .append(Component.translatable(NexNPC.key("pokemon.ability"))).append(": ")
            .append(CobbleClient.abilityName(m.ability));
        for (String mv : m.moves) c.append("\n- ").append(CobbleClient.moveName(mv));
        return c;
    }

    private List<ListPickerScreen.Entry> nearby() {
        // Case-insensitive TreeSet sorts the names and keeps one of any names that differ only in
        // case.
        TreeSet<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (NexNpc n : minecraft.level.getEntitiesOfClass(NexNpc.class,
                minecraft.player.getBoundingBox().inflate(48))) {
            // Skips the NPC being edited and NPCs without settings; blank plain names are dropped
            // below.
            if (n.getId() == npc || n.settings() == null) continue;
            String plain = Match.plain(n.settings().name());
            if (!plain.isBlank()) names.add(plain);
        }
        return ListPickerScreen.ids(new ArrayList<>(names), "");
    }

    /**
     * Wraps the action and npc id, plus the trainer tag when given, in one RoleNet packet to the
     * server.
     */
    private void send(String action, CompoundTag trainerTag) {
        CompoundTag tag = new CompoundTag();
        tag.putString("action", action);
        tag.putInt("npc", npc);
        if (trainerTag != null) tag.put("trainer", trainerTag);
        PacketDistributor.sendToServer(new RoleNet.Data(tag));
    }

    private void pickSpecies(Consumer<String> set) {
        // Without Cobblemon on the client there is no species list, so nothing opens.
        if (!cobblemon()) return;
        if (species == null) species = CobbleClient.species();
        minecraft.setScreen(new ListPickerScreen(this, tr("pick"), species, v -> {
            if (!v.isEmpty()) set.accept(v);
            minecraft.setScreen(this);
        }));
    }

    private void number(int x, int y, int value, IntConsumer set,
            String key, int digits) {
        // Label sits 6 px lower to line up with the middle of the 20 px box, which is
        // right-aligned in the column at 46 px wide.
        labels.add(new Object[]{tr(key), x, y + 6});
        EditBox box = new EditBox(font, x + cw - 46, y, 46, 20, tr(key));
        box.setMaxLength(digits);
        // The filter lets through digits only, up to `digits` characters, so parseInt below cannot
        // fail; six digits stay well within int.
        box.setFilter(s -> s.matches("\\d{0," + digits + "}"));
        box.setValue(String.valueOf(value));
        box.setTooltip(Tooltip.create(tr(key + ".desc")));
        // An empty box stores 0.
        box.setResponder(v -> set.accept(v.isEmpty() ? 0 : Integer.parseInt(v)));
        addRenderableWidget(box);
    }

    private void signed(int x, int y, int value, IntConsumer set, String key) {
        labels.add(new Object[]{tr(key), x, y + 6});
        EditBox box = new EditBox(font, x + cw - 46, y, 46, 20, tr(key));
        box.setMaxLength(3);
        // Allows an optional minus sign and up to two digits, so the range is −99..99 before the
        // caller clamps.
        box.setFilter(s -> s.matches("-?\\d{0,2}"));
        box.setValue(String.valueOf(value));
        box.setTooltip(Tooltip.create(tr(key + ".desc")));
        box.setResponder(v -> {
            // Empty text or a lone "-" fails to parse; the exception is swallowed and the previous
            // value is kept, while "-5" stores −5.
            try { set.accept(Integer.parseInt(v)); } catch (NumberFormatException ignored) {}
        });
        addRenderableWidget(box);
    }

    private EditBox text(int x, int y, int bw, String value, Consumer<String> set,
            String key, int max) {
        EditBox box = new EditBox(font, x, y, bw, 20, tr(key));
        box.setMaxLength(max);
        box.setValue(value);
        box.setHint(tr(key).copy().withStyle(ChatFormatting.DARK_GRAY));
        box.setTooltip(Tooltip.create(tr(key + ".desc")));
        // The model is updated on every keystroke, not only on Save.
        box.setResponder(set);
        addRenderableWidget(box);
        return box;
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one without sending anything.
        minecraft.setScreen(back);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Ui.screen(g, width, height);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        g.drawCenteredString(font, title, width / 2, 8, Ui.TEXT);
        // The warning shows if Cobblemon is missing on either the client or the server.
        if (!cobblemon() || !serverHasCobblemon) {
            g.drawCenteredString(font, tr("no_cobblemon"), width / 2, height - 38, 0xFFE57373);
        }
        for (int i = 0; i < icons.size(); i++) {
            ItemStack s = icons.get(i);
            if (!s.isEmpty()) g.renderItem(s, iconPos.get(i)[0], iconPos.get(i)[1]);
        }
        // Drawn at y = 94, under the add button, which sits at y = 68 when the team has no rows.
        if (page == 0 && trainer.teams.get(tab).isEmpty()) {
            g.drawString(font, tr("team_empty"), x0, 48 + 46, Ui.TEXT_DIM, false);
        }
        for (Object[] l : labels) g.drawString(font, (Component) l[0], (int) l[1], (int) l[2],
            Ui.TEXT_DIM, false);
        // Slot tooltips are drawn last so they appear above every other widget.
        for (ItemSlotButton s : slots) s.tooltip(g, mouseX, mouseY);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }
}
