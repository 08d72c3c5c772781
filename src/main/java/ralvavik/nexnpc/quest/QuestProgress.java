/*
 * Holds one player's quest state: active quests and completion records, each keyed by quest id,
 * plus a tracked quest id that defaults to -1. Each Active keeps an int counter per objective and
 * a ';'-separated key=value string that kv reads and put rewrites. CODEC writes both maps as
 * lists, and the private constructor rebuilds them. LinkedHashMap keeps insertion order across a
 * save and load.
 */
package ralvavik.nexnpc.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Per-player quest state: active quests, completed quests and the tracked quest. */
public final class QuestProgress {

	/** In-flight quest: current objective counters + per-objective scratch data. */
	public static final class Active {
		public final int quest;
		/** Progress counter per objective of the quest, indexed like Quest.objectives. */
		public final int[] progress;
		/** game time the quest was accepted */
		public long started;
		/**
		 * Free-form key=value scratch space (';' separated), used for per-objective state
		 * such as wave bookkeeping that is persisted with the progress.
		 */
		public String data;

		public Active(int quest, int objectiveCount, long started) {
			this(quest, new int[objectiveCount], started, "");
		}

		Active(int quest, int[] progress, long started, String data) {
			this.quest = quest;
			this.progress = progress;
			this.started = started;
			this.data = data;
		}

		/**
		 * An index past the end of the array returns 0 instead of throwing, but a negative index
		 * still throws.
		 */
		public int get(int objective) { return objective < progress.length ? progress[objective] : 0; }

		/**
		 * The first pair with a matching key wins, and a missing key gives "". For example, with
		 * "wave0=0;cool0=2", kv("cool0") returns "2".
		 */
		public String kv(String key) {
			for (String pair : data.split(";")) {
				int eq = pair.indexOf('=');
				// eq > 0 skips pairs that have no '=' or an empty key. Only the first '=' splits a
				// pair, so a value may itself contain '='.
				if (eq > 0 && pair.substring(0, eq).equals(key)) return pair.substring(eq + 1);
			}
			return "";
		}

		/**
		 * Rebuilds the string without any pair for key and without malformed pairs, then appends
		 * the new pair last. So "a=1;b=2" with put("a","3") becomes "b=2;a=3".
		 */
		public void put(String key, String value) {
			var b = new StringBuilder();
			for (String pair : data.split(";")) {
				int eq = pair.indexOf('=');
				if (eq > 0 && !pair.substring(0, eq).equals(key)) {
					if (b.length() > 0) b.append(';');
					b.append(pair);
				}
			}
			// An empty value leaves the key out, so put(key, "") deletes it.
			if (!value.isEmpty()) {
				if (b.length() > 0) b.append(';');
				b.append(key).append('=').append(value);
			}
			this.data = b.toString();
		}

		/**
		 * Progress is stored as a list of ints. Missing fields decode as an empty array, 0 and "".
		 */
		static final Codec<Active> CODEC = RecordCodecBuilder.create(i -> i.group(
						Codec.INT.fieldOf("quest").forGetter(a -> a.quest),
						Codec.INT.listOf().optionalFieldOf("progress", List.of()).forGetter(a -> Arrays.stream(a.progress).boxed().toList()),
						Codec.LONG.optionalFieldOf("started", 0L).forGetter(a -> a.started),
						Codec.STRING.optionalFieldOf("data", "").forGetter(a -> a.data))
				.apply(i, (q, p, s, d) -> new Active(q, p.stream().mapToInt(Integer::intValue).toArray(), s, d)));
	}

	/** Record of a completed quest. */
	public record Done(int quest, long time, int times, long day) {
		static final Codec<Done> CODEC = RecordCodecBuilder.create(i -> i.group(
						Codec.INT.fieldOf("quest").forGetter(Done::quest),
						Codec.LONG.optionalFieldOf("time", 0L).forGetter(Done::time),
						Codec.INT.optionalFieldOf("times", 1).forGetter(Done::times),
						Codec.LONG.optionalFieldOf("day", 0L).forGetter(Done::day))
				.apply(i, Done::new));
	}

	public final Map<Integer, Active> active = new LinkedHashMap<>();
	public final Map<Integer, Done> done = new LinkedHashMap<>();
	public int tracked = -1;

	public QuestProgress() {}

	private QuestProgress(List<Active> a, List<Done> d, int t) {
		// Entries are keyed by quest id, so a later entry with the same id replaces an earlier
		// one.
		a.forEach(x -> active.put(x.quest, x));
		d.forEach(x -> done.put(x.quest(), x));
		tracked = t;
	}

	public static final Codec<QuestProgress> CODEC = RecordCodecBuilder.create(i -> i.group(
					Active.CODEC.listOf().optionalFieldOf("active", List.of()).forGetter(p -> new ArrayList<>(p.active.values())),
					Done.CODEC.listOf().optionalFieldOf("done", List.of()).forGetter(p -> new ArrayList<>(p.done.values())),
					Codec.INT.optionalFieldOf("tracked", -1).forGetter(p -> p.tracked))
			.apply(i, QuestProgress::new));
}
