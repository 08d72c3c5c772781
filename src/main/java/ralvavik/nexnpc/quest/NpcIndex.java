/*
 * Persists, per plain NPC name, the quest-giver's last known dimension and block position plus the
 * display name last seen. update writes both maps together under the same key. names lists display
 * names, and find resolves any case or formatting variant back to a position.
 */
package ralvavik.nexnpc.quest;

import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

import ralvavik.nexnpc.entity.NexNpc;

/** Server-wide index of quest-giver NPC names to their last known position. */
public final class NpcIndex extends SavedData {
    /**
     * Positions are stored under "npcs", display names under "names".
     */
    private static final Codec<Map<String, GlobalPos>> CODEC = Codec.unboundedMap(Codec.STRING, GlobalPos.CODEC);
    private static final Codec<Map<String, String>> NAMES = Codec.unboundedMap(Codec.STRING, Codec.STRING);
    private static final SavedData.Factory<NpcIndex> FACTORY = new SavedData.Factory<>(NpcIndex::new, NpcIndex::load, null);

    private final Map<String, GlobalPos> positions = new HashMap<>();
    private final Map<String, String> names = new HashMap<>();

    public static NpcIndex of(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, "nexnpc_npc_index");
    }

    private static NpcIndex load(CompoundTag tag, HolderLookup.Provider provider) {
        NpcIndex data = new NpcIndex();
        // A missing or unparsable tag leaves that map empty instead of failing the load.
        CODEC.parse(NbtOps.INSTANCE, tag.get("npcs")).result().ifPresent(data.positions::putAll);
        NAMES.parse(NbtOps.INSTANCE, tag.get("names")).result().ifPresent(data.names::putAll);
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        // getOrThrow throws if encoding fails, so the save itself fails.
        tag.put("npcs", CODEC.encodeStart(NbtOps.INSTANCE, positions).getOrThrow());
        tag.put("names", NAMES.encodeStart(NbtOps.INSTANCE, names).getOrThrow());
        return tag;
    }

    /** Records a quest-giver's position, ignoring moves of less than 3 blocks. */
    public static void update(NexNpc npc) {
        // Only NPCs with questRole 0 that are attached to a server are indexed.
        if (npc.questRole != 0 || npc.getServer() == null) return;
        // Keyed by the plain name so formatting codes and case don't create separate entries.
        String key = Match.plain(npc.settings().name());
        // Names that are blank or made only of format codes are skipped.
        if (key.isEmpty()) return;
        GlobalPos pos = GlobalPos.of(npc.level().dimension(), npc.blockPosition());
        NpcIndex index = of(npc.getServer());
        GlobalPos old = index.positions.get(key);
        // Example: (10,64,10) to (11,64,11) is distance 2 and is ignored; (12,64,11) is 3 and is
        // stored. A dimension change always stores.
        if (old != null && old.dimension() == pos.dimension() && old.pos().distManhattan(pos.pos()) < 3) return;
        index.positions.put(key, pos);
        // A variant with the same plain key replaces the stored display form.
        index.names.put(key, npc.settings().name());
        index.setDirty();
    }

    /** Known display names, sorted case-insensitively. */
    public List<String> names() {
        // Returns a new sorted list; the stored map is untouched.
        return names.values().stream().sorted(String.CASE_INSENSITIVE_ORDER).toList();
    }

    public Optional<GlobalPos> find(String name) {
        return Optional.ofNullable(positions.get(Match.plain(name)));
    }
}
