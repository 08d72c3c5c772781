/*
 * Edits one quest objective in place on a centered panel, writing each change straight into the
 * objective and calling the change callback after it. init() lays the form out top to bottom with
 * a running y coordinate and adds only the sections that the objective's type uses. Controls that
 * change the layout call rebuildWidgets(), which runs init() again. Pickers open as child screens,
 * and their callbacks return to this screen. render() draws the labels gathered during init() and
 * draws the item slot by hand.
 */
package ralvavik.nexnpc.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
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
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import ralvavik.nexnpc.NexNPC;
import ralvavik.nexnpc.entity.NpcSettings;
import ralvavik.nexnpc.quest.Match;
import ralvavik.nexnpc.quest.Quest;
import ralvavik.nexnpc.quest.QuestText;

/**
 * Detail editor for one objective; the form's sections change with the
 * objective type.
 */
public class ObjectiveScreen extends Screen {
	/** Order of the types in the type selector. */
	private static final Quest.Type[] ORDER = {
		Quest.Type.ITEM, Quest.Type.KILL, Quest.Type.KILL_AREA, Quest.Type.LOCATION,
		Quest.Type.TALK, Quest.Type.DIALOG, Quest.Type.MANUAL,
		Quest.Type.MINE, Quest.Type.CRAFT, Quest.Type.SMELT, Quest.Type.PLACE,
		Quest.Type.FISH, Quest.Type.HARVEST, Quest.Type.BREED, Quest.Type.TAME,
		Quest.Type.EXPLORE, Quest.Type.INTERACT,
		Quest.Type.ESCORT, Quest.Type.DEFEND, Quest.Type.CHASE, Quest.Type.DELIVER,
		Quest.Type.SURVIVE, Quest.Type.BOSS, Quest.Type.TRAINER
	};

	/**
	 * Parent editor; this screen returns to it on close, and its manager supplies the NPC, dialog
	 * and structure lists.
	 */
	private final QuestEditScreen back;
	/**
	 * The objective being edited; every control writes to it directly.
	 */
	private final Quest.Objective o;
	/**
	 * Run after each edit so the parent knows the quest has changed.
	 */
	private final Runnable changed;

	/** Plain text labels drawn in render(). */
	private record Label(Component text, int x, int y, int color) {}

	/**
	 * Filled by init() and drawn in render(), so it must be cleared whenever init() runs again.
	 */
	private final List<Label> labels = new ArrayList<>();
	/**
	 * Panel bounds, the left column x and the full field width, all computed in init().
	 */
	private int x0, y0, x1, y1, col, fw;
	/** Where the item slot goes; -1 for types without one. */
	private int itemX = -1, itemY;

	public ObjectiveScreen(QuestEditScreen back, Quest.Objective o, Runnable changed) {
		super(Component.translatable(NexNPC.key("qedit.objective")));
		this.back = back;
		this.o = o;
		this.changed = changed;
	}

	/**
	 * Translation helper; keys are prefixed with "qedit.".
	 */
	private static Component tr(String key) {return Component.translatable(NexNPC.key("qedit." + key));}

	private void dirty() {changed.run();}

