// Stand-in for Minecraft's ServerLevel: a server dimension that keeps and ticks its entities (saved to
// and loaded from its folder), fires EntityJoinLevelEvent, advances time and holds its SavedData storage.
package net.minecraft.server.level;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final Path folder;
    private final DimensionDataStorage dataStorage;
    private final StructureManager structureManager = new StructureManager();

    /** Stand-in constructor: the level's folder (the world folder for the overworld) holds data/ and entities.dat. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path folder) {
        super(dimension, false);
        this.server = server;
        this.folder = folder;
        this.dataStorage = new DimensionDataStorage(folder.resolve("data"), server.registryAccess());
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    @Override
    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public StructureManager structureManager() {
        return structureManager;
    }

    public void setDayTime(long time) {
        dayTime = time;
    }

    /** One game tick: time advances, then every live entity ticks; discarded ones leave the level. */
    public void tick() {
        gameTime++;
        dayTime++;
        purgeRemoved();
        for (Entity e : new ArrayList<>(entities)) {
            if (e.isRemoved() || e.level() != this) continue;
            e.tickCount++;
            e.tick();
        }
        purgeRemoved();
    }

    // ---- entities ----

    @Override
    public boolean addFreshEntity(Entity entity) {
        return addEntity(entity);
    }

    /** A joining player goes through the same path as any entity. */
    public void addNewPlayer(ServerPlayer player) {
        addEntity(player);
    }

    private boolean addEntity(Entity entity) {
        if (entity.isRemoved()) return false;
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        if (!addEntityToList(entity)) return false;
        entity.onAddedToLevel();
        return true;
    }

    /** Stand-in for the entity storage at start: each saved entity is made from its id and joins the level. */
    public void loadEntities() throws IOException {
        Path file = folder.resolve("entities.dat");
        if (!Files.exists(file)) return;
        ListTag list = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()).getList("Entities", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) EntityType.create(list.getCompound(i), this).ifPresent(this::addEntity);
    }

    /** Stand-in for the entity storage at stop: writes each non-player entity (id and saved data), then unloads it. */
    public void saveEntities() throws IOException {
        ListTag list = new ListTag();
        List<Entity> kept = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());
            if (e instanceof Player || id == null) continue;
            CompoundTag tag = new CompoundTag();
            tag.putString("id", id.toString());
            list.add(e.saveWithoutId(tag));
            kept.add(e);
        }
        CompoundTag root = new CompoundTag();
        root.put("Entities", list);
        Files.createDirectories(folder);
        NbtIo.writeCompressed(root, folder.resolve("entities.dat"));
        for (Entity e : kept) e.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        purgeRemoved();
    }

    /** Takes a player out of this level at once (logout or dimension change), without discarding it. */
    public void removePlayerImmediately(ServerPlayer player) {
        if (entities.remove(player)) player.onRemovedFromLevel();
    }

    public Entity getEntity(UUID uuid) {
        for (Entity e : getAllEntities()) {
            if (e.getUUID().equals(uuid)) return e;
        }
        return null;
    }

    public <T extends Entity> List<? extends T> getEntities(EntityTypeTest<Entity, T> test, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            T t = test.tryCast(e);
            if (t != null && filter.test(t)) out.add(t);
        }
        return out;
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (e instanceof ServerPlayer p) out.add(p);
        }
        return out;
    }

    public List<ServerPlayer> getPlayers(Predicate<? super ServerPlayer> filter) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : players()) {
            if (filter.test(p)) out.add(p);
        }
        return out;
    }

    public boolean areEntitiesLoaded(long chunkPos) {
        return true;
    }

    // ---- effects ----

    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
            double xDist, double yDist, double zDist, double speed) {
        return players().size();
    }

    @Override
    public String toString() {
        return "ServerLevel[" + dimension().location() + "]";
    }

    /** Stand-in: the block the flat world's players spawn on. */
    public BlockPos getSharedSpawnPos() {
        return new BlockPos(0, SURFACE, 0);
    }
}
