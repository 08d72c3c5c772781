/*
 * Holds an NPC's trainer-role configuration (teams of Mon entries, battle options, rewards,
 * dialogue strings) plus per-player win records that decide when a rematch is allowed. toTag and
 * fromTag convert the whole state to and from NBT. On load, fromTag clamps numbers, caps list
 * lengths and keeps defaults for missing or unrecognised values, so a save-and-load round trip can
 * trim data. pickTeam chooses among the non-empty teams. markBeaten stores both a wall-clock time
 * and a Minecraft day, which waitMillis later reads according to the rematch mode.
 */
package ralvavik.nexnpc.role;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.item.ItemStack;

import ralvavik.nexnpc.entity.NpcSettings;

/**
 * Trainer role settings of an NPC: opposing teams, battle options, rewards, dialogue texts
 * and per-player rematch tracking.
 */
public final class Trainer {

    /**
     * Maximum members read per team by mons; toTag writes every member, so longer teams are cut to
     * this size only when loaded.
     */
    public static final int TEAM = 6;
    /** Maximum number of opposing teams. */
    public static final int TEAMS = 6;
    /**
     * Maximum reward entries read by fromTag; further entries in the tag are ignored.
     */
    public static final int REWARDS = 4;

    /** Returned by {@link #waitMillis} while the player has to wait for the next Minecraft day. */
    public static final long MC_DAY = -1L;

    public boolean enabled;

    // rematch
    public enum Rematch implements NpcSettings.Labeled {
        /**
         * Saved via getSerializedName() and restored by comparing the stored string against each
         * constant; a missing or unknown string leaves the field's default in place.
         */
        ONCE, ALWAYS, COOLDOWN, DAILY, MC_DAILY, WEEKLY;
        @Override public String group() { return "trainer.rematch"; }
    }
    public enum TeamMode implements NpcSettings.Labeled {
        FIXED, RANDOM;
        @Override public String group() { return "trainer.team_mode"; }
    }
    public enum LevelMode implements NpcSettings.Labeled {
        FIXED, PLAYER;
        @Override public String group() { return "trainer.level_mode"; }
    }

    /** One team member. */
    public static final class Mon {
        public String species = "";
        public int level = 10;
        public String extra = "";
        public boolean shiny;
        public String gender = "";
        public String nature = "";
        public String ability = "";
        public String form = "";
        public String item = "";
        /**
         * Clamped to 0..6 when loaded.
         */
        public int ivs;
        public boolean manualIvs;
        /**
         * Defaults to 31 for all six slots; the array is saved only when manualIvs is true.
         */
        public int[] iv = {31, 31, 31, 31, 31, 31};
        public final List<String> moves = new ArrayList<>();

        /**
         * The iv array is cloned and moves copied into a fresh list, so editing the copy never
         * changes this Mon; the remaining fields are strings or primitives.
         */
        public Mon copy() {
            Mon m = new Mon();
            m.species = species; m.level = level; m.extra = extra;
            m.shiny = shiny; m.gender = gender; m.nature = nature; m.ability = ability; m.form = form; m.item = item;
            m.ivs = ivs; m.manualIvs = manualIvs; m.iv = iv.clone(); m.moves.addAll(moves);
            return m;
        }

        /** species name without the "cobblemon:" prefix. */
        public String speciesToken() {
            // 10 is the length of "cobblemon:", so "cobblemon:pikachu" gives "pikachu", while a
            // name in another namespace is returned unchanged.
            return species.startsWith("cobblemon:") ? species.substring(10) : species;
        }
        /** property string: species without the "cobblemon:" prefix, the level clamped to 1..100
         * and the extra properties. */
        public String properties() {
            // Example: species "cobblemon:eevee", level 150, extra " shiny=yes " gives "eevee
            // level=100 shiny=yes". With an empty extra, the outer trim removes the trailing
            // space, giving "eevee level=100".
            String s = species.contains(":") && species.startsWith("cobblemon:")
                    ? species.substring(10) : species;
            return (s + " level=" + Math.max(1, Math.min(100, level)) + " " + extra.trim()).trim();
        }
    }

