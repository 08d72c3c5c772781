package ralvavik.nexnpc.quest;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import ralvavik.nexnpc.entity.NpcSettings;

/** Display-only rendering of objective progress. */
public final class QuestText {
	private QuestText() {}

	/**
	 * The value that's actually displayed/compared for an objective. Explore with points stores a
	 * bitmask of found points and is counted by its set bits; everything else is a raw counter.
	 */
	public static int count(Quest.Objective o, int stored) {
		// Found points 0, 2 and 3 are stored as 0b1101 = 13 and counted as 3. An int holds at most
		// 32 point bits.
		return o.type == Quest.Type.EXPLORE && !o.points.isEmpty() ? Integer.bitCount(stored) : stored;
	}

	public static boolean done(Quest.Objective o, int stored) { return count(o, stored) >= o.goal(); }

	/** Human-readable description of an objective, from its type and target. */
	public static Component label(Quest.Objective o) {
		// Explicit objective text replaces the generated label entirely.
		if (!o.text.isBlank()) return NpcSettings.colored(o.text);
		String key = "nexnpc.objective." + o.type.getSerializedName() + ".do";
		Component npc = NpcSettings.colored(o.npc.isBlank() ? "NPC" : o.npc);
		return switch (o.type) {
			case ITEM, CRAFT, SMELT -> Component.translatable(key,
					o.item.isEmpty() ? Component.translatable("nexnpc.objective.any") : o.item.getHoverName());
			case FISH -> o.item.isEmpty() ? Component.translatable("nexnpc.objective.fish.any")
					: Component.translatable(key, o.item.getHoverName());
			case KILL, KILL_AREA, BREED, TAME -> Component.translatable(key, Match.entityName(o.target));
			case MINE, PLACE, HARVEST, INTERACT -> Component.translatable(key, Match.blockName(o.target));
			case LOCATION -> o.pos.map(p -> Component.translatable(key, p.getX() + " " + p.getY() + " " + p.getZ()))
					.orElse(Component.translatable("nexnpc.objective.location.any"));
			// The prefixes are stripped by length. "biome:minecraft:plains" becomes key
			// "biome.minecraft.plains", and substring(10) drops "structure:".
			case EXPLORE -> o.target.startsWith("biome:")
					? Component.translatable("nexnpc.objective.explore.biome",
							Component.translatable("biome." + o.target.substring(6).replace(':', '.')))
					: o.target.startsWith("structure:")
							? Component.translatable("nexnpc.objective.explore.structure", o.target.substring(10))
							: Component.translatable(key);
			case DEFEND -> o.npc.isBlank() ? Component.translatable("nexnpc.objective.defend.zone")
					: Component.translatable(key, npc);
			case DIALOG, MANUAL, SURVIVE -> Component.translatable(key);
			default -> Component.translatable(key, npc);
		};
	}

	/** The HUD/log line: "<label> N/M". */
	public static MutableComponent line(Quest.Objective o, int stored) {
		// The copy gives a MutableComponent that append can extend.
		MutableComponent line = label(o).copy();
		int goal = o.goal();
		// The count is capped at the goal, so 5 of 3 shows "3/3". A goal of 1 or less shows no
		// counter.
		if (goal > 1) line.append(" " + Math.min(goal, count(o, stored)) + "/" + goal);
		return line;
	}
}