	@Override
	protected void init() {
		// init() runs again on every rebuild and resize, so state it filled last time is reset
		// here to avoid duplicate labels or a stale item slot.
		labels.clear();
		itemX = -1;
		// The panel is at most 340x250 and keeps an 8px margin in small windows: a width of 300
		// gives w = 284 and x0 = 8.
		int w = Math.min(width - 16, 340);
		int h = Math.min(height - 16, 250);
		x0 = (width - w) / 2;
		y0 = (height - h) / 2;
		x1 = x0 + w;
		y1 = y0 + h;
		col = x0 + 10;
		fw = w - 20;
		int y = y0 + 28;

		// The selector offers only the types in ORDER that pass Pokemon::available.
		CycleButton<Quest.Type> type = CycleButton.<Quest.Type>builder(NpcSettings.Labeled::label)
			.withValues(Arrays.stream(ORDER).filter(Pokemon::available).toList())
			.withInitialValue(o.type)
			.withTooltip(t -> Tooltip.create(Component.translatable(NexNPC.key("objective." + t.getSerializedName() + ".desc"))))
			.create(col, y, fw, 20, tr("type"), (b, t) -> {
				// Changing the type rebuilds the whole form, since the sections depend on it.
				o.type = t;
				dirty();
				rebuildWidgets();
			});
		addRenderableWidget(type);
		y += 26;

		Quest.Type t = o.type;
		// DELIVER reports usesItem() but gets no item section here.
		if (t.usesItem() && t != Quest.Type.DELIVER) {
			labels.add(new Label(tr(t == Quest.Type.FISH ? "item.optional" : "item"), col, y, 0xFF9DA0A8));
			itemX = col;
			itemY = y + 12;
			addRenderableWidget(Button.builder(tr("pick"), b -> pickItem())
				.bounds(col + 22, y + 10, 80, 20).build());
			// Copies the main-hand item into the slot, keeping the current count.
			addRenderableWidget(Button.builder(tr("hand"), b -> {
				ItemStack held = minecraft.player.getMainHandItem();
				if (!held.isEmpty()) {
					// Keeps the count of the current item, or the stored amount when the slot is
					// empty, as pickItem() does.
					int amount = Math.max(1, o.item.isEmpty() ? o.amount : o.item.getCount());
					o.item = held.copyWithCount(amount);
					dirty();
				}
				rebuildWidgets();
			}).bounds(col + 106, y + 10, 80, 20).tooltip(Tooltip.create(tr("hand.desc"))).build());
			labels.add(new Label(tr("amount"), col + 196, y + 16, 0xFF9DA0A8));
			// The amount box shows the item's count when an item is set, otherwise the stored
			// amount.
			number(x1 - 60, y + 10, 50, o.item.isEmpty() ? o.amount : o.item.getCount(), v -> {
				int n = Mth.clamp(v, 1, 9999);
				o.amount = n;
				// The item count is capped at 36 stacks: with a max stack of 64, typing 5000
				// stores amount 5000 but sets the count to 2304.
				if (!o.item.isEmpty()) o.item.setCount(Math.min(n, o.item.getMaxStackSize() * 36));
			});
			y += 36;
			if (t == Quest.Type.ITEM) {
				toggle(col, y, o.take, "take", v -> o.take = v);
				y += 24;
			}
		}

		if (t.usesEntity()) {
			Component name = Match.entityName(o.target);
			// For SURVIVE and DEFEND the amount means mobs per wave (1 to 30), and extra holds the
			// wave count (1 to 50).
			boolean wave = t == Quest.Type.SURVIVE || t == Quest.Type.DEFEND;
			addRenderableWidget(Button.builder(tr(wave ? "wave_mob" : "entity").copy().append(": ").append(name),
					b -> minecraft.setScreen(new ModelPickerScreen(this, o.target, ty -> {
						o.target = ty;
						dirty();
						minecraft.setScreen(this);
					})))
				.bounds(col, y, fw - 110, 20).build());
			labels.add(new Label(tr(wave ? "per_wave" : "amount"), x1 - 104, y + 6, 0xFF9DA0A8));
			number(x1 - 60, y, 50, o.amount, v -> o.amount = Mth.clamp(v, 1, wave ? 30 : 9999));
			y += 24;
			if (wave) {
				labels.add(new Label(tr("waves"), col, y + 6, 0xFF9DA0A8));
				// Shows at least 1 even when extra is still 0.
				number(col + 80, y, 50, Math.max(1, o.extra), v -> o.extra = Mth.clamp(v, 1, 50));
				y += 24;
			}
		}
		if (t.usesBlock()) {
			addRenderableWidget(Button.builder(tr("block").copy().append(": ").append(Match.blockName(o.target)),
					b -> minecraft.setScreen(new ListPickerScreen(this, tr("block"), ListPickerScreen.blocks(), id -> {
						o.target = id;
						dirty();
						minecraft.setScreen(this);
					})))
				.bounds(col, y, fw - 110, 20).build());
			// INTERACT takes a block but no amount.
			if (t != Quest.Type.INTERACT) {
				labels.add(new Label(tr("amount"), x1 - 104, y + 6, 0xFF9DA0A8));
				number(x1 - 60, y, 50, o.amount, v -> o.amount = Mth.clamp(v, 1, 9999));
			}
			y += 24;
		}
		if (t.usesNpc()) {
			// The NPC is optional only for DEFEND.
			boolean optional = t == Quest.Type.DEFEND;
			labels.add(new Label(tr(optional ? "npc.optional" : "npc"), col, y + 6, 0xFF9DA0A8));
			EditBox nm = new EditBox(font, col + 100, y, fw - 122, 20, tr("npc"));
			nm.setMaxLength(64);
			nm.setHint(tr("npc.hint").copy().withStyle(ChatFormatting.DARK_GRAY));
			nm.setValue(o.npc);
			// Writes on every keystroke.
			nm.setResponder(v -> {o.npc = v; dirty();});
			addRenderableWidget(nm);
			// Picks the NPC from the known list.
			addRenderableWidget(Button.builder(Component.literal("▼"), b -> minecraft.setScreen(
					new ListPickerScreen(this, tr("npc.pick"), ListPickerScreen.ids(back.manager.npcs, ""), v -> {
						// An empty pick leaves the current NPC unchanged.
						if (!v.isEmpty()) {
							o.npc = v;
							dirty();
						}
						minecraft.setScreen(this);
					})))
				.bounds(x1 - 30, y, 20, 20).build());
			y += 24;
		}
		if (t == Quest.Type.DIALOG) {
			// Dialog ids come from the manager's dialog map; the button shows each dialog's map
			// value, or "?" when there is none.
			List<Integer> ids = new ArrayList<>(back.manager.dialogs.keySet());
			if (ids.isEmpty()) {
				labels.add(new Label(tr("no_dialogs"), col, y + 6, 0xFFE57373));
			} else {
				// An extra value that is not a known dialog id is replaced by the first id, so the
				// selector always starts on a valid value.
				if (!ids.contains(o.extra)) o.extra = ids.get(0);
				addRenderableWidget(CycleButton.<Integer>builder(id -> Component.literal(
						back.manager.dialogs.getOrDefault(id, "?")))
					.withValues(ids).withInitialValue(o.extra)
					.create(col, y, fw, 20, tr("dialog"), (b, v) -> {o.extra = v; dirty();}));
			}
			y += 24;
		}
		if (t == Quest.Type.EXPLORE) y = explore(y);
		// PLACE and INTERACT require a position; the other position types treat it as optional and
		// add a radius.
		if (t.usesPos()) y = position(y, t == Quest.Type.PLACE || t == Quest.Type.INTERACT);

		labels.add(new Label(tr("custom_text"), col, y + 2, 0xFF9DA0A8));
		EditBox text = new EditBox(font, col, y + 12, fw, 20, tr("custom_text"));
		text.setMaxLength(96);
		// The hint shows the default wording, built from a copy of the objective with its custom
		// text blanked.
		text.setHint(QuestText.label(blankText()).copy().withStyle(ChatFormatting.DARK_GRAY));
		text.setValue(o.text);
		text.setResponder(v -> {o.text = v; dirty();});
		addRenderableWidget(text);

		addRenderableWidget(Button.builder(Component.translatable(NexNPC.key("gui.done")), b -> onClose())
			.bounds((x0 + x1) / 2 - 50, y1 - 26, 100, 20).build());
	}

