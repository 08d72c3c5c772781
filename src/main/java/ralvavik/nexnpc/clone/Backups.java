package ralvavik.nexnpc.clone;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import ralvavik.nexnpc.NexNPC;
import ralvavik.nexnpc.Perms;
import ralvavik.nexnpc.entity.NexNpc;
import ralvavik.nexnpc.entity.RespawnQueue;
import ralvavik.nexnpc.network.CloneNet;

/** The server-wide backup vault: one auto-updating snapshot per NPC. Also the import/export
 *  hub: export writes the whole vault to one file, import merges a file back in (newer
 *  snapshots win). */
public final class Backups extends SavedData {
    /**
     * Stored states and listing-only codes share one number space, so status() can return either.
     */
    public static final int ALIVE = 0, DEAD = 1, DELETED = 2, REMOVED = 3, RESPAWN = 4,
        // computed at listing time, never stored:
        LOADED = 5, MISSING = 6, UNLOADED = 7;

    private static final Factory<Backups> FACTORY =
        new Factory<>(Backups::new, Backups::load, null);

    /** nexId → {data, uuid, dim, pos, yaw, name, time, state} */
    private final Map<UUID, CompoundTag> entries = new HashMap<>();

    public static Backups of(MinecraftServer server) {
        // The vault lives in the overworld's data storage, so a server has exactly one.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, "nexnpc_backup");
    }

