// Stand-in for Minecraft's Level: a dimension with its entity list, game/day time, a flat block
// world (stone below y=64, air above) whose setBlock stores states, and plains but where /fillbiome set a box.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER =
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END =
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));
    /** Stand-in: the flat world's top solid layer is y = SURFACE - 1. */
    protected static final int SURFACE = 64;
    private static final int MIN_Y = -64;
    private static final int MAX_Y = 320;
    private static RegistryAccess builtinAccess;

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    /** Stand-in: entities in this level, in the order they were added. */
    protected final List<Entity> entities = new ArrayList<>();
    private final Map<Long, BlockState> blocks = new HashMap<>();
    /** Stand-in: the boxes /fillbiome set, the latest last. */
    private final List<Map.Entry<BoundingBox, Holder<Biome>>> biomes = new ArrayList<>();
    protected long gameTime;
    protected long dayTime;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public RandomSource getRandom() {
        return random;
    }

    public MinecraftServer getServer() {
        return null;
    }

    /**
     * One access is built lazily from the built-in registries and shared by every level;
     * Minecraft's levels use the server's access, which also holds datapack registries.
     */
    public RegistryAccess registryAccess() {
        if (builtinAccess == null) builtinAccess = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
        return builtinAccess;
    }

    // ---- time ----

    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    /**
     * Only the time of day counts: ticks 0 to 12999 and 23000 to 23999 of each 24000 are day, so
     * 37000 is night; Minecraft uses sky darkness, which weather lowers.
     */
    public boolean isDay() {
        if (dimension != OVERWORLD && !dimension.equals(OVERWORLD)) return false;
        long t = getDayTime() % 24000L;
        return t < 13000L || t >= 23000L;
    }

    /**
     * Always NORMAL with no inhabited time and zero moon brightness; Minecraft uses the level's
     * difficulty, the chunk's inhabited time and the moon phase.
     */
    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        return new DifficultyInstance(Difficulty.NORMAL, getDayTime(), 0L, 0.0F);
    }

    // ---- blocks ----

    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos.asLong());
        if (state != null) return state;
        return pos.getY() < SURFACE && pos.getY() >= MIN_Y ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState();
    }

    /**
     * Flags are ignored and only the state is stored, so none of Minecraft's neighbour updates,
     * block entity handling or client sync happen.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (!isLoaded(pos)) return false;
        blocks.put(pos.asLong(), state);
        return true;
    }

    /**
     * dropBlock is ignored and nothing drops, while Minecraft spawns the block's drops when it is
     * true.
     */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        if (getBlockState(pos).isAir()) return false;
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /**
     * Every column counts as loaded here; Minecraft also requires the chunk to be loaded, not only
     * a y within the build height.
     */
    public boolean isLoaded(BlockPos pos) {
        return pos.getY() >= MIN_Y && pos.getY() < MAX_Y;
    }

    public LevelChunk getChunk(BlockPos pos) {
        return new LevelChunk(this, new ChunkPos(pos));
    }

    /** The y just above the highest non-air block of the column. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        // The heightmap type is ignored and any non-air block counts, so an untouched column gives
        // 64; Minecraft's types skip some blocks, such as leaves for MOTION_BLOCKING_NO_LEAVES.
        int top = SURFACE - 1;
        for (Map.Entry<Long, BlockState> e : blocks.entrySet()) {
            BlockPos p = BlockPos.of(e.getKey());
            if (p.getX() == x && p.getZ() == z && p.getY() > top) top = p.getY();
        }
        for (int y = top; y >= MIN_Y; y--) {
            if (!getBlockState(new BlockPos(x, y, z)).isAir()) return y + 1;
        }
        return MIN_Y;
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        for (int i = biomes.size() - 1; i >= 0; i--) {
            if (biomes.get(i).getKey().isInside(pos)) return biomes.get(i).getValue();
        }
        return registryAccess().registryOrThrow(Registries.BIOME)
                .getHolder(ResourceLocation.withDefaultNamespace("plains"))
                .<Holder<Biome>>map(h -> h)
                .orElseGet(() -> Holder.direct(new Biome()));
    }

    /** Stand-in for what /fillbiome writes into the chunks: the box's biome. */
    public void fillBiome(BoundingBox box, Holder<Biome> biome) {
        biomes.add(Map.entry(box, biome));
    }

    // ---- entities ----

    public boolean addFreshEntity(Entity entity) {
        if (!addEntityToList(entity)) return false;
        entity.onAddedToLevel();
        return true;
    }

    /** Stand-in: puts the entity in the list unless it is already there (or its UUID is taken). */
    protected boolean addEntityToList(Entity entity) {
        purgeRemoved();
        for (Entity e : entities) {
            if (e == entity || e.getUUID().equals(entity.getUUID())) return false;
        }
        entities.add(entity);
        return true;
    }

    /** Stand-in: drops discarded entities from the list (Entity.setRemoved already told them). */
    protected void purgeRemoved() {
        entities.removeIf(Entity::isRemoved);
    }

    /** Stand-in: a snapshot of the live entities. */
    public List<Entity> getAllEntities() {
        purgeRemoved();
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) {
            if (!e.isRemoved()) out.add(e);
        }
        return out;
    }

    public Entity getEntity(int id) {
        for (Entity e : getAllEntities()) {
            if (e.getId() == id) return e;
        }
        return null;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area) {
        return getEntitiesOfClass(type, area, e -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (type.isInstance(e) && e.getBoundingBox().intersects(area)) {
                T t = type.cast(e);
                if (filter.test(t)) out.add(t);
            }
        }
        return out;
    }

    public List<Entity> getEntities(Entity except, AABB area, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (e != except && e.getBoundingBox().intersects(area) && filter.test(e)) out.add(e);
        }
        return out;
    }

    public List<Entity> getEntities(Entity except, AABB area) {
        return getEntities(except, area, e -> true);
    }

    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB area, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            T t = test.tryCast(e);
            if (t != null && e.getBoundingBox().intersects(area) && filter.test(t)) out.add(t);
        }
        return out;
    }

    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (e instanceof Player p) out.add(p);
        }
        return out;
    }

    public Player getNearestPlayer(Entity entity, double maxDistance) {
        return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), maxDistance, true);
    }

    public Player getNearestPlayer(double x, double y, double z, double maxDistance, boolean noSpectators) {
        Player best = null;
        double bestDist = -1.0;
        for (Player p : players()) {
            if (noSpectators && p.isSpectator()) continue;
            double d = p.distanceToSqr(new Vec3(x, y, z));
            if ((maxDistance < 0.0 || d < maxDistance * maxDistance) && (bestDist < 0.0 || d < bestDist)) {
                bestDist = d;
                best = p;
            }
        }
        return best;
    }

    // ---- effects (no sound or particles in the stand-in) ----

    public void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(Player player, double x, double y, double z, SoundEvent sound, SoundSource source,
            float volume, float pitch) {
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double xd, double yd, double zd) {
    }

    public void addParticle(ParticleOptions particle, boolean alwaysShow, double x, double y, double z,
            double xd, double yd, double zd) {
    }
}