    /** Opposing teams; empty ones are skipped when picking. */
    public final List<List<Mon>> teams = new ArrayList<>();
    /** with {@link TeamMode#RANDOM} a random non-empty team is picked, otherwise the first non-empty one. */
    public TeamMode teamMode = TeamMode.FIXED;
    /** skill level, clamped to 0..5 when loaded. */
    public int skill = 3;
    public boolean doubles;
    public Rematch rematch = Rematch.COOLDOWN;
    /** cooldown duration, minutes (if {@link Rematch#COOLDOWN}). */
    public int cooldownMinutes = 30;
    /**
     * Empty stacks are skipped when saving; at most REWARDS entries are read back.
     */
    public final List<ItemStack> rewards = new ArrayList<>();
    public int xp;
    public String command = "";
    // dialogue texts
    public String startText = "";
    public String winText = "";
    public String loseText = "";

    /** sight range, clamped to 0..24 when loaded. */
    public int sight;
    public String winTag = "";
    public boolean healAfter;

    /** level mode of the opponent team. */
    public LevelMode levelMode = LevelMode.FIXED;
    /** level offset, clamped to -50..50 when loaded. */
    public int levelOffset;

    /** clamped to 0..16 when loaded. */
    public int block;

    public String partner = "";
    public String music = "";
    public String requireTag = "";
    public String requireText = "";

    /**
     * Wall-clock milliseconds of each player's last win, written by markBeaten; the presence of a
     * key is what hasBeaten and waitMillis test first.
     */
    public final Map<UUID, Long> beaten = new HashMap<>();
    /** Minecraft day of the last win for each player, for the {@link Rematch#MC_DAILY} rematch. */
    public final Map<UUID, Long> beatenDay = new HashMap<>();

    /**
     * Starts with one empty team so teams is not empty on a new trainer; fromTag clears it and
     * re-adds an empty team only if loading produced none.
     */
    public Trainer() { teams.add(new ArrayList<>()); }

    /** is there at least one non-empty team? */
    public boolean hasTeam() {
        for (List<Mon> t : teams) if (!t.isEmpty()) return true;
        return false;
    }

    /** picks a non-empty team according to {@link #teamMode}; an empty list if there is none. */
    public List<Mon> pickTeam(Random random) {
        // Returns one of the stored lists itself, not a copy. With teams [empty, A, B] in FIXED
        // mode the result is A; RANDOM picks A or B uniformly.
        List<List<Mon>> ready = new ArrayList<>();
        for (List<Mon> t : teams) if (!t.isEmpty()) ready.add(t);
        if (ready.isEmpty()) return List.of();
        return teamMode == TeamMode.RANDOM ? ready.get(random.nextInt(ready.size())) : ready.get(0);
    }

    // =============================================================================================
    //  persistence
    // =============================================================================================

    private static ListTag monsTag(List<Mon> list) {
        // Writes shiny and manual_ivs only when true, and iv only with manual_ivs; absent booleans
        // read back as false, so the load side stays consistent.
        ListTag mons = new ListTag();
        for (Mon m : list) {
            CompoundTag e = new CompoundTag();
            e.putString("species", m.species); e.putInt("level", m.level); e.putString("extra", m.extra);
            if (m.shiny) e.putBoolean("shiny", true);
            e.putString("gender", m.gender); e.putString("nature", m.nature); e.putString("ability", m.ability);
            e.putString("form", m.form); e.putString("item", m.item); e.putInt("ivs", m.ivs);
            if (m.manualIvs) { e.putBoolean("manual_ivs", true); e.putIntArray("iv", m.iv); }
            ListTag mv = new ListTag();
            for (String s : m.moves) mv.add(StringTag.valueOf(s));
            e.put("moves", mv);
            mons.add(e);
        }
        return mons;
    }
    private static List<Mon> mons(ListTag list) {
        List<Mon> out = new ArrayList<>();
        // Reads at most TEAM entries. level falls back to 10 only when the key is absent, so a
        // stored 0 is kept as 0.
        for (int i = 0; i < Math.min(Trainer.TEAM, list.size()); i++) {
            CompoundTag e = list.getCompound(i);
            Mon m = new Mon();
            m.species = e.getString("species");
            m.level = e.contains("level") ? e.getInt("level") : 10;
            m.extra = e.getString("extra");
            m.shiny = e.getBoolean("shiny");
            m.gender = e.getString("gender"); m.nature = e.getString("nature"); m.ability = e.getString("ability");
            m.form = e.getString("form"); m.item = e.getString("item");
            m.ivs = Math.max(0, Math.min(6, e.getInt("ivs")));
            m.manualIvs = e.getBoolean("manual_ivs");
            int[] iv = e.getIntArray("iv");
            // Each value is clamped to 0..31; a shorter or missing array leaves the remaining
            // slots at their default of 31.
            for (int k = 0; k < 6 && k < iv.length; k++) m.iv[k] = Math.max(0, Math.min(31, iv[k]));
            // 8 is the NBT string tag id; blank moves are dropped and only the first four entries
            // are examined.
            ListTag mv = e.getList("moves", 8);
            for (int k = 0; k < Math.min(4, mv.size()); k++) if (!mv.getString(k).isBlank()) m.moves.add(mv.getString(k));
            out.add(m);
        }
        return out;
    }

