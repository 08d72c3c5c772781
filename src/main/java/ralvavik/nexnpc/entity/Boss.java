/*
 * Describes an NPC's boss setup as a tree: Boss holds Phases, each Phase holds stats, moves
 * (Ability) and a Show, and each Show holds particle Fx. Every level has a write that builds an
 * NBT compound and a static read that uses the same keys, falling back to the field defaults for
 * absent keys and clamping present ones. Boss.read also caps the phase list and orders it from
 * highest to lowest threshold. phaseFor relies on that order to pick the active phase for a health
 * percentage.
 */
package ralvavik.nexnpc.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;

/** Boss settings of an NPC: phases switched in at fractions of health, each with its own stats, moves,
 *  boss bar look and show, plus arena, reset, per-player scaling and music. Every value read from NBT
 *  is clamped to a sane range. */
public final class Boss {
    /**
     * Enforced only by read, which drops saved phases past the sixth; write stores however many
     * the list holds.
     */
    public static final int MAX_PHASES = 6;
    public static final int MAX_ABILITIES = 4;
    /**
     * Names expected as keys of Phase.equipment; nothing here checks the keys against this list.
     */
    public static final String[] SLOTS = {"mainhand", "offhand", "head", "chest", "legs", "feet"};
    /**
     * Same kind of cap as MAX_PHASES, applied by Show.read to each show's fx list.
     */
    public static final int MAX_FX = 4;

    /** Every kind of move a phase can use; ``defaults`` tunes the numbers per move. */
    public enum AbilityType implements NpcSettings.Labeled {
        SUMMON, AREA, TELEPORT, LEAP, PROJECTILES, EFFECT,
        CHANNEL, SWEEP, METEOR, CHAIN, VORTEX, LAUNCH, SHIELD, ILLUSION,
        DRAIN, ENRAGE, CAGE, ROOT, PULL, DARKNESS;

        @Override
        public String group() {
            return "ability";
        }
    }

    /** How an ``Fx`` lays its particles out. */
    public enum FxShape implements NpcSettings.Labeled {
        BURST, RING, WAVE, SPIRAL, COLUMN, SPHERE, RAIN, ORBIT, VORTEX;

        @Override
        public String group() {
            return "fx_shape";
        }
    }

    /** A canned pose a boss can strike during a phase's show. */
    public enum Pose implements NpcSettings.Labeled {
        NONE, ROAR, FLOAT, SPIN, KNEEL, SLAM, SHAKE, GROW;

        @Override
        public String group() {
            return "boss_pose";
        }
    }

    /** One particle effect a phase plays. */
    public static final class Fx {
        public String particle = "minecraft:flame";
        public FxShape shape = FxShape.BURST;
        public boolean aura;
        public int count = 30;
        public float radius = 2;
        public float height = 2;
        public int color = 0xFFFFFF;
        public float size = 1;

        public CompoundTag write() {
            final CompoundTag t = new CompoundTag();
            t.putString("particle", this.particle);
            t.putString("shape", this.shape.getSerializedName());
            t.putBoolean("aura", this.aura);
            t.putInt("count", this.count);
            t.putFloat("radius", this.radius);
            t.putFloat("height", this.height);
            t.putInt("color", this.color);
            t.putFloat("size", this.size);
            return t;
        }

        /**
         * A shape name that matches no FxShape, including a missing one, leaves BURST in place.
         * Absent keys take the field defaults and present numbers are clamped, so a saved count of
         * 0 loads as 1 and a radius of 100 loads as 32.
         */
        public static Fx read(final CompoundTag t) {
            final Fx f = new Fx();
            if (t.contains("particle")) f.particle = t.getString("particle");
            for (final FxShape v : FxShape.values())
                if (v.getSerializedName().equals(t.getString("shape"))) f.shape = v;
            f.aura = t.getBoolean("aura");
            f.count = t.contains("count") ? Mth.clamp(t.getInt("count"), 1, 200) : 30;
            f.radius = t.contains("radius") ? Mth.clamp(t.getFloat("radius"), 0.2f, 32f) : 2;
            f.height = t.contains("height") ? Mth.clamp(t.getFloat("height"), 0, 32) : 2;
            // Masks off the top byte so only RGB remains: 0xFF112233 loads as 0x112233.
            f.color = t.contains("color") ? (t.getInt("color") & 0xFFFFFF) : 0xFFFFFF;
            f.size = t.contains("size") ? Mth.clamp(t.getFloat("size"), 0.1f, 8f) : 1;
            return f;
        }
    }

