/*
 * Holds the server-synced map from entity id to encoded quest mark, plus the normalized mark
 * config, and decodes marks for rendering. An encoded mark packs a state index as encoded % 16 and
 * a group id as encoded / 16. entry uses both parts to find the per-state compound in the config,
 * and type and color are read from that compound. Each call to set replaces the whole map, and get
 * returns -1 for entities without a mark.
 */
package ralvavik.nexnpc.client;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;

import ralvavik.nexnpc.quest.Marks;

/** Client-side quest marks per entity, with the mark config, fed by server sync. */
public final class ClientMarks {
    private static final Map<Integer, Integer> MARKS = new HashMap<>();
    /**
     * This starts as a normalized empty tag, so readers have a config before the first sync
     * arrives.
     */
    public static CompoundTag config = Marks.normalize(new CompoundTag());

    private ClientMarks() {
    }

    public static void setConfig(CompoundTag tag) {
        config = Marks.normalize(tag);
    }

    public static void set(List<Integer> ids, List<Integer> marks) {
        MARKS.clear();
        // Ids and marks are paired by position up to the shorter list; extra entries are ignored.
        for (int i = 0; i < ids.size() && i < marks.size(); i++) {
            MARKS.put(ids.get(i), marks.get(i));
        }
    }

    public static int get(int id) {
        return MARKS.getOrDefault(id, -1);
    }

    private static CompoundTag entry(int encoded) {
        Marks.State[] states = Marks.State.values();
        // For example, encoded 37 gives state 5 and group 2. A negative value with a nonzero
        // remainder gives a negative s, and then an empty tag is returned.
        int s = encoded % 16;
        if (s < 0 || s >= states.length) return new CompoundTag();
        // getCompound yields an empty tag when the state key is missing, so type and color fall
        // back to their defaults.
        return Marks.group(config, encoded / 16).getCompound(states[s].getSerializedName());
    }

    public static Marks.Type type(int encoded) {
        return Marks.Type.of(entry(encoded).getString("type"));
    }

    /** The per-state color, or white when none is set. */
    public static int color(int encoded) {
        CompoundTag entry = entry(encoded);
        // The white fallback also applies when the encoded state is out of range.
        return entry.contains("color") ? entry.getInt("color") : 0xFFFFFF;
    }

    public static float scale() {
        return config.contains("scale") ? config.getFloat("scale") : 1f;
    }

    /** group id → name, in order. */
    public static Map<Integer, String> groups() {
        Map<Integer, String> out = new LinkedHashMap<>();
        net.minecraft.nbt.ListTag list = config.getList("groups", 10);
        for (int i = 0; i < list.size(); i++) {
            // Groups keep the order of the config's list, and a repeated id keeps its first
            // position with the later name.
            out.put(list.getCompound(i).getInt("id"), list.getCompound(i).getString("name"));
        }
        return out;
    }

    public static net.minecraft.resources.ResourceLocation image(Marks.Type type) {
        return ralvavik.nexnpc.NexNPC.id(
                "textures/marks/" + type.getSerializedName() + ".png");
    }

    public static void reset() {
        MARKS.clear();
    }
}
