/*
 * Keeps an NPC's mutable combat, defence, respawn, loot and boss data. Each Stat constant carries
 * its own editor page, default, range and integer flag. The values map holds only stats that have
 * been set, and get() falls back to the default for the rest. set() replaces NaN, clamps and
 * rounds. toTag writes every stat and flag explicitly, and fromTag rebuilds an instance through
 * set(), so loaded numbers are re-clamped, drops are capped at nine and the XP bounds are kept in
 * order.
 */
package ralvavik.nexnpc.entity;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.util.Mth;

public final class NpcStats {

    /**
     * Of these pages, Stat uses only COMBAT, DEFENSE and RESPAWN.
     */
    public enum Page {GENERAL, APPEARANCE, INTERACTION, COMBAT, DEFENSE, RESPAWN, LOOT, BOSS, ROLES}

    /**
     * Each constant gives page, default, min, max and whether the value is whole. MELEE_COOLDOWN,
     * for example, defaults to 20 within 1..1200 and is rounded.
     */
    public enum Stat {
        MELEE_DAMAGE(Page.COMBAT, 3, 0, 10000, false),
        MELEE_COOLDOWN(Page.COMBAT, 20, 1, 1200, true),
        MELEE_RANGE(Page.COMBAT, 2.5, 0.5, 8, false),
        KNOCKBACK(Page.COMBAT, 0, 0, 10, false),
        RANGED_DAMAGE(Page.COMBAT, 4, 0, 10000, false),
        RANGED_COOLDOWN(Page.COMBAT, 30, 1, 1200, true),
        RANGED_RANGE(Page.COMBAT, 16, 1, 64, false),
        ACCURACY(Page.COMBAT, 80, 0, 100, true),
        AGGRO_RANGE(Page.COMBAT, 16, 1, 64, false),

        HEALTH(Page.DEFENSE, 20, 1, 1_000_000, false),
        MELEE_RESIST(Page.DEFENSE, 0, 0, 100, true),
        RANGED_RESIST(Page.DEFENSE, 0, 0, 100, true),
        EXPLOSION_RESIST(Page.DEFENSE, 0, 0, 100, true),
        KNOCKBACK_RESIST(Page.DEFENSE, 0, 0, 100, true),
        REGEN_IDLE(Page.DEFENSE, 1, 0, 10000, false),
        REGEN_COMBAT(Page.DEFENSE, 0, 0, 10000, false),

        RESPAWN_SECONDS(Page.RESPAWN, 60, 0, 86400, true),
        /**
         * The only stat whose range allows negative values.
         */
        KILL_POINTS(Page.RESPAWN, 0, -100000, 100000, true);

        public final Page page;
        public final double def;
        public final double min;
        public final double max;
        public final boolean integer;

        Stat(Page page, double def, double min, double max, boolean integer) {
            this.page = page;
            this.def = def;
            this.min = min;
            this.max = max;
            this.integer = integer;
        }

        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }

