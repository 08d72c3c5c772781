// Stand-in for Minecraft's Mob: goal selectors, navigation, look control, target, equipment with drop chances, home restriction.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.AABB;

/**
 * Holds goals, equipment and drop chances in plain fields and runs a reduced AI tick; the comments
 * below note where it does less than Minecraft's Mob.
 */
public abstract class Mob extends LivingEntity {
    private static final EquipmentSlot[] HANDS = {EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND};
    private static final EquipmentSlot[] ARMOR = {EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD};

    public final GoalSelector goalSelector;
    public final GoalSelector targetSelector;
    protected LookControl lookControl;
    protected PathNavigation navigation;
    private final Sensing sensing;
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);
    private LivingEntity target;
    private boolean persistenceRequired;
    private boolean canPickUpLoot;
    private boolean noAi;
    private boolean aggressive;
    private boolean leftHanded;
    private BlockPos restrictCenter = BlockPos.ZERO;
    private float restrictRadius = -1f;
    private int ambientSoundTime;
    protected int xpReward;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            equipment.put(slot, ItemStack.EMPTY);
            dropChances.put(slot, 0.085f);
        }
        goalSelector = new GoalSelector();
        targetSelector = new GoalSelector();
        lookControl = new LookControl(this);
        navigation = createNavigation(level);
        sensing = new Sensing(this);
        if (level != null && !level.isClientSide) registerGoals();
    }

    protected void registerGoals() {
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0).add(Attributes.ATTACK_KNOCKBACK);
    }

    protected PathNavigation createNavigation(Level level) {
        return new PathNavigation(this, level);
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public LookControl getLookControl() {
        return lookControl;
    }

    public Sensing getSensing() {
        return sensing;
    }

    /**
     * Returns the group data untouched; Minecraft's Mob also adds a random follow-range modifier
     * and makes the mob left-handed with a small chance here, so stub mobs are left-handed only
     * when loaded from a tag.
     */
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType,
            SpawnGroupData spawnGroupData) {
        return spawnGroupData;
    }

    // --- AI ----------------------------------------------------------------------------------

    @Override
    public boolean isEffectiveAi() {
        return super.isEffectiveAi() && !isNoAi();
    }

    @Override
    public void baseTick() {
        super.baseTick();
        if (isAlive() && random.nextInt(1000) < ambientSoundTime++) {
            ambientSoundTime = -80;
            SoundEvent s = getAmbientSound();
            if (s != null) playSound(s, getSoundVolume(), getVoicePitch());
        }
    }

    @Override
    public void aiStep() {
        // Only calls the parent, so canPickUpLoot never makes the mob pick anything up, unlike
        // Minecraft, whose Mob collects nearby item entities here when that flag is set.
        super.aiStep();
    }

    /** Runs the target and goal selectors (a full update every other tick, as vanilla), then navigation and look. */
    @Override
    protected void serverAiStep() {
        sensing.tick();
        if ((tickCount + getId()) % 2 != 0 && tickCount > 1) {
            targetSelector.tickRunningGoals(false);
            goalSelector.tickRunningGoals(false);
        } else {
            targetSelector.tick();
            goalSelector.tick();
        }
        // Minecraft also ticks a move control and a jump control in this step; the stub has
        // neither, so only navigation and the look control run.
        navigation.tick();
        customServerAiStep();
        lookControl.tick();
    }

    protected void customServerAiStep() {
    }

    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }

    public boolean isAggressive() {
        return aggressive;
    }

    public void setAggressive(boolean aggressive) {
        this.aggressive = aggressive;
    }

    public boolean isNoAi() {
        return noAi;
    }

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }

    public void setPersistenceRequired() {
        persistenceRequired = true;
    }

    public boolean canPickUpLoot() {
        return canPickUpLoot;
    }

    public void setCanPickUpLoot(boolean canPickUpLoot) {
        this.canPickUpLoot = canPickUpLoot;
    }

    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return true;
    }

    public int getMaxHeadXRot() {
        return 40;
    }

    public int getHeadRotSpeed() {
        return 10;
    }

    protected SoundEvent getAmbientSound() {
        return null;
    }

    // --- home restriction --------------------------------------------------------------------

    public void restrictTo(BlockPos pos, int radius) {
        restrictCenter = pos;
        restrictRadius = radius;
    }

    public void clearRestriction() {
        restrictRadius = -1f;
    }

    public boolean hasRestriction() {
        return restrictRadius != -1f;
    }

    public BlockPos getRestrictCenter() {
        return restrictCenter;
    }

    public float getRestrictRadius() {
        return restrictRadius;
    }

    public boolean isWithinRestriction() {
        return isWithinRestriction(blockPosition());
    }

    public boolean isWithinRestriction(BlockPos pos) {
        return restrictRadius == -1f || restrictCenter.distSqr(pos) < (double) (restrictRadius * restrictRadius);
    }

    // --- combat ------------------------------------------------------------------------------

    /** Hits the target for ATTACK_DAMAGE with a mob-attack source, knocking it back by ATTACK_KNOCKBACK. */
    public boolean doHurtTarget(Entity target) {
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        DamageSource source = damageSources().mobAttack(this);
        boolean hit = target.hurt(source, damage);
        if (hit) {
            float kb = (float) getAttributeValue(Attributes.ATTACK_KNOCKBACK);
            if (kb > 0f && target instanceof LivingEntity living) {
                double yaw = getYRot() * (Math.PI / 180.0);
                living.knockback(kb * 0.5f, Math.sin(yaw), -Math.cos(yaw));
                setDeltaMovement(getDeltaMovement().multiply(0.6, 1.0, 0.6));
            }
            setLastHurtMob(target);
        }
        return hit;
    }

    public boolean isWithinMeleeAttackRange(LivingEntity entity) {
        return getAttackBoundingBox().intersects(entity.getHitbox());
    }

    protected AABB getAttackBoundingBox() {
        // Grows the mob's own box even while it rides something; Minecraft uses the vehicle's box
        // in that case.
        AABB bb = getBoundingBox();
        double grow = Math.sqrt(2.04) - 0.6;
        return new AABB(bb.minX - grow, bb.minY, bb.minZ - grow, bb.maxX + grow, bb.maxY, bb.maxZ + grow);
    }

    @Override
    protected int getExperienceReward(ServerLevel level, Entity killer) {
        // Returns the base reward alone; when that reward is positive, Minecraft adds one to three
        // points for each equipped item whose drop chance is at most 1.
        return Math.max(0, xpReward);
    }

    // --- interaction -------------------------------------------------------------------------

    @Override
    public final InteractionResult interact(Player player, InteractionHand hand) {
        // Goes straight to mobInteract; Minecraft first handles leads and name tags here.
        if (!isAlive()) return InteractionResult.PASS;
        return mobInteract(player, hand);
    }

    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    // --- equipment ---------------------------------------------------------------------------

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.get(slot);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack == null ? ItemStack.EMPTY : stack);
    }

    public void setDropChance(EquipmentSlot slot, float chance) {
        dropChances.put(slot, chance);
    }

    public float getEquipmentDropChance(EquipmentSlot slot) {
        return dropChances.get(slot);
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        super.dropCustomDeathLoot(level, source, recentlyHit);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot);
            float chance = getEquipmentDropChance(slot);
            if (!stack.isEmpty() && chance > 0f && (recentlyHit || chance > 1f) && random.nextFloat() < chance) {
                // Drops the stack at its current damage; Minecraft first randomly damages a
                // damageable item whose drop chance is at most 1.
                spawnAtLocation(stack);
                setItemSlot(slot, ItemStack.EMPTY);
            }
        }
    }

    @Override
    public HumanoidArm getMainArm() {
        return leftHanded ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
    }

    // --- NBT ---------------------------------------------------------------------------------

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("CanPickUpLoot", canPickUpLoot);
        tag.putBoolean("PersistenceRequired", persistenceRequired);
        tag.put("ArmorItems", items(ARMOR));
        tag.put("HandItems", items(HANDS));
        tag.put("ArmorDropChances", chances(ARMOR));
        tag.put("HandDropChances", chances(HANDS));
        ItemStack body = getItemBySlot(EquipmentSlot.BODY);
        if (!body.isEmpty()) {
            tag.put("body_armor_item", body.save(registryAccess()));
            tag.putFloat("body_armor_drop_chance", getEquipmentDropChance(EquipmentSlot.BODY));
        }
        tag.putBoolean("LeftHanded", leftHanded);
        if (noAi) tag.putBoolean("NoAI", true);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("CanPickUpLoot")) setCanPickUpLoot(tag.getBoolean("CanPickUpLoot"));
        persistenceRequired = tag.getBoolean("PersistenceRequired");
        readItems(tag, "ArmorItems", ARMOR);
        readItems(tag, "HandItems", HANDS);
        readChances(tag, "ArmorDropChances", ARMOR);
        readChances(tag, "HandDropChances", HANDS);
        if (tag.contains("body_armor_item")) {
            setItemSlot(EquipmentSlot.BODY, ItemStack.parseOptional(registryAccess(), tag.getCompound("body_armor_item")));
            setDropChance(EquipmentSlot.BODY, tag.getFloat("body_armor_drop_chance"));
        }
        leftHanded = tag.getBoolean("LeftHanded");
        setNoAi(tag.getBoolean("NoAI"));
    }

    private ListTag items(EquipmentSlot[] slots) {
        ListTag list = new ListTag();
        for (EquipmentSlot slot : slots) {
            ItemStack stack = getItemBySlot(slot);
            list.add(stack.isEmpty() ? new CompoundTag() : stack.save(registryAccess()));
        }
        return list;
    }

    private ListTag chances(EquipmentSlot[] slots) {
        ListTag list = new ListTag();
        for (EquipmentSlot slot : slots) list.add(FloatTag.valueOf(getEquipmentDropChance(slot)));
        return list;
    }

    private void readItems(CompoundTag tag, String key, EquipmentSlot[] slots) {
        if (!tag.contains(key)) return;
        ListTag list = tag.getList(key, Tag.TAG_COMPOUND);
        for (int i = 0; i < slots.length; i++) {
            setItemSlot(slots[i], i < list.size() ? ItemStack.parseOptional(registryAccess(), list.getCompound(i)) : ItemStack.EMPTY);
        }
    }

    private void readChances(CompoundTag tag, String key, EquipmentSlot[] slots) {
        if (!tag.contains(key)) return;
        ListTag list = tag.getList(key, Tag.TAG_FLOAT);
        for (int i = 0; i < slots.length && i < list.size(); i++) {
            if (list.get(i) instanceof NumericTag n) setDropChance(slots[i], n.getAsFloat());
        }
    }
}