	/** Copy without custom text, used to preview the default wording as the hint. */
	private Quest.Objective blankText() {
		// Works on a copy so the edited objective keeps its custom text.
		Quest.Objective c = o.copy();
		c.text = "";
		return c;
	}

	/** Explore section: points, a biome or a structure. */
	private int explore(int y) {
		// The mode is derived from the target's prefix; any other target, including "", means
		// points.
		String mode = o.target.startsWith("biome:") ? "biome"
			: o.target.startsWith("structure:") ? "structure" : "points";
		addRenderableWidget(CycleButton.builder((String m) -> tr("explore." + m))
			.withValues("points", "biome", "structure").withInitialValue(mode)
			.create(col, y, fw, 20, tr("explore.mode"), (b, m) -> {
				// Switching mode replaces the target with a default biome, a default structure, or
				// "" for points, then rebuilds to show the matching controls.
				o.target = m.equals("biome") ? "biome:minecraft:plains"
					: m.equals("structure") ? "structure:minecraft:village_plains" : "";
				dirty();
				rebuildWidgets();
			}));
		y += 24;
		if (mode.equals("biome")) {
			List<String> ids = minecraft.level.registryAccess().registryOrThrow(Registries.BIOME)
				.keySet().stream().map(ResourceLocation::toString).sorted().toList();
			// substring(6) strips "biome:", so "biome:minecraft:plains" becomes the key
			// "biome.minecraft.plains".
			addRenderableWidget(Button.builder(Component.translatable("biome." + o.target.substring(6).replace(':', '.')),
					b -> minecraft.setScreen(new ListPickerScreen(this, tr("explore.biome"),
						ListPickerScreen.ids(ids, "biome."), id -> {
						if (!id.isEmpty()) o.target = "biome:" + id;
						dirty();
						minecraft.setScreen(this);
					})))
				.bounds(col, y, fw, 20).build());
			return y + 24;
		}
		if (mode.equals("structure")) {
			// substring(10) strips "structure:" and shows the remaining id.
			addRenderableWidget(Button.builder(Component.literal(o.target.substring(10)),
					b -> minecraft.setScreen(new ListPickerScreen(this, tr("explore.structure"),
						ListPickerScreen.ids(back.manager.structures, ""), id -> {
						if (!id.isEmpty()) o.target = "structure:" + id;
						dirty();
						minecraft.setScreen(this);
					})))
				.bounds(col, y, fw, 20).build());
			return y + 24;
		}
		// Points: up to 30 waypoints.
		int bw = (fw - 8) / 3;
		Button add = addRenderableWidget(Button.builder(tr("point.add").copy().append(" (" + o.points.size() + ")"), b -> {
			if (o.points.size() < 30) {
				// Each point is the player's block position, and the objective's single dim is set
				// to the dimension the player is in now.
				o.points.add(minecraft.player.blockPosition());
				o.dim = minecraft.player.level().dimension().location().toString();
				dirty();
			}
			rebuildWidgets();
		}).bounds(col, y, bw, 20).build());
		// Adding is disabled at 30 points, matching the check inside the handler.
		add.active = o.points.size() < 30;
		Button undo = addRenderableWidget(Button.builder(tr("point.undo"), b -> {
			if (!o.points.isEmpty()) o.points.remove(o.points.size() - 1);
			dirty();
			rebuildWidgets();
		}).bounds(col + bw + 4, y, bw, 20).build());
		undo.active = !o.points.isEmpty();
		Button clear = addRenderableWidget(Button.builder(tr("point.clear"), b -> {
			o.points.clear();
			dirty();
			rebuildWidgets();
		}).bounds(col + (bw + 4) * 2, y, bw, 20).build());
		clear.active = !o.points.isEmpty();
		y += 24;
		labels.add(new Label(tr("radius"), col, y + 6, 0xFF9DA0A8));
		number(col + 80, y, 50, o.radius, v -> o.radius = Mth.clamp(v, 1, 256));
		return y + 24;
	}