        public String format(double v) {
            // Integer stats are truncated to a long and print as "20". Others use Double's text
            // form, so 2.5 prints as "2.5" and 3 prints as "3.0".
            return integer ? String.valueOf((long) v) : String.valueOf(v);
        }
    }

    public enum Flag {
        FIRE_IMMUNE, FALL_IMMUNE, DROWN_IMMUNE, POTION_IMMUNE, BOSS_BAR, HIDDEN, PEACEFUL, FROZEN;

        public boolean defense() {
            // True for FIRE_IMMUNE, FALL_IMMUNE, DROWN_IMMUNE, POTION_IMMUNE and BOSS_BAR.
            return this != HIDDEN && this != PEACEFUL && this != FROZEN;
        }

        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public enum OnAttacked implements NpcSettings.Labeled {
        FIGHT, FLEE, IGNORE;

        @Override
        public String group() {
            return "on_attacked";
        }
    }

    public enum RespawnMode implements NpcSettings.Labeled {
        ALWAYS, DAY, NIGHT, NEVER;

        @Override
        public String group() {
            return "respawn_mode";
        }
    }

    /**
     * A stat with no entry counts as its default through get().
     */
    public final Map<Stat, Double> values = new EnumMap<>(Stat.class);
    public final Set<Flag> flags = EnumSet.noneOf(Flag.class);
    public OnAttacked onAttacked = OnAttacked.FIGHT;
    public RespawnMode respawn = RespawnMode.ALWAYS;
    /**
     * 1 is also the value fromTag uses when the tag has no "faction" key.
     */
    public int faction = 1;
    /**
     * After fromTag, at most nine compound entries.
     */
    public ListTag drops = new ListTag();
    public int xpMin;
    public int xpMax;
    public CompoundTag boss = new CompoundTag();

    public double get(Stat stat) {
        return values.getOrDefault(stat, stat.def);
    }

    public float f(Stat stat) {
        return (float) get(stat);
    }

    public int i(Stat stat) {
        // The cast truncates toward zero, so 2.7 gives 2.
        return (int) get(stat);
    }

    // Clamps to the stat's range and rounds integer stats.
    public void set(Stat stat, double v) {
        if (Double.isNaN(v)) v = stat.def;
        v = Mth.clamp(v, stat.min, stat.max);
        // Math.round rounds halves up, so 2.5 gives 3 and -2.5 gives -2. Every integer stat has
        // whole bounds, so rounding after the clamp stays in range.
        values.put(stat, stat.integer ? (double) Math.round(v) : v);
    }

    public boolean has(Flag flag) {
        return flags.contains(flag);
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        // Unset stats are written at their default, so each saved tag lists every stat.
        for (Stat s : Stat.values()) tag.putDouble(s.key(), get(s));
        for (Flag f : Flag.values()) tag.putBoolean(f.key(), has(f));
        tag.putString("on_attacked", onAttacked.getSerializedName());
        tag.putString("respawn", respawn.getSerializedName());
        tag.putInt("faction", faction);
        // Copies keep the returned tag from sharing mutable objects with this instance.
        tag.put("drops", drops.copy());
        tag.putInt("xp_min", xpMin);
        tag.putInt("xp_max", xpMax);
        tag.put("boss", boss.copy());
        return tag;
    }

    public static NpcStats fromTag(CompoundTag tag) {
        NpcStats stats = new NpcStats();
        // A missing key falls back to the default. A present value goes through set(), so
        // out-of-range or NaN values saved earlier are corrected.
        for (Stat s : Stat.values()) stats.set(s, tag.contains(s.key()) ? tag.getDouble(s.key()) : s.def);
        for (Flag f : Flag.values()) if (tag.getBoolean(f.key())) stats.flags.add(f);
        // An unknown or empty name falls back to FIGHT.
        stats.onAttacked = parse(OnAttacked.values(), tag.getString("on_attacked"), OnAttacked.FIGHT);
        stats.respawn = parse(RespawnMode.values(), tag.getString("respawn"), RespawnMode.ALWAYS);
        stats.faction = tag.contains("faction") ? tag.getInt("faction") : 1;
        // 10 is the NBT compound type id, so a list of any other element type reads as empty.
        ListTag d = tag.getList("drops", 10);
        // Only the first nine drops are kept, and each is copied.
        for (int i = 0; i < Math.min(9, d.size()); i++) stats.drops.add(d.getCompound(i).copy());
        stats.xpMin = Mth.clamp(tag.getInt("xp_min"), 0, 100000);
        // xpMax is raised to at least xpMin before clamping. With xp_min 50 and xp_max 20, both
        // end up as 50.
        stats.xpMax = Mth.clamp(Math.max(stats.xpMin, tag.getInt("xp_max")), 0, 100000);
        stats.boss = tag.getCompound("boss").copy();
        return stats;
    }

    private static <E extends NpcSettings.Labeled> E parse(E[] values, String name, E def) {
        // Linear search over the constants, comparing lowercase serialized names.
        for (E e : values) if (e.getSerializedName().equals(name)) return e;
        return def;
    }
}