    /** @param withBeaten whether to include the per-player win records. */
    public CompoundTag toTag(HolderLookup.Provider p, boolean withBeaten) {
        CompoundTag t = new CompoundTag();
        t.putBoolean("enabled", enabled);
        ListTag all = new ListTag();
        for (List<Mon> team : teams) all.add(monsTag(team));
        t.put("teams", all);
        t.putString("team_mode", teamMode.getSerializedName());
        t.putInt("skill", skill);
        t.putBoolean("doubles", doubles);
        t.putString("rematch", rematch.getSerializedName()); t.putInt("cooldown", cooldownMinutes);
        ListTag items = new ListTag();
        for (ItemStack s : rewards) if (!s.isEmpty()) items.add(s.save(p));
        t.put("rewards", items); t.putInt("xp", xp);
        t.putString("command", command);
        t.putString("start", startText); t.putString("win", winText); t.putString("lose", loseText);
        t.putInt("sight", sight); t.putString("tag", winTag); t.putBoolean("heal", healAfter);
        t.putString("level_mode", levelMode.getSerializedName()); t.putInt("level_offset", levelOffset);
        t.putInt("block", block); t.putString("partner", partner); t.putString("music", music);
        t.putString("require_tag", requireTag); t.putString("require_text", requireText);

        if (withBeaten) {
            CompoundTag b = new CompoundTag();
            beaten.forEach((id, time) -> b.putLong(id.toString(), time));
            t.put("beaten", b);
            CompoundTag d = new CompoundTag();
            beatenDay.forEach((id, day) -> d.putLong(id.toString(), day));
            t.put("beaten_day", d);
        }
        return t;
    }

    /** reads a trainer from a tag; numeric values are clamped to their ranges. */
    public static Trainer fromTag(CompoundTag t, HolderLookup.Provider p) {
        Trainer x = new Trainer();
        x.teams.clear(); // the constructor adds an empty default team

        x.enabled = t.getBoolean("enabled");
        if (t.contains("teams")) {
            // 9 is the NBT list tag id; each element is itself a list of compound entries, one per
            // Mon.
            ListTag all = t.getList("teams", 9);
            for (int i = 0; i < Math.min(Trainer.TEAMS, all.size()); i++) x.teams.add(mons(all.getList(i)));
        } else {
            // fall back to a single "team" list
            x.teams.add(mons(t.getList("team", 10)));
        }
        // Keeps the rule that teams always holds at least one list, even when the tag had zero
        // teams.
        if (x.teams.isEmpty()) x.teams.add(new ArrayList<>());
        // If no constant's serialized name equals the stored string, the FIXED default set by the
        // constructor remains.
        for (TeamMode m : TeamMode.values())
            if (m.getSerializedName().equals(t.getString("team_mode"))) x.teamMode = m;

        // A missing key gives 3 rather than 0; a stored 9 becomes 5.
        x.skill = t.contains("skill") ? Math.max(0, Math.min(5, t.getInt("skill"))) : 3;
        x.doubles = t.getBoolean("doubles");
        for (Rematch r : Rematch.values())
            if (r.getSerializedName().equals(t.getString("rematch"))) x.rematch = r;
        // Only floored at 0, with no upper bound; a missing key gives 30 minutes.
        x.cooldownMinutes = t.contains("cooldown") ? Math.max(0, t.getInt("cooldown")) : 30;
        ListTag items = t.getList("rewards", 10);
        for (int i = 0; i < Math.min(Trainer.REWARDS, items.size()); i++) {
            // parseOptional yields an empty stack for entries it cannot parse, and those are
            // skipped. The REWARDS cap counts tag entries, not kept stacks, so a bad entry still
            // uses up a slot.
            ItemStack s = ItemStack.parseOptional(p, items.getCompound(i));
            if (!s.isEmpty()) x.rewards.add(s);
        }
        x.xp = Math.max(0, t.getInt("xp"));
        x.command = t.getString("command");
        x.startText = t.getString("start"); x.winText = t.getString("win"); x.loseText = t.getString("lose");
        x.sight = Math.max(0, Math.min(24, t.getInt("sight")));
        x.winTag = t.getString("tag");
        x.healAfter = t.getBoolean("heal");
        for (LevelMode m : LevelMode.values())
            if (m.getSerializedName().equals(t.getString("level_mode"))) x.levelMode = m;
        // Example: a stored 80 becomes 50 and -70 becomes -50; a missing key reads as 0.
        x.levelOffset = Math.max(-50, Math.min(50, t.getInt("level_offset")));
        x.block = Math.max(0, Math.min(16, t.getInt("block")));
        x.partner = t.getString("partner");
        x.music = t.getString("music");
        x.requireTag = t.getString("require_tag");
        x.requireText = t.getString("require_text");

        // getCompound gives an empty compound when the key is missing, so the maps simply stay
        // empty.
        read(t.getCompound("beaten"), x.beaten);
        read(t.getCompound("beaten_day"), x.beatenDay);
        return x;
    }
    private static void read(CompoundTag tag, Map<UUID, Long> into) {
        for (String k : tag.getAllKeys()) {
            // Keys that are not valid UUID strings are skipped silently instead of aborting the
            // load.
            try { into.put(UUID.fromString(k), tag.getLong(k)); } catch (IllegalArgumentException ignored) { }
        }
    }

