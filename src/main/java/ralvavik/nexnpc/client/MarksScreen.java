/*
 * Edits mark groups in config: selecting, adding, renaming and deleting groups, a type and tint
 * for each Marks.State of the selected group, and one global image scale. Widget callbacks write
 * straight into config through current() and entry(), which look up the selected group by id with
 * Marks.group. Structural changes reopen or rebuild the screen so that init recreates every widget
 * from the updated tag. Save sends the whole config to the server in MarkNet.Config and closes;
 * Cancel closes without sending.
 */
package ralvavik.nexnpc.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

import ralvavik.nexnpc.NexNPC;
import ralvavik.nexnpc.entity.NpcSettings;
import ralvavik.nexnpc.network.MarkNet;
import ralvavik.nexnpc.quest.Marks;

/**
 * Mark groups config: switch groups / create / rename / delete, and for the selected group pick each
 * state's type + tint + image scale. Edits ONLY the group config locally; Save sends the whole set to
 * the server.
 */
public class MarksScreen extends Screen {
    /**
     * These fixed steps are the values the scale cycle button offers.
     */
    private static final List<Float> SCALES = List.of(0.5F, 0.75F, 1.0F, 1.25F, 1.5F, 2.0F);

    private final Screen back;
    private final CompoundTag config; // local working copy {scale, groups[]}
    private int group; // selected group id

    private int x0, y0, x1, y1;

    /** @param config normalized here before use. */
    public MarksScreen(Screen back, CompoundTag config) {
        super(Component.translatable(NexNPC.key("marks.title")));
        // If opened from another marks screen, return to that screen's parent instead.
        this.back = back instanceof MarksScreen m ? m.back : back;
        this.config = Marks.normalize(config);
    }

    private static Component tr(String key) {
        return Component.translatable(NexNPC.key("marks." + key));
    }

    private ListTag groups() {
        // Type 10 is the NBT compound type, so only a list of compound tags is read.
        return config.getList("groups", 10);
    }

    private CompoundTag current() {
        return Marks.group(config, group);
    }

    private CompoundTag entry(Marks.State s) {
        CompoundTag g = current();
        // getCompound hands back a fresh empty tag when the key is missing. Putting it back makes
        // writes through the returned tag land in the group.
        CompoundTag e = g.getCompound(s.getSerializedName());
        g.put(s.getSerializedName(), e);
        return e;
    }

    private Marks.Type type(Marks.State s) {
        return Marks.Type.of(entry(s).getString("type"));
    }

    private int color(Marks.State s) {
        CompoundTag e = entry(s);
        // A state with no stored color is tinted white, which leaves the image unchanged.
        return e.contains("color") ? e.getInt("color") : 0xFFFFFF;
    }

    @Override
    protected void init() {
        // The selection is re-read from the group tag current() resolves, before any widget uses
        // it.
        group = current().getInt("id");
        int w = Math.min(width - 16, 360);
        // The height covers the header and group row, 24 pixels per state row, and 64 pixels for
        // the scale row and buttons. It is capped at the screen height minus 16.
        int h = Math.min(height - 16, 50 + Marks.State.values().length * 24 + 64);
        x0 = (width - w) / 2;
        y0 = (height - h) / 2;
        x1 = x0 + w;
        y1 = y0 + h;
        int cx = x0 + 32;

        // Group selector.
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < groups().size(); i++) ids.add(groups().getCompound(i).getInt("id"));
        // The selector leaves 72 pixels on its right for three 20-pixel buttons with 4-pixel gaps.
        int gw = w - 32 - 8 - 72;
        addRenderableWidget(CycleButton.builder((Integer id) -> Component.literal(Marks.group(config, id).getString("name")))
                .withValues(ids).withInitialValue(group)
                .create(cx, y0 + 28, gw, 20, tr("group"), (b, v) -> {
                    group = v;
                    rebuildWidgets();
                }));
        addRenderableWidget(Button.builder(Component.literal("+"), b -> minecraft.setScreen(
                new NameScreen(this, tr("group.new"), "", n -> {
                    if (!n.isBlank()) {
                        // The new id is one above the largest existing id. For example, ids 0, 2
                        // and 5 give 6. A blank name adds nothing.
                        int id = 0;
                        for (int i = 0; i < groups().size(); i++)
                            id = Math.max(id, groups().getCompound(i).getInt("id") + 1);
                        CompoundTag g = new CompoundTag();
                        g.putInt("id", id);
                        g.putString("name", n.trim());
                        groups().add(g);
                        config.put("groups", groups());
                        group = id;
                    }
                    // Reopening this screen re-runs init, so the selector lists the new group and
                    // selects it.
                    minecraft.setScreen(this);
                })))
                .bounds(cx + gw + 4, y0 + 28, 20, 20).tooltip(Tooltip.create(tr("group.new"))).build());
        addRenderableWidget(Button.builder(Component.literal("✎"), b -> minecraft.setScreen(
                new NameScreen(this, tr("group.rename"), current().getString("name"), n -> {
                    if (!n.isBlank()) {
                        current().putString("name", n.trim());
                    }
                    minecraft.setScreen(this);
                })))
                .bounds(cx + gw + 28, y0 + 28, 20, 20).tooltip(Tooltip.create(tr("group.rename"))).build());
        Button del = Button.builder(Component.literal("✖"), b -> minecraft.setScreen(new ConfirmScreen(yes -> {
            if (yes) {
                ListTag list = groups();
                for (int i = 0; i < list.size(); i++) {
                    if (list.getCompound(i).getInt("id") == group) list.remove(i);
                }
                config.put("groups", list);
                // After a deletion the selection falls back to group 0.
                group = 0;
            }
            minecraft.setScreen(this);
        }, tr("group.delete"), Component.literal(current().getString("name")))))
                .bounds(cx + gw + 52, y0 + 28, 20, 20).tooltip(Tooltip.create(tr("group.delete"))).build();
        del.active = group != 0; // the default group can't be deleted
        addRenderableWidget(del);