    /** What the player sees and feels when this phase begins: particles, camera effects, titles, a pose
     *  and an animation. Times are in seconds. */
    public static final class Show {
        public List<Fx> fx = new ArrayList<>();
        /**
         * Loaded in 4..128; a missing value gives 32.
         */
        public int range = 32;

        public float shake; // strength
        public float shakeTime = 2;
        public int zoom; // degrees, -80..80
        public float zoomTime = 2;

        public boolean look;
        public float lookTime = 2;

        public boolean bars;
        public float barsTime = 4;

        public String title = "";
        public String subtitle = "";

        // -1 = no flash; otherwise the flash colour.
        public int flash = -1;

        public float orbit; // seconds, 0 none
        public float orbitRadius = 6;
        public float orbitHeight = 2;

        public float pause; // seconds
        public Pose pose = Pose.NONE;
        public float push;
        public String geoAnim = ""; // animation played for this phase's show

        /** True when the show does nothing at all. */
        public boolean empty() {
            // Title, subtitle, flash and the other screen effects are covered through camera();
            // range is not considered.
            return this.fx.isEmpty() && !this.camera() && this.pose == Pose.NONE && this.pause <= 0
                    && this.push <= 0 && this.geoAnim.isEmpty();
        }

        /**
         * Resets in place rather than replacing the object, so anything holding this Show sees the
         * change, and the fx list is emptied rather than swapped. Each field is copied from a
         * fresh Show, so a new field needs a line here or its value survives a clear.
         */
        public void clear() {
            final Show d = new Show();
            this.fx.clear();
            this.range = d.range;
            this.shake = d.shake;
            this.shakeTime = d.shakeTime;
            this.zoom = d.zoom;
            this.zoomTime = d.zoomTime;
            this.look = d.look;
            this.lookTime = d.lookTime;
            this.bars = d.bars;
            this.barsTime = d.barsTime;
            this.title = d.title;
            this.subtitle = d.subtitle;
            this.flash = d.flash;
            this.orbit = d.orbit;
            this.orbitRadius = d.orbitRadius;
            this.orbitHeight = d.orbitHeight;
            this.pause = d.pause;
            this.pose = d.pose;
            this.push = d.push;
            this.geoAnim = d.geoAnim;
        }

        /** Does this show anything on the player's screen. */
        public boolean camera() {
            // A flash of 0 (black) still counts, since only a negative value means no flash.
            return this.shake > 0 || this.zoom != 0 || this.look || this.bars
                    || !this.title.isBlank() || !this.subtitle.isBlank()
                    || this.flash >= 0 || this.orbit > 0;
        }

        /** Seconds until this show has stopped doing anything. */
        public float length() {
            // Takes the longest of the active parts. Example: shake 3 with shakeTime 3, plus a
            // title with barsTime 4 and pause 0, gives 4. Titles share barsTime with the bars, and
            // a flash counts as one second. A pose or animation lasts the pause if one is set,
            // else 2.
            float l = Math.max(this.pause, 0);
            if (this.shake > 0) l = Math.max(l, this.shakeTime);
            if (this.zoom != 0) l = Math.max(l, this.zoomTime);
            if (this.look) l = Math.max(l, this.lookTime);
            if (this.bars || !this.title.isBlank() || !this.subtitle.isBlank()) l = Math.max(l, this.barsTime);
            if (this.flash >= 0) l = Math.max(l, 1);
            if (this.orbit > 0) l = Math.max(l, this.orbit);
            if (this.pose != Pose.NONE || !this.geoAnim.isEmpty()) l = Math.max(l, this.pause > 0 ? this.pause : 2);
            return l;
        }