    // =============================================================================================
    //  win tracking
    // =============================================================================================

    public boolean hasBeaten(UUID player) { return beaten.containsKey(player); }

    /**
     * Overwrites any earlier record, so only the latest win counts; mcDay is supplied by the
     * caller.
     */
    public void markBeaten(UUID player, long mcDay) {
        beaten.put(player, System.currentTimeMillis());
        beatenDay.put(player, mcDay);
    }

    /** time the player must wait before a rematch. 0 = ready; {@link Long#MAX_VALUE} = never;
     * {@link #MC_DAY} = until the next Minecraft day. */
    public long waitMillis(UUID player, long mcDay) {
        Long when = beaten.get(player);
        // A player with no recorded win can battle immediately, whatever the rematch mode.
        if (when == null) return 0;
        long now = System.currentTimeMillis();
        // Calendar boundaries for DAILY and WEEKLY use the server's default time zone.
        java.time.ZoneId zone = java.time.ZoneId.systemDefault();
        return switch (rematch) {
            case ONCE -> Long.MAX_VALUE;
            case ALWAYS -> 0;
            // Example: with a 30-minute cooldown and a win 10 minutes ago, the result is 1,800,000
            // - 600,000 = 1,200,000 ms remaining; after 30 minutes it is floored to 0.
            case COOLDOWN -> Math.max(0, when + cooldownMinutes * 60_000L - now);
            case DAILY -> {
                // Waits until the local midnight after the day of the win, so a win at 23:00
                // allows a rematch one hour later.
                java.time.LocalDate day = java.time.Instant.ofEpochMilli(when).atZone(zone).toLocalDate();
                yield Math.max(0, day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() - now);
            }
            case WEEKLY -> {
                java.time.LocalDate day = java.time.Instant.ofEpochMilli(when).atZone(zone).toLocalDate();
                // next(MONDAY) is strictly after the win's date, so a win on a Monday waits a full
                // week while a win on a Sunday is ready at the following midnight.
                java.time.LocalDate next = day.with(java.time.temporal.TemporalAdjusters.next(java.time.DayOfWeek.MONDAY));
                yield Math.max(0, next.atStartOfDay(zone).toInstant().toEpochMilli() - now);
            }
            case MC_DAILY -> {
                Long d = beatenDay.get(player);
                // Ready once the current Minecraft day is past the recorded one. A missing day
                // record (for example, a tag without beaten_day) counts as ready.
                yield d == null || d < mcDay ? 0 : MC_DAY;
            }
        };
    }

}