    private static Backups load(CompoundTag tag, HolderLookup.Provider provider) {
        Backups data = new Backups();
        // Keys that are not UUIDs are dropped silently on load.
        for (String key : tag.getAllKeys()) {
            try {
                data.entries.put(UUID.fromString(key), tag.getCompound(key));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        entries.forEach((id, e) -> tag.put(id.toString(), e));
        return tag;
    }

    /** Exports live in the world folder. */
    private static Path folder(MinecraftServer server) {
        return server.getWorldPath(LevelResource.ROOT).resolve("nexnpc").resolve("backups");
    }

    // -- Capture ---------------------------------------------------------------------------

    /** Only server-side NPCs with an id and no quest role are backed up. */
    private static boolean tracked(NexNpc npc) {
        return npc.questRole == 0 && npc.nexId != null
            && npc.getServer() != null && !npc.level().isClientSide;
    }

    /** Wave and minion NPCs are temporary and never enter the vault. */
    private static boolean summoned(NexNpc npc) {
        return npc.getTags().stream().anyMatch(t -> t.startsWith("nexnpc_wave_") || t.startsWith("nexnpc_minion_"));
    }

    /** Auto-store: keep the vault's snapshot current with the NPC's edits and location. */
    public static void store(NexNpc npc) {
        if (!tracked(npc)) return;
        if (summoned(npc)) return;
        Backups b = of(npc.getServer());
        CompoundTag old = b.entries.get(npc.nexId);
        CompoundTag data = Clones.snapshot(npc);
        String dim = npc.level().dimension().location().toString();
        long pos = npc.blockPosition().asLong();
        // Skips the write when state, position, dimension, UUID and data are all unchanged. Yaw
        // and name are not compared, so turning in place does not refresh the snapshot.
        if (old != null && old.getInt("state") == ALIVE && old.getLong("pos") == pos
            && dim.equals(old.getString("dim")) && npc.getUUID().equals(old.getUUID("uuid"))
            && data.equals(old.getCompound("data"))) {
            return; // nothing changed since the last store
        }
        CompoundTag e = new CompoundTag();
        e.put("data", data);
        e.putUUID("uuid", npc.getUUID());
        e.putString("dim", dim);
        e.putLong("pos", pos);
        e.putFloat("yaw", npc.getYRot());
        e.putString("name", npc.settings().name());
        // This time decides purge age and which side wins on import.
        e.putLong("time", System.currentTimeMillis());
        // Every write resets the entry to ALIVE. mark() sets other states afterwards.
        e.putInt("state", ALIVE);
        b.entries.put(npc.nexId, e);
        b.setDirty();
    }

    /** Flag the vault entry by world event and refresh the snapshot while we hold the NPC. */
    public static void mark(NexNpc npc, int state) {
        if (!tracked(npc)) return;
        Backups b = of(npc.getServer());
        if (summoned(npc)) { // summoned NPCs never keep a vault entry
            if (b.entries.remove(npc.nexId) != null) b.setDirty();
            return;
        }
        // This must come before the lookup below, because store may replace the entry object.
        store(npc); // refresh before the entity is gone
        CompoundTag e = b.entries.get(npc.nexId);
        if (e == null || e.getInt("state") == state) return; // already flagged: no disk churn
        e.putInt("state", state);
        e.putLong("time", System.currentTimeMillis());
        b.setDirty();
    }

    /** The backed-up settings of an NPC, or null. */
    public static CompoundTag settings(MinecraftServer server, UUID id) {
        if (server == null || id == null) return null;
        CompoundTag e = of(server).entries.get(id);
        // Yields the NexSettings compound inside the stored entity data.
        return e == null ? null : e.getCompound("data").getCompound("NexSettings");
    }

    /** Drop deleted-flagged snapshots older than {@code days}. Live NPCs are never touched —
     *  only "deleted" snapshots age out, and exports already on disk are unaffected. */
    public int purge(int days) {
        // Zero or negative days disables purging.
        if (days <= 0) return 0;
        // The long multiply matters: 30 days is 2,592,000,000 ms, which overflows an int.
        long limit = System.currentTimeMillis() - days * 86_400_000L;
        int before = entries.size();
        entries.values().removeIf(e -> e.getInt("state") == DELETED && e.getLong("time") < limit);
        int removed = before - entries.size();
        if (removed > 0) setDirty();
        return removed;
    }

    /** Purge with the configured retention window. */
    public static void autoPurge(MinecraftServer server) {
        int n = of(server).purge(Perms.purgeDays());
        if (n > 0) NexNPC.LOGGER.info("NexNPC: removed {} old backups of deleted NPCs", n);
    }

    // -- Export / import ---------------------------------------------------------------------

    /** Write the whole vault to a compressed file in the vault folder.
     *  @return the file name for the confirmation message */
    private String export(MinecraftServer server) throws IOException {
        Path dir = folder(server);
        Files.createDirectories(dir);
        // The yyyyMMdd-HHmmss stamp makes names sort by time, which files() relies on.
        String name = "nexnpc-backup-"
            + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".nbt";
        CompoundTag root = new CompoundTag();
        // The version is written but importFile does not read it.
        root.putInt("version", 1);
        CompoundTag all = new CompoundTag();
        entries.forEach((id, e) -> all.put(id.toString(), e.copy()));
        root.put("entries", all);
        NbtIo.writeCompressed(root, dir.resolve(name));
        return name;
    }

    private static List<String> files(MinecraftServer server) {
        Path dir = folder(server);
        // Both a missing folder and a listing error yield an empty list.
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".nbt"))
                .sorted(Comparator.reverseOrder()).toList(); // newest first (names sort by time)
        } catch (IOException e) {
            return List.of();
        }
    }

    /** Merge an export file into the vault: unknown ids are added, known ids adopt the newer
     *  snapshot.
     *  @return number of imported entries, or -1 if the file is missing/unreadable */
    private int importFile(MinecraftServer server, String name) throws IOException {
        // Only plain .nbt names are accepted. Separators and ".." are refused so the path stays
        // inside the vault folder.
        if (!name.endsWith(".nbt") || name.contains("/") || name.contains("\\") || name.contains("..")) return -1;
        Path file = folder(server).resolve(name);
        if (!Files.isRegularFile(file)) return -1;
        // Reading is capped at 256 MiB. A larger file throws, and handle reports it as a failed
        // import.
        CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.create(256L * 1024 * 1024));
        CompoundTag all = root.getCompound("entries");
        int n = 0;
        for (String key : all.getAllKeys()) {
            UUID id;
            try {
                id = UUID.fromString(key);
            } catch (IllegalArgumentException ignored) {
                continue;
            }
            CompoundTag e = all.getCompound(key);
            // Entries without data or a uuid are skipped.
            if (!e.contains("data") || !e.hasUUID("uuid")) continue;
            CompoundTag old = entries.get(id);
            // On equal times the vault's own snapshot is kept.
            if (old != null && old.getLong("time") >= e.getLong("time")) continue; // ours is newer
            // The imported entry is taken whole, including its stored state.
            entries.put(id, e);
            n++;
        }
        if (n > 0) setDirty();
        return n;
    }

    // -- Restore -------------------------------------------------------------------------------

    private static Entity find(MinecraftServer server, UUID uuid) {
        for (ServerLevel l : server.getAllLevels()) {
            Entity en = l.getEntity(uuid);
            if (en != null) return en;
        }
        return null;
    }

    private static ServerLevel level(MinecraftServer server, CompoundTag entry) {
        ResourceLocation dim = ResourceLocation.tryParse(entry.getString("dim"));
        return dim == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION, dim));
    }

    private static int status(MinecraftServer server, CompoundTag entry) {
        int state = entry.getInt("state");
        // A loaded NexNpc with the stored UUID reports LOADED whatever the stored state says.
        if (find(server, entry.getUUID("uuid")) instanceof NexNpc) return LOADED;
        if (state != ALIVE) return state;
        ServerLevel l = level(server, entry);
        if (l == null) return UNLOADED;
        // Entities of the backed-up chunk are loaded but the NPC isn't there: it is missing.
        long chunk = ChunkPos.asLong(BlockPos.of(entry.getLong("pos")));
        // The chunk is derived from the stored block position.
        return l.areEntitiesLoaded(chunk) ? MISSING : UNLOADED;
    }

    private ListTag list(MinecraftServer server) {
        ListTag out = new ListTag();
        entries.forEach((id, e) -> {
            CompoundTag r = new CompoundTag();
            r.putUUID("id", id);
            r.putString("name", e.getString("name"));
            r.putString("dim", e.getString("dim"));
            r.putLong("pos", e.getLong("pos"));
            r.putLong("time", e.getLong("time"));
            r.putInt("status", status(server, e));
            out.add(r);
        });
        return out;
    }

    private NexNpc restore(ServerPlayer player, UUID id, boolean here) {
        CompoundTag e = entries.get(id);
        MinecraftServer server = player.server;
        if (e == null) return null;
        // "here" uses the player's level and position, and a yaw 180 degrees from the player's so
        // the NPC faces them.
        ServerLevel level = here ? player.serverLevel() : level(server, e);
        if (level == null) return null;
        BlockPos pos = here ? player.blockPosition() : BlockPos.of(e.getLong("pos"));
        float yaw = here ? player.getYRot() + 180f : e.getFloat("yaw");
        UUID uuid = e.getUUID("uuid");

        // A live copy is discarded first, and any queued respawn of this id is cancelled.
        Entity old = find(server, uuid);
        // A live copy is removed so the restore does not duplicate it.
        if (old != null) old.discard();
        for (ServerLevel l : server.getAllLevels()) {
            // Respawn queues are per level, so every level is cleared.
            RespawnQueue.of(l).cancel(id);
        }

        level.getChunk(pos); // load the chunk before spawning into it
        NexNpc npc = NexNPC.NPC.get().create(level);
        if (npc == null) return null;
        // Loading from a copy keeps the vault's stored tag unchanged.
        npc.load(e.getCompound("data").copy());
        // UUID and nexId are set after load so they override whatever the data held.
        npc.setUUID(uuid);
        npc.nexId = id;
        Vec3 at = pos.getBottomCenter();
        npc.moveTo(at.x, at.y, at.z, yaw, 0f);
        npc.setYHeadRot(yaw);
        npc.setYBodyRot(yaw);
        npc.respawnReset();
        // Restoring at the player also moves the NPC's home there.
        if (here) npc.apply(npc.settings().withHome(pos));
        if (!level.addFreshEntity(npc)) {
            npc.setUUID(UUID.randomUUID()); // the UUID is still held by another live entity
            if (!level.addFreshEntity(npc)) return null;
        }
        // This resets the entry to ALIVE with the new dimension and position.
        store(npc); // snapshot dim/pos immediately
        return npc;
    }

    // -- Client protocol -----------------------------------------------------------------

    /** GUI actions, ids as strings, replies via the shared clone packet. */
    public static void handle(ServerPlayer player, CompoundTag d) {
        // The permission check gates every action, listing included.
        if (!Perms.BACKUPS.allows(player)) return;
        Backups b = of(player.server);
        // Without an id both id and e are null. Actions that need an entry return early or report
        // failure.
        UUID id = d.hasUUID("id") ? d.getUUID("id") : null;
        CompoundTag e = id == null ? null : b.entries.get(id);
        switch (d.getString("action")) {
            case "backup_list" -> send(player, b);

            case "backup_get" -> {
                if (e == null) return;
                CompoundTag reply = new CompoundTag();
                reply.putString("action", "backup_data");
                reply.putUUID("id", id);
                reply.put("data", e.getCompound("data"));
                PacketDistributor.sendToPlayer(player, new CloneNet.Data(reply));
            }

            case "backup_restore", "backup_here" -> {
                // An unknown or missing id makes restore return null, which shows the failure
                // message.
                NexNpc npc = b.restore(player, id, d.getString("action").equals("backup_here"));
                player.displayClientMessage(npc == null
                    ? Component.translatable(NexNPC.key("backup.failed"))
                    : Component.translatable(NexNPC.key("backup.restored"), npc.settings().displayName()), true);
                send(player, b);
            }

            case "backup_go" -> {
                if (e == null) return;
                ServerLevel l = level(player.server, e);
                if (l == null) return;
                Entity live = find(player.server, e.getUUID("uuid"));
                // A loaded copy's current position wins over the stored one.
                Vec3 at = live != null && live.level() instanceof ServerLevel
                    ? live.position()
                    : BlockPos.of(e.getLong("pos")).getBottomCenter();
                ServerLevel to = live != null && live.level() instanceof ServerLevel sl ? sl : l;
                player.teleportTo(to, at.x, at.y, at.z, player.getYRot(), player.getXRot());
            }

            case "backup_export" -> {
                // Failures are reported to the player instead of thrown.
                try {
                    String name = b.export(player.server);
                    player.displayClientMessage(
                        Component.translatable(NexNPC.key("backup.exported"), "nexnpc/backups/" + name), false);
                } catch (IOException | RuntimeException ex) {
                    NexNPC.LOGGER.warn("NexNPC: backup export failed", ex);
                    player.displayClientMessage(Component.translatable(NexNPC.key("backup.export_failed")), false);
                }
            }

            case "backup_files" -> {
                CompoundTag reply = new CompoundTag();
                reply.putString("action", "backup_files");
                ListTag list = new ListTag();
                for (String f : files(player.server)) list.add(StringTag.valueOf(f));
                reply.put("files", list);
                PacketDistributor.sendToPlayer(player, new CloneNet.Data(reply));
            }

            case "backup_import" -> {
                // A corrupt file is reported to the player instead of thrown.
                int n;
                try {
                    n = b.importFile(player.server, d.getString("file"));
                } catch (IOException | RuntimeException ex) {
                    NexNPC.LOGGER.warn("NexNPC: backup import failed", ex);
                    n = -1;
                }
                player.displayClientMessage(n < 0
                    ? Component.translatable(NexNPC.key("backup.import_failed"))
                    : Component.translatable(NexNPC.key("backup.imported"), n), false);
                send(player, b);
            }

            case "backup_purge" -> {
                // Days are clamped to at least 1, so a request of 0 purges deleted snapshots older
                // than a day instead of none.
                int n = b.purge(Math.max(1, d.getInt("days")));
                player.displayClientMessage(
                    Component.translatable(NexNPC.key("backup.purged"), n), false);
                send(player, b);
            }

            case "backup_forget" -> { // drop a snapshot from the vault
                // A missing id removes nothing, but the list is still resent.
                if (b.entries.remove(id) != null) b.setDirty();
                send(player, b);
            }

            default -> {}
        }
    }

    private static void send(ServerPlayer player, Backups b) {
        CompoundTag reply = new CompoundTag();
        reply.putString("action", "backup_list");
        // Status is recomputed on every send, so LOADED, MISSING and UNLOADED reflect the moment
        // of the request.
        reply.put("entries", b.list(player.server));
        PacketDistributor.sendToPlayer(player, new CloneNet.Data(reply));
    }
}