        // Per-state rows: [label][type][tint]. Description is on the label's hover.
        int y = y0 + 54;
        int tw = 110;
        int lw = w - 32 - 8 - tw - 4 - 24;
        for (Marks.State s : Marks.State.values()) {
            // The label is a disabled button; it exists only to show the state's name and carry
            // its description tooltip.
            Button label = Button.builder(s.label(), b -> {
            }).bounds(cx, y, lw, 20)
                    .tooltip(Tooltip.create(Component.translatable(NexNPC.key("mark." + s.getSerializedName() + ".desc"))))
                    .build();
            label.active = false;
            addRenderableWidget(label);
            // Cycling stores the chosen type's serialized name in this state's entry of the
            // selected group.
            addRenderableWidget(CycleButton.builder(NpcSettings.Labeled::label).withValues(Marks.Type.values())
                    .withInitialValue(type(s)).displayOnlyValue()
                    .create(cx + lw + 4, y, tw, 20, Component.empty(),
                            (b, v) -> entry(s).putString("type", ((Marks.Type) v).getSerializedName())));
            addRenderableWidget(new ColorButton(cx + lw + tw + 8, y, () -> color(s),
                    c -> entry(s).putInt("color", c < 0 ? 0xFFFFFF : c), this));
            y += 24;
        }

        // Global image scale, snapped to the nearest standard step for the cycle.
        float scale = config.contains("scale") ? config.getFloat("scale") : 1f;
        // The stored scale is snapped to the nearest step for display. For example, 1.1 shows as
        // 100% (0.1 away, against 0.15 for 1.25). The stored value changes only when the user
        // cycles.
        float best = SCALES.stream()
                .min(java.util.Comparator.comparingDouble(f -> Math.abs(f - scale))).orElse(1f);
        addRenderableWidget(CycleButton.builder((Float f) -> Component.literal((int) (f * 100.0F) + "%")).withValues(SCALES)
                .withInitialValue(best)
                .create(cx, y + 4, lw, 20, tr("scale"), (b, v) -> config.putFloat("scale", v)));

        int by = y1 - 26;
        addRenderableWidget(Button.builder(Component.translatable(NexNPC.key("gui.save")), b -> {
            // The entire working config is sent, not just the changed group.
            PacketDistributor.sendToServer(new MarkNet.Config(config, false));
            onClose();
        }).bounds((x0 + x1) / 2 - 82, by, 80, 20).build());
        addRenderableWidget(Button.builder(Component.translatable(NexNPC.key("gui.cancel")), b -> onClose())
                .bounds((x0 + x1) / 2 + 2, by, 80, 20).build());
    }

    @Override
    public void onClose() {
        minecraft.setScreen(back);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderTransparentBackground(g);
        // Draws the panel border and fill, a 22-pixel header band and divider lines under the
        // header and under the group row.
        g.fill(x0 - 1, y0 - 1, x1 + 1, y1 + 1, 0xFF393B40);
        g.fill(x0, y0, x1, y1, 0xFF1E1F22);
        g.fill(x0, y0, x1, y0 + 22, 0xFF2B2D30);
        g.fill(x0, y0 + 22, x1, y0 + 23, 0xFF393B40);
        g.fill(x0, y0 + 51, x1, y0 + 52, 0xFF393B40);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        g.drawString(font, title, x0 + 8, y0 + 7, 0xFFDFE1E5, false);
        // Previews: the tinted type image at the state's row.
        int y = y0 + 54;
        for (Marks.State s : Marks.State.values()) {
            Marks.Type t = type(s);
            if (t != Marks.Type.NONE) {
                int c = color(s);
                RenderSystem.enableBlend();
                // The RGB tint is unpacked to 0..1 factors. For example, 0xFF8000 gives 1.0, about
                // 0.502 and 0. The color is reset afterwards so later draws are not tinted.
                g.setColor((c >> 16 & 0xFF) / 255f, (c >> 8 & 0xFF) / 255f, (c & 0xFF) / 255f, 1f);
                // The 18×18 image is drawn whole in the left margin of the row, which is free
                // because the row widgets start at x0 + 32.
                g.blit(ClientMarks.image(t), x0 + 8, y + 1, 0.0F, 0.0F, 18, 18, 18, 18);
                g.setColor(1, 1, 1, 1);
            }
            y += 24;
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the config is edited.
        return false;
    }
}
