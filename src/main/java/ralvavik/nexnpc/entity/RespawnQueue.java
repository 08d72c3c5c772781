/*
 * Keeps a per-level saved list of NPCs waiting to respawn, each stored as a compound with the
 * NPC's saved data, its home position, the game time it is due and its respawn mode. of() gets the
 * instance from the level's data storage under "nexnpc_respawn", or creates it. schedule adds an
 * entry and first removes any earlier entry with the same NexId. tick spawns entries whose time,
 * day phase and loaded home chunk all allow it, then removes them. Each change calls setDirty so
 * the list is written on the next save.
 */
package ralvavik.nexnpc.entity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.saveddata.SavedData;

import ralvavik.nexnpc.NexNPC;

public final class RespawnQueue extends SavedData {
    private static final Factory<RespawnQueue> FACTORY = new Factory<>(RespawnQueue::new, RespawnQueue::load, null);

    private final List<CompoundTag> entries = new ArrayList<>();

    public static RespawnQueue of(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(FACTORY, "nexnpc_respawn");
    }

    private static RespawnQueue load(CompoundTag tag, HolderLookup.Provider provider) {
        RespawnQueue q = new RespawnQueue();
        ListTag list = tag.getList("entries", 10);
        // Entries are read back in their stored order, with no checks on their contents.
        for (int i = 0; i < list.size(); i++) q.entries.add(list.getCompound(i));
        return q;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag list = new ListTag();
        list.addAll(entries);
        tag.put("entries", list);
        return tag;
    }

    public void schedule(CompoundTag npc, BlockPos home, long due, NpcStats.RespawnMode mode) {
        // Removing by NexId first stops one NPC from holding two pending entries. Tags without a
        // NexId are never deduplicated.
        if (npc.hasUUID("NexId")) cancel(npc.getUUID("NexId"));
        CompoundTag e = new CompoundTag();
        e.put("npc", npc);
        // Packed into a long here and unpacked with BlockPos.of in tick.
        e.putLong("home", home.asLong());
        e.putLong("due", due);
        e.putString("mode", mode.getSerializedName());
        entries.add(e);
        setDirty();
    }

    public void cancel(UUID id) {
        // setDirty runs only when at least one entry was actually removed.
        if (entries.removeIf(e -> e.getCompound("npc").hasUUID("NexId")
                && id.equals(e.getCompound("npc").getUUID("NexId")))) setDirty();
    }

    public void tick(ServerLevel level) {
        // Skips reading the clock when there is nothing to do.
        if (entries.isEmpty()) return;
        long now = level.getGameTime();
        boolean day = level.isDay();
        Iterator<CompoundTag> it = entries.iterator();
        while (it.hasNext()) {
            CompoundTag e = it.next();
            // Entries wait until due, in the right time of day, with their home chunk loaded.
            if (e.getLong("due") > now) continue;
            String mode = e.getString("mode");
            // Only the "day" and "night" modes hold an entry back by time of day.
            if (mode.equals("day") && !day || mode.equals("night") && day) continue;
            BlockPos home = BlockPos.of(e.getLong("home"));
            // An entry whose home is not loaded stays queued and is checked again on a later tick.
            if (!level.isLoaded(home)) continue;
            CompoundTag saved = e.getCompound("npc");
            // The NPC already exists again, so the entry is stale.
            if (saved.hasUUID("NexId") && NexNpc.alive(saved.getUUID("NexId"))) {
                it.remove();
                setDirty();
                continue;
            }
            // The entry is removed even when create returns null, so a failed creation is not
            // retried.
            NexNpc npc = NexNPC.NPC.get().create(level);
            if (npc != null) {
                npc.load(e.getCompound("npc"));
                // Centres the NPC on the home block, keeps the yaw from its saved data and sets
                // the pitch to 0.
                npc.moveTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5, npc.getYRot(), 0);
                npc.respawnReset();
                level.addFreshEntity(npc);
            }
            it.remove();
            setDirty();
        }
    }
}
