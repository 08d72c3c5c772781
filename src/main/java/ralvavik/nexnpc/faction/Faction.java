/*
 * Defines the faction record and a codec that stores it; only id is required, and every other
 * field falls back to a default. Also provides a three-entry default set and helpers that
 * normalise loaded values, test enmity and bound point totals.
 */
package ralvavik.nexnpc.faction;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.util.Mth;

/**
 * A named faction tracked per-player. Players whose points with this faction
 * are below {@code hostilePoints} are treated as hostile. Players without
 * stored points start at {@code defaultPoints}.
 */
public record Faction(int id, String name, int color, int defaultPoints, int friendlyPoints, int hostilePoints, List<Integer> enemies, boolean attackMonsters, boolean attackedByMonsters) {
    public static final Codec<Faction> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("id").forGetter(Faction::id),
            Codec.STRING.optionalFieldOf("name", "Faction").forGetter(Faction::name),
            Codec.INT.optionalFieldOf("color", 0xFFFFFF).forGetter(Faction::color),
            Codec.INT.optionalFieldOf("default_points", 1000).forGetter(Faction::defaultPoints),
            Codec.INT.optionalFieldOf("friendly_points", 1500).forGetter(Faction::friendlyPoints),
            Codec.INT.optionalFieldOf("hostile_points", 500).forGetter(Faction::hostilePoints),
            Codec.INT.listOf().optionalFieldOf("enemies", List.of()).forGetter(Faction::enemies),
            Codec.BOOL.optionalFieldOf("attack_monsters", false).forGetter(Faction::attackMonsters),
            Codec.BOOL.optionalFieldOf("attacked_by_monsters", false).forGetter(Faction::attackedByMonsters)
    ).apply(i, Faction::new));
    public static final Codec<List<Faction>> LIST_CODEC = CODEC.listOf();

    public static List<Faction> defaults() {
        // Ids 0 and 2 list each other as enemies, and only id 0 attacks monsters and is attacked
        // by them.
        return List.of(
                new Faction(0, "Friendly", 0x55FF55, 1500, 1000, 500, List.of(2), true, true),
                new Faction(1, "Neutral", 0xFFFF55, 1000, 1500, 500, List.of(), false, false),
                new Faction(2, "Aggressive", 0xFF5555, 0, 1500, 500, List.of(0), false, false));
    }

    public Faction sanitized() {
        // Blank or null names become "Faction", and longer names are cut to 32 characters.
        String n = name == null || name.isBlank() ? "Faction" : name.length() > 32 ? name.substring(0, 32) : name;
        // Colour is masked to 24 RGB bits, and hostilePoints is capped at friendlyPoints, so 2000
        // with 1500 becomes 1500. The enemy list drops the faction's own id and any duplicates.
        return new Faction(id, n, color & 0xFFFFFF, defaultPoints, friendlyPoints, Math.min(hostilePoints, friendlyPoints),
                enemies.stream().filter(e -> e != id).distinct().toList(), attackMonsters, attackedByMonsters);
    }

    public boolean isEnemy(Faction other) {
        // Enmity is symmetric: either side listing the other is enough. A faction with the same id
        // is never an enemy.
        return other.id != id && (enemies.contains(other.id) || other.enemies.contains(id));
    }

    public int clampPoints(int points) {
        // The range is fixed at ±1,000,000 whatever the faction's own thresholds are.
        return Mth.clamp(points, -1_000_000, 1_000_000);
    }
}