        public CompoundTag write() {
            final CompoundTag t = new CompoundTag();
            final ListTag list = new ListTag();
            for (final Fx f : this.fx) list.add(f.write());
            t.put("fx", list);
            t.putInt("range", this.range);
            t.putFloat("shake", this.shake);
            t.putFloat("shake_time", this.shakeTime);
            t.putInt("zoom", this.zoom);
            t.putFloat("zoom_time", this.zoomTime);
            t.putBoolean("look", this.look);
            t.putFloat("look_time", this.lookTime);
            t.putBoolean("bars", this.bars);
            t.putFloat("bars_time", this.barsTime);
            t.putString("title", this.title);
            t.putString("subtitle", this.subtitle);
            t.putInt("flash", this.flash);
            t.putFloat("orbit", this.orbit);
            t.putFloat("orbit_radius", this.orbitRadius);
            t.putFloat("orbit_height", this.orbitHeight);
            t.putFloat("pause", this.pause);
            t.putString("pose", this.pose.getSerializedName());
            t.putFloat("push", this.push);
            t.putString("geo_anim", this.geoAnim);
            return t;
        }

        /**
         * Keys whose default is zero are read directly, because a missing number reads as 0; keys
         * with other defaults check contains first. Only the first MAX_FX effects load. flash is
         * not clamped, so any saved negative value means no flash.
         */
        public static Show read(final CompoundTag t) {
            final Show s = new Show();
            final ListTag list = t.getList("fx", Tag.TAG_COMPOUND);
            for (int i = 0; i < Math.min(MAX_FX, list.size()); i++) s.fx.add(Fx.read(list.getCompound(i)));
            s.range = t.contains("range") ? Mth.clamp(t.getInt("range"), 4, 128) : 32;
            s.shake = Mth.clamp(t.getFloat("shake"), 0, 10);
            s.shakeTime = t.contains("shake_time") ? Mth.clamp(t.getFloat("shake_time"), 0.2f, 20) : 2;
            s.zoom = Mth.clamp(t.getInt("zoom"), -80, 80);
            s.zoomTime = t.contains("zoom_time") ? Mth.clamp(t.getFloat("zoom_time"), 0.2f, 20) : 2;
            s.look = t.getBoolean("look");
            s.lookTime = t.contains("look_time") ? Mth.clamp(t.getFloat("look_time"), 0.2f, 20) : 2;
            s.bars = t.getBoolean("bars");
            s.barsTime = t.contains("bars_time") ? Mth.clamp(t.getFloat("bars_time"), 0.5f, 30) : 4;
            s.title = t.getString("title");
            s.subtitle = t.getString("subtitle");
            s.flash = t.contains("flash") ? t.getInt("flash") : -1;
            s.orbit = Mth.clamp(t.getFloat("orbit"), 0, 20);
            s.orbitRadius = t.contains("orbit_radius") ? Mth.clamp(t.getFloat("orbit_radius"), 2, 32) : 6;
            s.orbitHeight = t.contains("orbit_height") ? Mth.clamp(t.getFloat("orbit_height"), -4, 16) : 2;
            s.pause = Mth.clamp(t.getFloat("pause"), 0, 20);
            for (final Pose v : Pose.values())
                if (v.getSerializedName().equals(t.getString("pose"))) s.pose = v;
            s.push = Mth.clamp(t.getFloat("push"), 0, 10);
            s.geoAnim = t.getString("geo_anim");
            return s;
        }
    }

    /** One move of a phase. */
    public static final class Ability {
        public AbilityType type = AbilityType.AREA;
        public int cooldown = 10;
        public String target = "";
        public int amount = 3;
        public float power = 6;
        public float radius = 5;
        public boolean flag;
        public float duration = 5;

