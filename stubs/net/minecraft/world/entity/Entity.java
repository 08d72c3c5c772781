// Stand-in for Minecraft's Entity: position, rotation, hitbox, id, synched data, tags, name, removal and NBT (with attachments).
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentHolder;

/**
 * Unlike vanilla, this stub keeps invisibility, silence, no-gravity, custom name and pose in plain
 * fields rather than synched data. It has no riding, no fluid tracking and no block collision.
 */
public abstract class Entity extends AttachmentHolder implements SyncedDataHolder {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private static final DamageSources DAMAGE_SOURCES = new DamageSources();

    private final EntityType<?> type;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private Level level;
    protected final SynchedEntityData entityData;
    protected final RandomSource random = RandomSource.create();

    public int tickCount;
    public int invulnerableTime;
    public double xo, yo, zo;
    public double xOld, yOld, zOld;
    public float yRotO, xRotO;
    public boolean hurtMarked;
    public boolean hasImpulse;
    public float fallDistance;

    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot, xRot;
    private AABB bb;
    private EntityDimensions dimensions;
    private float eyeHeight;
    /**
     * Starts true here, whereas a vanilla entity starts with onGround false until a move lands it.
     */
    private boolean onGround = true;
    private Pose pose = Pose.STANDING;

    private int remainingFireTicks = -1;
    private boolean invulnerable;
    private boolean invisible;
    private boolean silent;
    private boolean noGravity;
    private Component customName;
    private boolean customNameVisible;
    private final Set<String> tags = new HashSet<>();
    private RemovalReason removalReason;
    private boolean inLevel;
    private Collection<ItemEntity> captureDrops;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        this.eyeHeight = dimensions.eyeHeight();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        // Vanilla Entity first defines its own synched entries (shared flags, air, custom name,
        // silent, no gravity, pose, frozen ticks) and then calls this hook; in this stub only
        // subclasses add entries.
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0.0, 0.0, 0.0);
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
    }

    // --- identity --------------------------------------------------------------------------

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public String getStringUUID() {
        return uuid.toString();
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public MinecraftServer getServer() {
        return level == null ? null : level.getServer();
    }

    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    public DamageSources damageSources() {
        return DAMAGE_SOURCES;
    }

    public RandomSource getRandom() {
        return random;
    }

    // --- ticking -----------------------------------------------------------------------------

    public void tick() {
        baseTick();
    }

    /**
     * Vanilla baseTick also handles water, lava, portals, freezing and the void. This stub only
     * records the old position and rotation and burns down fire ticks. A fire-immune entity's
     * ticks stop at 0 here, where vanilla clears the fire.
     */
    public void baseTick() {
        setOldPosAndRot();
        if (remainingFireTicks > 0) {
            if (fireImmune()) {
                remainingFireTicks = Math.max(0, remainingFireTicks - 4);
            } else {
                if (remainingFireTicks % 20 == 0 && !level.isClientSide) hurt(damageSources().onFire(), 1.0f);
                remainingFireTicks--;
            }
        }
    }

    public void setOldPosAndRot() {
        xo = xOld = position.x;
        yo = yOld = position.y;
        zo = zOld = position.z;
        yRotO = yRot;
        xRotO = xRot;
    }

    /** Plain motion: velocity with gravity and friction; it falls until it stands on a block (no side collision). */
    protected void applyMotion() {
        Vec3 d = deltaMovement;
        if (onGround && d.y <= 0 && isSupported(position.x, position.y, position.z)) {
            if (d.x * d.x + d.z * d.z > 1.0E-7) {
                setPos(position.x + d.x, position.y, position.z + d.z);
                deltaMovement = new Vec3(d.x * 0.546, 0, d.z * 0.546);
            } else if (deltaMovement != Vec3.ZERO) {
                deltaMovement = Vec3.ZERO;
            }
            return;
        }
        onGround = false;
        double nx = position.x + d.x, nz = position.z + d.z;
        double ny = position.y + d.y;
        double dy = noGravity ? d.y * 0.98 : (d.y - 0.08) * 0.98;
        double floor = floorBelow(nx, Math.max(position.y, ny), nz);
        if (d.y <= 0 && ny <= floor) {
            ny = floor;
            dy = 0;
            onGround = true;
            // Landing resets fallDistance without the fall damage vanilla applies through
            // checkFallDamage.
            fallDistance = 0f;
        }
        setPos(nx, ny, nz);
        deltaMovement = new Vec3(d.x * 0.91, dy, d.z * 0.91);
    }

    private boolean isSupported(double x, double y, double z) {
        return level == null || !level.getBlockState(BlockPos.containing(x, y - 1.0E-3, z)).isAir();
    }

    /** Top of the first solid block at or under y (within 64 blocks); y itself when there is none. */
    private double floorBelow(double x, double y, double z) {
        if (level == null) return y;
        BlockPos start = BlockPos.containing(x, y, z);
        for (int i = 0; i <= 64; i++) {
            BlockPos p = start.offset(0, -i, 0);
            if (!level.getBlockState(p).isAir()) return p.getY() + 1.0;
        }
        return y;
    }

    // --- removal -----------------------------------------------------------------------------

    public void remove(RemovalReason reason) {
        setRemoved(reason);
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void kill() {
        remove(RemovalReason.KILLED);
    }

    public final boolean isRemoved() {
        return removalReason != null;
    }

    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    /** Marks the entity removed; an entity that was in a level is told once through onRemovedFromLevel. */
    public final void setRemoved(RemovalReason reason) {
        if (removalReason != null) return;
        removalReason = reason;
        if (inLevel) {
            inLevel = false;
            onRemovedFromLevel();
        }
    }

    public void onAddedToLevel() {
        inLevel = true;
    }

    public void onRemovedFromLevel() {
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    // --- position and rotation ---------------------------------------------------------------

    public final double getX() {
        return position.x;
    }

    public final double getY() {
        return position.y;
    }

    public final double getZ() {
        return position.z;
    }

    public double getY(double scale) {
        return position.y + getBbHeight() * scale;
    }

    public double getEyeY() {
        return position.y + eyeHeight;
    }

    public final Vec3 position() {
        return position;
    }

    public BlockPos blockPosition() {
        return blockPosition;
    }

    public Vec3 getPosition(float partialTick) {
        return new Vec3(xo + (position.x - xo) * partialTick, yo + (position.y - yo) * partialTick,
                zo + (position.z - zo) * partialTick);
    }

    public final Vec3 getEyePosition() {
        return new Vec3(position.x, getEyeY(), position.z);
    }

    public final Vec3 getEyePosition(float partialTick) {
        Vec3 p = getPosition(partialTick);
        return new Vec3(p.x, p.y + eyeHeight, p.z);
    }

    public final float getEyeHeight() {
        return eyeHeight;
    }

    public void setPosRaw(double x, double y, double z) {
        if (position.x != x || position.y != y || position.z != z) {
            position = new Vec3(x, y, z);
            blockPosition = BlockPos.containing(x, y, z);
        }
    }

    public void setPos(double x, double y, double z) {
        setPosRaw(x, y, z);
        setBoundingBox(makeBoundingBox());
    }

    public final void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public void moveTo(double x, double y, double z) {
        moveTo(x, y, z, getYRot(), getXRot());
    }

    public void moveTo(Vec3 pos) {
        moveTo(pos.x, pos.y, pos.z);
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
    }

    /**
     * Vanilla only moves an entity that is in a ServerLevel and also teleports its passengers.
     * This stub moves it in any level and forces onGround to true.
     */
    public void teleportTo(double x, double y, double z) {
        moveTo(x, y, z, getYRot(), getXRot());
        onGround = true;
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        if (Float.isFinite(yRot)) this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        if (Float.isFinite(xRot)) this.xRot = Math.max(-90f, Math.min(90f, xRot));
    }

    public float getYHeadRot() {
        return 0f;
    }

    public void setYHeadRot(float yHeadRot) {
    }

    public void setYBodyRot(float yBodyRot) {
    }

    public float getViewYRot(float partialTick) {
        return partialTick == 1f ? yRot : yRotO + (yRot - yRotO) * partialTick;
    }

    public float getViewXRot(float partialTick) {
        return partialTick == 1f ? xRot : xRotO + (xRot - xRotO) * partialTick;
    }

    public Vec3 getLookAngle() {
        return calculateViewVector(xRot, yRot);
    }

    public Vec3 getViewVector(float partialTick) {
        return calculateViewVector(getViewXRot(partialTick), getViewYRot(partialTick));
    }

    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        double f = xRot * (Math.PI / 180.0);
        double g = -yRot * (Math.PI / 180.0);
        double h = Math.cos(g);
        double i = Math.sin(g);
        double j = Math.cos(f);
        double k = Math.sin(f);
        return new Vec3(i * j, -k, h * j);
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public void push(double x, double y, double z) {
        setDeltaMovement(deltaMovement.add(x, y, z));
        hasImpulse = true;
    }

    /**
     * Does nothing here, unlike vanilla, which pushes both entities apart when their boxes
     * overlap.
     */
    public void push(Entity other) {
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    /**
     * Always false in this stub, while vanilla tracks fluid contact every tick; the same holds for
     * isInLava below.
     */
    public boolean isInWater() {
        return false;
    }

    public boolean isInLava() {
        return false;
    }

    public double distanceTo(Entity other) {
        return Math.sqrt(distanceToSqr(other));
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.position());
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = position.x - x, dy = position.y - y, dz = position.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    // --- size --------------------------------------------------------------------------------

    public final AABB getBoundingBox() {
        return bb;
    }

    public final void setBoundingBox(AABB bb) {
        this.bb = bb;
    }

    protected AABB makeBoundingBox() {
        return dimensions.makeBoundingBox(position);
    }

    public EntityDimensions getDimensions(Pose pose) {
        return type.getDimensions();
    }

    public void refreshDimensions() {
        EntityDimensions d = getDimensions(getPose());
        dimensions = d;
        eyeHeight = d.eyeHeight();
        setBoundingBox(makeBoundingBox());
    }

    public final float getBbWidth() {
        return dimensions.width();
    }

    public final float getBbHeight() {
        return dimensions.height();
    }

    public Pose getPose() {
        return pose;
    }

    public void setPose(Pose pose) {
        this.pose = pose;
    }

    // --- flags, name, tags -------------------------------------------------------------------

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean isInvulnerableTo(DamageSource source) {
        // Vanilla also treats fall damage as blocked for entity types in the fall-damage-immune
        // tag; this stub does not check that.
        return isRemoved()
                || invulnerable && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) && !source.isCreativePlayer()
                || source.is(DamageTypeTags.IS_FIRE) && fireImmune();
    }

    public boolean fireImmune() {
        return type.fireImmune();
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public void setCustomName(Component name) {
        customName = name;
    }

    public void setCustomNameVisible(boolean visible) {
        customNameVisible = visible;
    }

    public Component getName() {
        return customName != null ? customName : getTypeName();
    }

    protected Component getTypeName() {
        return type.getDescription();
    }

    public Component getDisplayName() {
        return getName();
    }

    public Set<String> getTags() {
        return tags;
    }

    public boolean addTag(String tag) {
        return tags.size() < 1024 && tags.add(tag);
    }

    public boolean removeTag(String tag) {
        return tags.remove(tag);
    }

    // --- fire --------------------------------------------------------------------------------

    public int getRemainingFireTicks() {
        return remainingFireTicks;
    }

    public void igniteForSeconds(float seconds) {
        igniteForTicks((int) (seconds * 20f));
    }

    public void igniteForTicks(int ticks) {
        if (remainingFireTicks < ticks) remainingFireTicks = ticks;
    }

    public void clearFire() {
        remainingFireTicks = Math.min(0, remainingFireTicks);
    }

    // --- interaction and damage --------------------------------------------------------------

    public boolean hurt(DamageSource source, float amount) {
        if (!isInvulnerableTo(source)) hurtMarked = true;
        return false;
    }

    public boolean killedEntity(ServerLevel level, LivingEntity entity) {
        return true;
    }

    public InteractionResult interact(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public boolean canUsePortal(boolean allowPassengers) {
        return isAlive();
    }

    public boolean canBeCollidedWith() {
        return false;
    }

    public boolean isPushable() {
        return false;
    }

    public boolean isPassenger() {
        // Always false because this stub has no riding, whereas vanilla checks for a vehicle.
        return false;
    }

    public boolean isVehicle() {
        return false;
    }

    public boolean hasControllingPassenger() {
        return false;
    }

    public void handleEntityEvent(byte id) {
    }

    public void sendSystemMessage(Component message) {
    }

    /**
     * Silent here, unlike vanilla, which plays the sound at the entity unless it is silent.
     */
    public void playSound(SoundEvent sound, float volume, float pitch) {
    }

    protected void playStepSound(BlockPos pos, BlockState state) {
    }

    // --- drops -------------------------------------------------------------------------------

    public ItemEntity spawnAtLocation(ItemStack stack) {
        return spawnAtLocation(stack, 0f);
    }

    public ItemEntity spawnAtLocation(ItemStack stack, float yOffset) {
        if (stack.isEmpty() || level.isClientSide) return null;
        ItemEntity item = new ItemEntity(level, getX(), getY() + yOffset, getZ(), stack);
        item.setDefaultPickUpDelay();
        if (captureDrops != null) captureDrops.add(item);
        else level.addFreshEntity(item);
        return item;
    }

    /** NeoForge: the list drops are collected into while non-null. */
    public Collection<ItemEntity> captureDrops() {
        return captureDrops;
    }

    public Collection<ItemEntity> captureDrops(Collection<ItemEntity> value) {
        Collection<ItemEntity> old = captureDrops;
        captureDrops = value;
        return old;
    }

    // --- NBT ---------------------------------------------------------------------------------

    public CompoundTag saveWithoutId(CompoundTag tag) {
        // Vanilla also writes Air, Glowing, TicksFrozen, PortalCooldown and passengers; this stub
        // does not.
        tag.put("Pos", doubles(position.x, position.y, position.z));
        tag.put("Motion", doubles(deltaMovement.x, deltaMovement.y, deltaMovement.z));
        ListTag rotation = new ListTag();
        rotation.add(FloatTag.valueOf(yRot));
        rotation.add(FloatTag.valueOf(xRot));
        tag.put("Rotation", rotation);
        tag.putFloat("FallDistance", fallDistance);
        tag.putShort("Fire", (short) remainingFireTicks);
        tag.putBoolean("OnGround", onGround);
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putUUID("UUID", uuid);
        if (customName != null) tag.putString("CustomName", Component.Serializer.toJson(customName, registryAccess()));
        if (customNameVisible) tag.putBoolean("CustomNameVisible", true);
        if (silent) tag.putBoolean("Silent", true);
        if (noGravity) tag.putBoolean("NoGravity", true);
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : tags) list.add(StringTag.valueOf(t));
            tag.put("Tags", list);
        }
        addAdditionalSaveData(tag);
        CompoundTag attachments = serializeAttachments(registryAccess());
        if (attachments != null) tag.put("neoforge:attachments", attachments);
        return tag;
    }

    public void load(CompoundTag tag) {
        ListTag pos = tag.getList("Pos", Tag.TAG_DOUBLE);
        ListTag motion = tag.getList("Motion", Tag.TAG_DOUBLE);
        ListTag rotation = tag.getList("Rotation", Tag.TAG_FLOAT);
        // Vanilla zeroes any motion component larger than 10 in size and clamps the position to
        // the world limits; this stub takes both as stored.
        setDeltaMovement(num(motion, 0), num(motion, 1), num(motion, 2));
        setPosRaw(num(pos, 0), num(pos, 1), num(pos, 2));
        setYRot((float) num(rotation, 0));
        setXRot((float) num(rotation, 1));
        setOldPosAndRot();
        setYHeadRot(getYRot());
        setYBodyRot(getYRot());
        fallDistance = tag.getFloat("FallDistance");
        remainingFireTicks = tag.getShort("Fire");
        if (tag.contains("OnGround")) onGround = tag.getBoolean("OnGround");
        invulnerable = tag.getBoolean("Invulnerable");
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        if (tag.contains("CustomName")) {
            try {
                customName = Component.Serializer.fromJson(tag.getString("CustomName"), registryAccess());
            } catch (RuntimeException e) {
                customName = null;
            }
        }
        customNameVisible = tag.getBoolean("CustomNameVisible");
        silent = tag.getBoolean("Silent");
        noGravity = tag.getBoolean("NoGravity");
        if (tag.contains("Tags")) {
            tags.clear();
            ListTag list = tag.getList("Tags", Tag.TAG_STRING);
            for (int i = 0; i < Math.min(1024, list.size()); i++) tags.add(list.getString(i));
        }
        readAdditionalSaveData(tag);
        if (tag.contains("neoforge:attachments")) deserializeAttachments(registryAccess(), tag.getCompound("neoforge:attachments"));
        setPos(getX(), getY(), getZ());
    }

    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    private static ListTag doubles(double... values) {
        ListTag list = new ListTag();
        for (double v : values) list.add(DoubleTag.valueOf(v));
        return list;
    }

    private static double num(ListTag list, int i) {
        return i < list.size() && list.get(i) instanceof NumericTag n ? n.getAsDouble() : 0.0;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", x=" + getX() + ", y=" + getY() + ", z=" + getZ() + "]";
    }

    /**
     * Vanilla exposes these two flags through shouldDestroy and shouldSave; this stub stores them
     * with no accessor.
     */
    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }
    }
}