	/**
	 * Adds the position section and returns the next y. When required, the position comes from the
	 * block the player is looking at and can be cleared; otherwise it comes from the player's own
	 * position and is followed by a radius field.
	 */
	private int position(int y, boolean required) {
		String where = o.pos.map(p -> p.getX() + " " + p.getY() + " " + p.getZ()
				+ "  (" + o.dim.replace("minecraft:", "") + ")")
			.orElse(tr(required ? "pos.any" : "pos.none").getString());
		labels.add(new Label(Component.literal(where), col, y + 6,
			!o.pos.isPresent() && !required ? 0xFFE57373 : 0xFFDFE1E5));
		if (required) {
			// Takes the block the player is looking at.
			addRenderableWidget(Button.builder(tr("pos.look"), b -> {
				HitResult hit = minecraft.hitResult;
				// Only a block hit sets the position; a miss or an entity hit just rebuilds the
				// form.
				if (hit instanceof BlockHitResult bh && hit.getType() == HitResult.Type.BLOCK) {
					o.pos = Optional.of(bh.getBlockPos());
					o.dim = minecraft.player.level().dimension().location().toString();
					dirty();
				}
				rebuildWidgets();
			}).bounds(x1 - 150, y, 96, 20).tooltip(Tooltip.create(tr("pos.look.desc"))).build());
			var clear = addRenderableWidget(Button.builder(Component.literal("✖"), b -> {
				o.pos = Optional.empty();
				dirty();
				rebuildWidgets();
			}).bounds(x1 - 50, y, 20, 20).build());
			clear.active = o.pos.isPresent();
			return y + 24;
		}
		addRenderableWidget(Button.builder(tr("pos.here"), b -> {
			o.pos = Optional.of(minecraft.player.blockPosition());
			o.dim = minecraft.player.level().dimension().location().toString();
			dirty();
			rebuildWidgets();
		}).bounds(x1 - 150, y, 140, 20).build());
		y += 24;
		labels.add(new Label(tr("radius"), col, y + 6, 0xFF9DA0A8));
		number(col + 80, y, 50, o.radius, v -> o.radius = Mth.clamp(v, 1, 256));
		return y + 24;
	}