        /** Fill in default values for the selected move, so changing a move doesn't leave the old
         *  move's values behind. */
        public void defaults() {
            this.target = "";
            this.flag = false;
            switch (this.type) {
                case CHANNEL -> this.set(30, 3, 20, 12, 10);
                case SWEEP -> this.set(40, 3, 6, 10, 10);
                case METEOR -> this.set(15, 3, 8, 16, 2);
                case CHAIN -> this.set(12, 4, 8, 6, 0);
                case VORTEX -> this.set(25, 1, 10, 8, 3);
                case LAUNCH -> this.set(15, 1, 8, 6, 0);
                case SHIELD -> this.set(45, 1, 40, 5, 0);
                case ILLUSION -> this.set(40, 3, 1, 5, 15);
                case DRAIN -> this.set(20, 1, 4, 8, 0);
                case ENRAGE -> this.set(1, 1, 50, 5, 120);
                case CAGE -> this.set(25, 1, 0, 16, 5);
                case ROOT -> this.set(20, 1, 0, 8, 3);
                case PULL -> this.set(12, 1, 6, 24, 0);
                case DARKNESS -> this.set(30, 1, 0, 24, 6);
                default -> this.set(10, 3, 6, 5, 5);
            }
        }

        private void set(final int cooldown, final int amount, final float power, final float radius,
                final float duration) {
            this.cooldown = cooldown;
            this.amount = amount;
            this.power = power;
            this.radius = radius;
            this.duration = duration;
        }

        CompoundTag write() {
            final CompoundTag t = new CompoundTag();
            t.putString("type", this.type.getSerializedName());
            t.putInt("cooldown", this.cooldown);
            t.putString("target", this.target);
            t.putInt("amount", this.amount);
            t.putFloat("power", this.power);
            t.putFloat("radius", this.radius);
            t.putBoolean("flag", this.flag);
            t.putFloat("duration", this.duration);
            return t;
        }

        /**
         * Only duration checks contains, so a missing cooldown, amount or radius loads as 1 after
         * clamping instead of the field default. An unknown type name keeps AREA.
         */
        static Ability read(final CompoundTag t) {
            final Ability a = new Ability();
            for (final AbilityType v : AbilityType.values())
                if (v.getSerializedName().equals(t.getString("type"))) a.type = v;
            a.cooldown = Mth.clamp(t.getInt("cooldown"), 1, 3600);
            a.target = t.getString("target");
            a.amount = Mth.clamp(t.getInt("amount"), 1, 30);
            a.power = Mth.clamp(t.getFloat("power"), 0, 1000);
            a.radius = Mth.clamp(t.getFloat("radius"), 1, 32);
            a.flag = t.getBoolean("flag");
            a.duration = t.contains("duration") ? Mth.clamp(t.getFloat("duration"), 0.5f, 600) : 5;
            return a;
        }
    }

    /** A change of behaviour that applies once health falls to its threshold. */
    public static final class Phase {
        public int threshold = 100; // % health at or below which this phase applies
        // Multipliers: 1 is unchanged.
        public float damage = 1;
        public float speed = 1;
        public int resist; // % damage taken removed
        public float regen;

        public CompoundTag equipment = new CompoundTag(); // keys are `SLOTS`
        public String model = "";
        public String line = "";
        public String sound = "";
        public BossEvent.BossBarColor barColor = BossEvent.BossBarColor.RED;
        public BossEvent.BossBarOverlay barStyle = BossEvent.BossBarOverlay.PROGRESS;
        public List<Ability> abilities = new ArrayList<>();
        public Show show = new Show();

        CompoundTag write() {
            final CompoundTag t = new CompoundTag();
            t.putInt("threshold", this.threshold);
            t.putFloat("damage", this.damage);
            t.putFloat("speed", this.speed);
            t.putInt("resist", this.resist);
            t.putFloat("regen", this.regen);
            // Copied so the saved tag and the live equipment don't share one compound.
            t.put("equipment", this.equipment.copy());
            t.putString("model", this.model);
            t.putString("line", this.line);
            t.putString("sound", this.sound);
            t.putString("bar_color", this.barColor.getName());
            t.putString("bar_style", this.barStyle.getName());
            final ListTag list = new ListTag();
            for (final Ability a : this.abilities) list.add(a.write());
            t.put("abilities", list);
            t.put("show", this.show.write());
            return t;
        }

