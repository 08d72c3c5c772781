/*
 * Holds an NPC's whole configuration as immutable records, with Mojang codecs that map each field
 * to an NBT key and supply a default for any key that is absent. Reading goes through parse or
 * fromTag, which decode with NbtOps and then call sanitized(); that method caps string lengths,
 * clamps numbers and trims lists, and hands the nested Motion, Parts and Voice records their own
 * sanitized(). toTag encodes the record as it stands, without sanitizing. The with* methods return
 * copies with one field replaced, and displayName and displayTitle turn the name and title into
 * coloured text components. The Labeled interface gives the enums here and in NpcStats a lowercase
 * serialized name and a translation key built from a group prefix.
 */
package ralvavik.nexnpc.entity;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.StringRepresentable;

import ralvavik.nexnpc.NexNPC;

public record NpcSettings(
        String name, String title, SkinMode skinMode, String skin, boolean slim,
        float scale, NpcSettings.Motion motion, boolean lookAtPlayers, NameVisibility nameVisibility,
        boolean invulnerable, List<Integer> dialogs,
        String model, Parts parts, Colors colors, Voice voice) {

    /**
     * The label key joins the group and the serialized name, so SkinMode.URL asks NexNPC.key for
     * "skin_mode.url".
     */
    public interface Labeled extends StringRepresentable {
        String group();

        default Component label() {
            return Component.translatable(NexNPC.key(group() + "." + getSerializedName()));
        }

        // Implemented only by enums, so the constant name serves as the serialized form.
        @Override
        default String getSerializedName() {
            return ((Enum<?>) this).name().toLowerCase(Locale.ROOT);
        }
    }

    public enum SkinMode implements Labeled {
        PLAYER, URL, RESOURCE;
        /**
         * fromEnum reads and writes the lowercase serialized names, so URL is stored as "url".
         */
        public static final Codec<SkinMode> CODEC = StringRepresentable.fromEnum(SkinMode::values);

        @Override
        public String group() {
            return "skin_mode";
        }
    }

    public enum Movement implements Labeled {
        STANDING, WANDER, ROUTE;
        public static final Codec<Movement> CODEC = StringRepresentable.fromEnum(Movement::values);

        @Override
        public String group() {
            return "movement";
        }
    }

    public enum NameVisibility implements Labeled {
        ALWAYS, HOVER, NEVER;
        public static final Codec<NameVisibility> CODEC = StringRepresentable.fromEnum(NameVisibility::values);

        @Override
        public String group() {
            return "name_visibility";
        }
    }

    /**
     * Movement settings: the mode, a radius, an optional home position, a list of points and
     * whether the points are taken in random order.
     */
    public record Motion(Movement mode, int radius, Optional<BlockPos> home, List<BlockPos> points,
                         boolean randomOrder) {
        /**
         * Matches the codec's field defaults, so a missing "motion" key and an empty motion
         * compound decode to equal values.
         */
        public static final Motion DEFAULT = new Motion(Movement.STANDING, 8, Optional.empty(), List.of(), false);
        public static final Codec<Motion> CODEC = RecordCodecBuilder.create(i -> i.group(
                Movement.CODEC.optionalFieldOf("mode", Movement.STANDING).forGetter(Motion::mode),
                Codec.INT.optionalFieldOf("radius", 8).forGetter(Motion::radius),
                BlockPos.CODEC.optionalFieldOf("home").forGetter(Motion::home),
                BlockPos.CODEC.listOf().optionalFieldOf("points", List.of()).forGetter(Motion::points),
                Codec.BOOL.optionalFieldOf("random_order", false).forGetter(Motion::randomOrder)
        ).apply(i, Motion::new));

        /**
         * Clamps the radius to 1..64 (100 becomes 64, 0 becomes 1) and keeps only the first 32
         * points. Mode, home and randomOrder pass through unchanged.
         */
        public Motion sanitized() {
            return new Motion(mode, Mth.clamp(radius, 1, 64), home,
                    points.stream().limit(32).toList(), randomOrder);
        }

        public Motion withHome(BlockPos pos) {
            // Optional.of throws if pos is null.
            return new Motion(mode, radius, Optional.of(pos), points, randomOrder);
        }
    }

    /**
     * Four float values, one each for head, body, arms and legs, all defaulting to 1.
     */
    public record Parts(float head, float body, float arms, float legs) {
        public static final Parts DEFAULT = new Parts(1, 1, 1, 1);
        public static final Codec<Parts> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.FLOAT.optionalFieldOf("head", 1f).forGetter(Parts::head),
                Codec.FLOAT.optionalFieldOf("body", 1f).forGetter(Parts::body),
                Codec.FLOAT.optionalFieldOf("arms", 1f).forGetter(Parts::arms),
                Codec.FLOAT.optionalFieldOf("legs", 1f).forGetter(Parts::legs)
        ).apply(i, Parts::new));

        public Parts sanitized() {
            return new Parts(clampScale(head), clampScale(body), clampScale(arms), clampScale(legs));
        }

        /**
         * Uses exact float equality. It only holds for values that are exactly 1, such as the
         * defaults or a NaN replaced by clampScale().
         */
        public boolean isDefault() {
            return head == 1 && body == 1 && arms == 1 && legs == 1;
        }

        private static float clampScale(float v) {
            // NaN becomes 1 and any other value is clamped to 0.5..2.0, so 3.0 becomes 2.0 and 0.1
            // becomes 0.5.
            return Float.isNaN(v) ? 1 : Mth.clamp(v, 0.5f, 2.0f);
        }
    }

    /**
     * Packed RGB values for the name and title text. Any negative value, such as the default -1,
     * means unset and is resolved in tinted().
     */
    public record Colors(int name, int title) {
        public static final Colors DEFAULT = new Colors(-1, -1);
        public static final Codec<Colors> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.optionalFieldOf("name", -1).forGetter(Colors::name),
                Codec.INT.optionalFieldOf("title", -1).forGetter(Colors::title)
        ).apply(i, Colors::new));
    }

    /**
     * Has no codec of its own. Its serialized name, such as "interact", is the key into
     * Voice.lines.
     */
    public enum Line implements Labeled {
        WORLD, INTERACT, ATTACK, DEATH, KILL;

        @Override
        public String group() {
            return "line";
        }
    }

    /**
     * Its serialized name, such as "hurt", is the key into Voice.sounds.
     */
    public enum Sound implements Labeled {
        IDLE, HURT, DEATH, ANGRY, STEP;

        @Override
        public String group() {
            return "sound_kind";
        }
    }

    public enum SpeechMode implements Labeled {
        BUBBLE, CHAT;
        public static final Codec<SpeechMode> CODEC = StringRepresentable.fromEnum(SpeechMode::values);

        @Override
        public String group() {
            return "speech";
        }
    }

    /**
     * Both maps use plain string keys, so entries whose keys match no Line or Sound constant still
     * decode and pass through sanitized().
     */
    public record Voice(Map<String, List<String>> lines, SpeechMode mode, int interval, boolean random,
                        Map<String, String> sounds) {
        public static final int MAX_LINES = 8;
        public static final Voice DEFAULT = new Voice(Map.of(), SpeechMode.BUBBLE, 30, true, Map.of());
        public static final Codec<Voice> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.unboundedMap(Codec.STRING, Codec.STRING.listOf()).optionalFieldOf("lines", Map.of()).forGetter(Voice::lines),
                SpeechMode.CODEC.optionalFieldOf("mode", SpeechMode.BUBBLE).forGetter(Voice::mode),
                Codec.INT.optionalFieldOf("interval", 30).forGetter(Voice::interval),
                Codec.BOOL.optionalFieldOf("random", true).forGetter(Voice::random),
                Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("sounds", Map.of()).forGetter(Voice::sounds)
        ).apply(i, Voice::new));

        public List<String> lines(Line line) {
            // Returns an empty list when the kind has no entry.
            return lines.getOrDefault(line.getSerializedName(), List.of());
        }

        public String sound(Sound sound) {
            // Returns an empty string when no sound is set for the kind.
            return sounds.getOrDefault(sound.getSerializedName(), "");
        }

        public Voice sanitized() {
            Map<String, List<String>> l = new HashMap<>();
            lines.forEach((k, v) -> {
                // Blank lines are filtered out before the limit, so they do not use up any of the
                // MAX_LINES slots. Each kept line is cut to 160 chars.
                List<String> clean = v.stream().filter(x -> !x.isBlank())
                        .map(x -> cut(x, 160)).limit(MAX_LINES).toList();
                // A key whose list ends up empty is dropped instead of being stored with no lines.
                if (!clean.isEmpty()) l.put(k, clean);
            });
            Map<String, String> s = new HashMap<>();
            sounds.forEach((k, v) -> {
                if (!v.isBlank()) s.put(k, cut(v, 128));
            });
            // The interval is clamped to 5..3600, so 2 becomes 5. Map.copyOf returns unmodifiable
            // maps.
            return new Voice(Map.copyOf(l), mode, Mth.clamp(interval, 5, 3600), random, Map.copyOf(s));
        }
    }

    /**
     * Used both as the codec's field defaults and as the fallback in fromTag when decoding fails.
     */
    public static final NpcSettings DEFAULT = new NpcSettings(
            "NPC", "", SkinMode.PLAYER, "", false, 1, Motion.DEFAULT,
            true, NameVisibility.ALWAYS, true, List.of(), "", Parts.DEFAULT, Colors.DEFAULT, Voice.DEFAULT);

    /**
     * Every field is optional with a default, so a tag that holds only some keys still decodes
     * into a full record.
     */
    public static final Codec<NpcSettings> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.optionalFieldOf("name", DEFAULT.name).forGetter(NpcSettings::name),
            Codec.STRING.optionalFieldOf("title", DEFAULT.title).forGetter(NpcSettings::title),
            SkinMode.CODEC.optionalFieldOf("skin_mode", DEFAULT.skinMode).forGetter(NpcSettings::skinMode),
            Codec.STRING.optionalFieldOf("skin", DEFAULT.skin).forGetter(NpcSettings::skin),
            Codec.BOOL.optionalFieldOf("slim", DEFAULT.slim).forGetter(NpcSettings::slim),
            Codec.FLOAT.optionalFieldOf("scale", DEFAULT.scale).forGetter(NpcSettings::scale),
            Motion.CODEC.optionalFieldOf("motion", Motion.DEFAULT).forGetter(NpcSettings::motion),
            Codec.BOOL.optionalFieldOf("look_at_players", DEFAULT.lookAtPlayers).forGetter(NpcSettings::lookAtPlayers),
            NameVisibility.CODEC.optionalFieldOf("name_visibility", DEFAULT.nameVisibility).forGetter(NpcSettings::nameVisibility),
            Codec.BOOL.optionalFieldOf("invulnerable", DEFAULT.invulnerable).forGetter(NpcSettings::invulnerable),
            Codec.INT.listOf().optionalFieldOf("dialogs", List.of()).forGetter(NpcSettings::dialogs),
            Codec.STRING.optionalFieldOf("model", "").forGetter(NpcSettings::model),
            Parts.CODEC.optionalFieldOf("parts", Parts.DEFAULT).forGetter(NpcSettings::parts),
            Colors.CODEC.optionalFieldOf("colors", Colors.DEFAULT).forGetter(NpcSettings::colors),
            Voice.CODEC.optionalFieldOf("voice", Voice.DEFAULT).forGetter(NpcSettings::voice)
    ).apply(i, NpcSettings::new));

    public NpcSettings sanitized() {
        // Caps name at 64, title at 128, skin at 512 and model at 128 chars, and turns a null
        // string into "". A NaN scale becomes 1 before the clamp to 0.1..5, so 8 becomes 5.
        // Duplicate dialog ids are removed before the first 16 are kept, so [3, 3, 5] becomes [3,
        // 5]. Colors are not changed.
        return new NpcSettings(cut(name, 64), cut(title, 128), skinMode, cut(skin, 512), slim,
                Mth.clamp(Float.isNaN(scale) ? 1 : scale, 0.1f, 5f),
                motion.sanitized(), lookAtPlayers, nameVisibility, invulnerable,
                dialogs.stream().distinct().limit(16).toList(), cut(model, 128),
                parts.sanitized(), colors, voice.sanitized());
    }

    /**
     * Only the home inside motion changes. Every other field, including the rest of motion, is
     * copied as it is.
     */
    public NpcSettings withHome(BlockPos pos) {
        return new NpcSettings(name, title, skinMode, skin, slim, scale,
                motion.withHome(pos), lookAtPlayers, nameVisibility, invulnerable,
                dialogs, model, parts, colors, voice);
    }

    /**
     * The new value is not cut to length here. That happens on the next sanitized(), for example
     * after a round trip through toTag and parse.
     */
    public NpcSettings withModel(String value) {
        return new NpcSettings(name, title, skinMode, skin, slim, scale,
                motion, lookAtPlayers, nameVisibility, invulnerable,
                dialogs, value, parts, colors, voice);
    }

    public NpcSettings withName(String value) {
        return new NpcSettings(value, title, skinMode, skin, slim, scale,
                motion, lookAtPlayers, nameVisibility, invulnerable,
                dialogs, model, parts, colors, voice);
    }

    public NpcSettings withDialogs(List<Integer> value) {
        return new NpcSettings(name, title, skinMode, skin, slim, scale,
                motion, lookAtPlayers, nameVisibility, invulnerable,
                value, model, parts, colors, voice);
    }

    /**
     * Shortcut for motion.mode().
     */
    public Movement movement() {
        return motion.mode();
    }

    public Optional<BlockPos> home() {
        return motion.home();
    }

    /**
     * An unset name colour falls back to white.
     */
    public Component displayName() {
        return tinted(name, colors.name(), 0xFFFFFF);
    }

    /**
     * An unset title colour falls back to grey.
     */
    public Component displayTitle() {
        return tinted(title, colors.title(), 0xAAAAAA);
    }

    // A negative color means "unset" and falls back to the given default.
    private static Component tinted(String text, int color, int fallback) {
        // Zero is not negative, so a colour of 0 gives black text rather than the fallback.
        return Component.literal(text).withColor(color < 0 ? fallback : color);
    }

    public CompoundTag toTag() {
        // getOrThrow throws if encoding fails, so a failure here is not silently turned into an
        // empty tag.
        Tag tag = CODEC.encodeStart(NbtOps.INSTANCE, this).getOrThrow();
        // Any result that is not a compound is replaced by an empty compound.
        return tag instanceof CompoundTag c ? c : new CompoundTag();
    }

    public static Optional<NpcSettings> parse(CompoundTag tag) {
        // Gives an empty Optional when decoding fails, so the caller can tell a bad tag from a
        // default one.
        return CODEC.parse(NbtOps.INSTANCE, tag).result().map(NpcSettings::sanitized);
    }

    public static NpcSettings fromTag(CompoundTag tag) {
        // A tag that fails to decode yields DEFAULT, which is also passed through sanitized().
        return CODEC.parse(NbtOps.INSTANCE, tag).result().orElse(DEFAULT).sanitized();
    }

    public static Component colored(String text) {
        // Turns every '&' into the '§' formatting character, so "&cHi" becomes "§cHi".
        return Component.literal(text.replace('&', '§'));
    }

    private static String cut(String s, int max) {
        // cut("abcdef", 4) returns "abcd". Strings no longer than max come back unchanged, and
        // null gives "".
        return s == null ? "" : s.length() > max ? s.substring(0, max) : s;
    }
}