	/**
	 * Opens the item list. An empty or unparsable id clears the item; otherwise it builds a stack
	 * that keeps the current count, or the stored amount when the slot is empty, with a minimum of
	 * 1.
	 */
	private void pickItem() {
		minecraft.setScreen(new ListPickerScreen(this, tr("item"), ListPickerScreen.items(), id -> {
			ResourceLocation rl = id.isEmpty() ? null : ResourceLocation.tryParse(id);
			int amount = Math.max(1, o.item.isEmpty() ? o.amount : o.item.getCount());
			o.item = rl == null ? ItemStack.EMPTY
				: new ItemStack(BuiltInRegistries.ITEM.get(rl), amount);
			dirty();
			minecraft.setScreen(this);
		}));
	}

	/**
	 * On/off button whose tooltip is read from key + ".desc".
	 */
	private void toggle(int x, int y, boolean value, String key, Consumer<Boolean> set) {
		addRenderableWidget(CycleButton.onOffBuilder(value)
			.withTooltip(v -> Tooltip.create(tr(key + ".desc")))
			.create(x, y, fw, 20, tr(key), (b, v) -> {set.accept(v); dirty();}));
	}

	/**
	 * Numeric box. The filter allows only empty text or 1 to 5 digits, so parsing never overflows
	 * and the setter clamps to its own range: 99999 becomes 9999 for an amount.
	 */
	private void number(int x, int y, int w, int value, IntConsumer set) {
		EditBox box = new EditBox(font, x, y, w, 20, Component.empty());
		box.setMaxLength(5);
		box.setValue(String.valueOf(value));
		box.setFilter(s -> s.isEmpty() || s.matches("\\d{1,5}"));
		box.setResponder(s -> {
			try {
				set.accept(Integer.parseInt(s));
				dirty();
			} catch (NumberFormatException ignored) {
				// "" mid-edit: leave the stored value alone.
			}
		});
		addRenderableWidget(box);
	}

	@Override
	public void onClose() {
		// Returns to the parent editor instead of leaving the screen stack.
		minecraft.setScreen(back);
	}

	@Override
	public boolean isPauseScreen() {
		// The game keeps running while the editor is open.
		return false;
	}

	@Override
	public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
		renderTransparentBackground(g);
		// Draws a 1px border, then the body, a 22px header band and a divider line under the
		// header.
		g.fill(x0 - 1, y0 - 1, x1 + 1, y1 + 1, 0xFF393B40);
		g.fill(x0, y0, x1, y1, 0xFF1E1F22);
		g.fill(x0, y0, x1, y0 + 22, 0xFF2B2D30);
		g.fill(x0, y0 + 22, x1, y0 + 23, 0xFF393B40);
	}

	@Override
	public void render(GuiGraphics g, int mx, int my, float pt) {
		super.render(g, mx, my, pt);
		// Labels, title and item slot are drawn after super.render(), so they appear on top of the
		// panel.
		g.drawString(font, title, x0 + 8, y0 + 7, 0xFFDFE1E5, false);
		String desc = Component.translatable(NexNPC.key("objective." + o.type.getSerializedName() + ".desc"))
			.getString();
		// The type description starts 80px in, after the title, and is cut to fit the rest of the
		// header.
		g.drawString(font, font.plainSubstrByWidth(desc, x1 - x0 - 90),
			x0 + 80, y0 + 7, 0xFF9DA0A8, false);
		for (Label l : labels) g.drawString(font, l.text(), l.x(), l.y(), l.color(), false);
		// Item slot is drawn by hand.
		if (itemX >= 0) {
			// An 18x18 black frame behind the 16x16 item.
			g.fill(itemX - 1, itemY - 1, itemX + 17, itemY + 17, 0xFF000000);
			if (!o.item.isEmpty()) {
				g.renderItem(o.item, itemX, itemY);
				// The tooltip appears only while the mouse is over the 16x16 item area.
				if (mx >= itemX && mx < itemX + 16 && my >= itemY && my < itemY + 16)
					g.renderTooltip(font, o.item, mx, my);
			}
		}
	}
}