        static Phase read(final CompoundTag t) {
            final Phase p = new Phase();
            // Threshold stays in 1..100, so no phase can require 0% health or less.
            p.threshold = t.contains("threshold") ? Mth.clamp(t.getInt("threshold"), 1, 100) : 100;
            p.damage = t.contains("damage") ? Mth.clamp(t.getFloat("damage"), 0, 20) : 1;
            p.speed = t.contains("speed") ? Mth.clamp(t.getFloat("speed"), 0.1f, 5) : 1;
            // Capped at 95, so a phase can never remove all damage taken.
            p.resist = Mth.clamp(t.getInt("resist"), 0, 95);
            p.regen = Mth.clamp(t.getFloat("regen"), 0, 1000);
            // Copied for the same reason as in write.
            p.equipment = t.getCompound("equipment").copy();
            p.model = t.getString("model");
            p.line = t.getString("line");
            p.sound = t.getString("sound");
            // An empty name falls back to red and progress, the same as the field defaults.
            p.barColor = BossEvent.BossBarColor.byName(t.getString("bar_color").isEmpty() ? "red"
                    : t.getString("bar_color"));
            p.barStyle = BossEvent.BossBarOverlay.byName(t.getString("bar_style").isEmpty() ? "progress"
                    : t.getString("bar_style"));
            final ListTag list = t.getList("abilities", Tag.TAG_COMPOUND);
            // Only the first MAX_ABILITIES moves load; later ones are dropped.
            for (int i = 0; i < Math.min(MAX_ABILITIES, list.size()); i++)
                p.abilities.add(Ability.read(list.getCompound(i)));
            p.show = Show.read(t.getCompound("show"));
            return p;
        }
    }

    public boolean enabled;
    public int arena; // 0 = none
    /**
     * reset and musicLength load in 5..3600 seconds; missing keys give 30 and 120.
     */
    public int reset = 30; // seconds

    // Scaling per additional player; 0 = off.
    public int healthPerPlayer;
    public int damagePerPlayer;
    public boolean shareLoot;

    public String music = "";
    public int musicLength = 120; // seconds

    public List<Phase> phases = new ArrayList<>();

    public Boss() {
    }

    public CompoundTag write() {
        final CompoundTag t = new CompoundTag();
        t.putBoolean("enabled", this.enabled);
        t.putInt("arena", this.arena);
        t.putInt("reset", this.reset);
        t.putInt("hp_per_player", this.healthPerPlayer);
        t.putInt("dmg_per_player", this.damagePerPlayer);
        t.putBoolean("share_loot", this.shareLoot);
        t.putString("music", this.music);
        t.putInt("music_length", this.musicLength);
        final ListTag list = new ListTag();
        for (final Phase p : this.phases) list.add(p.write());
        t.put("phases", list);
        return t;
    }

    public static Boss read(final CompoundTag t) {
        final Boss b = new Boss();
        b.enabled = t.getBoolean("enabled");
        // Arena loads in 0..256, so a negative saved value becomes 0.
        b.arena = Mth.clamp(t.getInt("arena"), 0, 256);
        b.reset = t.contains("reset") ? Mth.clamp(t.getInt("reset"), 5, 3600) : 30;
        b.healthPerPlayer = Mth.clamp(t.getInt("hp_per_player"), 0, 1000);
        b.damagePerPlayer = Mth.clamp(t.getInt("dmg_per_player"), 0, 1000);
        b.shareLoot = t.getBoolean("share_loot");
        b.music = t.getString("music");
        b.musicLength = t.contains("music_length") ? Mth.clamp(t.getInt("music_length"), 5, 3600) : 120;
        final ListTag list = t.getList("phases", Tag.TAG_COMPOUND);
        // The cap applies in saved order before sorting, so the first six saved phases are kept,
        // not the six with the highest thresholds.
        for (int i = 0; i < Math.min(MAX_PHASES, list.size()); i++) b.phases.add(Phase.read(list.getCompound(i)));
        // Sorts by threshold, highest first. List.sort is stable, so phases with equal thresholds
        // keep their saved order.
        b.phases.sort((x, y) -> Integer.compare(y.threshold, x.threshold));
        return b;
    }

    /** The index of the phase that applies at this health percentage, or -1 if none does. */
    public int phaseFor(final float healthPercent) {
        int index = -1;
        for (int i = 0; i < this.phases.size(); i++)
            if (healthPercent <= this.phases.get(i).threshold) index = i;
        return index;
    }
}
