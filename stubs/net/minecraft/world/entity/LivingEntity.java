// Stand-in for Minecraft's LivingEntity: attributes, health, damage and death (with the NeoForge events), effects, equipment, item use.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

/**
 * Unlike Minecraft's LivingEntity, health is a plain field rather than synced data, armor and
 * effects never reduce damage, no totem saves from death, and of NeoForge's events only the death
 * and drops events are posted.
 */
public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private float health;

    public int hurtTime;
    public int hurtDuration;
    public int deathTime;
    public float attackAnim;
    public float oAttackAnim;
    public boolean swinging;
    public InteractionHand swingingArm;
    public int swingTime;
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    protected boolean dead;
    protected float lastHurt;
    protected int lastHurtByPlayerTime;
    protected Player lastHurtByPlayer;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private Entity lastHurtMob;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private static final int USE_DURATION = 72000;
    private float walkDist;
    private float nextStep = 1f;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        setHealth(getMaxHealth());
        attributes.getAttributesToUpdate();
        refreshDimensions();
        yRotO = getYRot();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH)
                .add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR)
                .add(Attributes.SCALE)
                .add(Attributes.STEP_HEIGHT)
                .add(Attributes.JUMP_STRENGTH);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    // --- attributes --------------------------------------------------------------------------

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.getInstance(attribute);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return attributes.getValue(attribute);
    }

    /** Applies attribute changes as vanilla does once per tick: health follows a lowered max, size follows scale. */
    protected void refreshDirtyAttributes() {
        for (AttributeInstance instance : attributes.getAttributesToUpdate()) onAttributeUpdated(instance.getAttribute());
    }

    protected void onAttributeUpdated(Holder<Attribute> attribute) {
        if (attribute == Attributes.MAX_HEALTH) {
            float max = getMaxHealth();
            if (getHealth() > max) setHealth(max);
        } else if (attribute == Attributes.SCALE) {
            refreshDimensions();
        }
    }

    public float getScale() {
        return attributes == null ? 1f : (float) attributes.getValue(Attributes.SCALE);
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return getDefaultDimensions(pose).scale(getScale());
    }

    protected EntityDimensions getDefaultDimensions(Pose pose) {
        return getType().getDimensions();
    }

    // --- health ------------------------------------------------------------------------------

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0f, Math.min(getMaxHealth(), health));
    }

    public final float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    /**
     * Heals directly; vanilla routes the amount through NeoForge's LivingHealEvent, which may
     * change or cancel it.
     */
    public void heal(float amount) {
        float h = getHealth();
        if (h > 0f) setHealth(h + amount);
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0f;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0f;
    }

    // --- damage and death --------------------------------------------------------------------

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || level().isClientSide || isDeadOrDying()) return false;
        if (source.is(DamageTypeTags.IS_FIRE) && hasEffect(net.minecraft.world.effect.MobEffects.FIRE_RESISTANCE)) return false;
        boolean blocked = false;
        if (amount > 0f && isDamageSourceBlocked(source)) {
            amount = 0f;
            blocked = true;
        }
        if (Float.isNaN(amount) || Float.isInfinite(amount)) amount = Float.MAX_VALUE;
        boolean full = true;
        // Vanilla skips this cooldown branch for sources tagged BYPASSES_COOLDOWN; here every
        // source within the window deals only the excess over lastHurt.
        if (invulnerableTime > 10) {
            if (amount <= lastHurt) return false;
            actuallyHurt(source, amount - lastHurt);
            lastHurt = amount;
            full = false;
        } else {
            lastHurt = amount;
            invulnerableTime = 20;
            actuallyHurt(source, amount);
            hurtDuration = 10;
            hurtTime = hurtDuration;
        }
        Entity attacker = source.getEntity();
        if (attacker instanceof LivingEntity living) setLastHurtByMob(living);
        if (attacker instanceof Player player) {
            lastHurtByPlayerTime = 100;
            lastHurtByPlayer = player;
        }
        // Vanilla gives no knockback for sources tagged NO_KNOCKBACK; here every full hit knocks
        // back.
        if (full) {
            if (!blocked || amount > 0f) markHurt();
            Vec3 from = source.getSourcePosition();
            double dx = from == null ? 0 : from.x - getX();
            double dz = from == null ? 0 : from.z - getZ();
            knockback(0.4, dx, dz);
        }
        // Vanilla first tries a totem of undying and dies only when none protects; here death
        // follows directly.
        if (isDeadOrDying()) {
            SoundEvent death = full ? getDeathSound() : null;
            if (death != null) playSound(death, getSoundVolume(), getVoicePitch());
            die(source);
        } else if (full) {
            SoundEvent hurtSound = getHurtSound(source);
            if (hurtSound != null) playSound(hurtSound, getSoundVolume(), getVoicePitch());
        }
        return !blocked || amount > 0f;
    }

    /** A raised shield (an item able to SHIELD_BLOCK, used for 5+ ticks) stops hits from the front. */
    public boolean isDamageSourceBlocked(DamageSource source) {
        // Vanilla lets sources tagged BYPASSES_SHIELD, and piercing arrows, past the shield; this
        // stub tests BYPASSES_INVULNERABILITY instead.
        if (!isBlocking() || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        Vec3 from = source.getSourcePosition();
        if (from == null) return false;
        Vec3 view = calculateViewVector(0f, getYHeadRot());
        Vec3 to = new Vec3(getX() - from.x, 0, getZ() - from.z).normalize();
        return to.x * view.x + to.z * view.z < 0.0;
    }

    public boolean isBlocking() {
        return isUsingItem() && useItem.canPerformAction(net.neoforged.neoforge.common.ItemAbilities.SHIELD_BLOCK)
                && getTicksUsingItem() >= 5;
    }

    protected void markHurt() {
        hurtMarked = true;
    }

    /**
     * Subtracts the raw amount; vanilla first reduces it by armor, resistance and enchantments and
     * spends absorption.
     */
    protected void actuallyHurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || amount <= 0f) return;
        setHealth(getHealth() - amount);
    }

    /**
     * Vanilla posts NeoForge's LivingKnockBackEvent first, which may change the strength and
     * direction or cancel the push.
     */
    public void knockback(double strength, double x, double z) {
        strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength <= 0) return;
        hasImpulse = true;
        while (x * x + z * z < 1.0E-5) {
            x = (Math.random() - Math.random()) * 0.01;
            z = (Math.random() - Math.random()) * 0.01;
        }
        Vec3 d = getDeltaMovement();
        double len = Math.sqrt(x * x + z * z);
        double px = x / len * strength, pz = z / len * strength;
        setDeltaMovement(d.x / 2.0 - px, onGround() ? Math.min(0.4, d.y / 2.0 + strength) : d.y, d.z / 2.0 - pz);
    }

    /** Posts LivingDeathEvent; unless canceled marks it dead, lets the killer know and drops the loot. */
    public void die(DamageSource source) {
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) return;
        if (isRemoved() || dead) return;
        Entity killer = source.getEntity();
        dead = true;
        if (level() instanceof ServerLevel serverLevel) {
            if (killer == null || killer.killedEntity(serverLevel, this)) dropAllDeathLoot(serverLevel, source);
        }
        setPose(Pose.DYING);
    }

    /** Collects the drops, posts LivingDropsEvent and adds what is left unless it was canceled. */
    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        captureDrops(new ArrayList<>());
        boolean recentlyHit = lastHurtByPlayerTime > 0;
        dropCustomDeathLoot(level, source, recentlyHit);
        dropEquipment();
        dropExperience(source.getEntity());
        Collection<ItemEntity> drops = captureDrops(null);
        if (!NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops, recentlyHit)).isCanceled()) {
            for (ItemEntity item : drops) level().addFreshEntity(item);
        }
    }

    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
    }

    protected void dropEquipment() {
    }

    /**
     * Vanilla also needs the doMobLoot rule and lets NeoForge change the amount through its
     * experience drop event.
     */
    protected void dropExperience(Entity killer) {
        if (level() instanceof ServerLevel sl && lastHurtByPlayerTime > 0) {
            int xp = getExperienceReward(sl, killer);
            if (xp > 0) ExperienceOrb.award(sl, position(), xp);
        }
    }

    protected int getExperienceReward(ServerLevel level, Entity killer) {
        return 0;
    }

    protected void tickDeath() {
        deathTime++;
        if (deathTime >= 20 && !level().isClientSide && !isRemoved()) remove(RemovalReason.KILLED);
    }

    @Override
    public void kill() {
        hurt(damageSources().genericKill(), Float.MAX_VALUE);
    }

    public LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    public int getLastHurtByMobTimestamp() {
        return lastHurtByMobTimestamp;
    }

    public void setLastHurtByMob(LivingEntity mob) {
        lastHurtByMob = mob;
        lastHurtByMobTimestamp = tickCount;
    }

    public void setLastHurtMob(Entity entity) {
        lastHurtMob = entity;
    }

    /**
     * Vanilla also refuses player targets on peaceful difficulty.
     */
    public boolean canAttack(LivingEntity target) {
        return target.canBeSeenAsEnemy();
    }

    public boolean canBeSeenAsEnemy() {
        return !isInvulnerable() && canBeSeenByAnyone();
    }

    public boolean canBeSeenByAnyone() {
        return !isSpectator() && isAlive();
    }

    /**
     * Always false here; vanilla compares scoreboard teams.
     */
    public boolean isAlliedTo(Entity other) {
        return false;
    }

    /**
     * Only invisibility counts here; vanilla also lowers visibility when crouching, raises it with
     * worn armor and halves it for a matching mob head.
     */
    public double getVisibilityPercent(Entity looker) {
        return isInvisible() ? 0.07 : 1.0;
    }

    /** Stand-in line of sight: no non-air block on the line between the eyes, within 128 blocks. */
    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) return false;
        Vec3 from = getEyePosition();
        Vec3 to = other.getEyePosition();
        Vec3 d = to.subtract(from);
        double len = d.length();
        if (len > 128.0) return false;
        int steps = (int) Math.ceil(len / 0.25);
        for (int i = 1; i < steps; i++) {
            Vec3 p = from.add(d.scale(i / (double) steps));
            if (!level().getBlockState(net.minecraft.core.BlockPos.containing(p.x, p.y, p.z)).isAir()) return false;
        }
        return true;
    }

    protected SoundEvent getHurtSound(DamageSource source) {
        return null;
    }

    protected SoundEvent getDeathSound() {
        return null;
    }

    protected float getSoundVolume() {
        return 1.0f;
    }

    public float getVoicePitch() {
        return (random.nextFloat() - random.nextFloat()) * 0.2f + 1.0f;
    }

    // --- effects -----------------------------------------------------------------------------

    public boolean canBeAffected(MobEffectInstance effect) {
        return true;
    }

    public final boolean addEffect(MobEffectInstance effect) {
        return addEffect(effect, null);
    }

    /**
     * Vanilla also applies the effect's attribute modifiers and posts NeoForge effect events; this
     * stub only stores or merges the instance.
     */
    public boolean addEffect(MobEffectInstance effect, Entity source) {
        if (!canBeAffected(effect)) return false;
        MobEffectInstance old = activeEffects.get(effect.getEffect().value());
        if (old == null) {
            activeEffects.put(effect.getEffect().value(), effect);
            return true;
        }
        return old.update(effect);
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.containsKey(effect.value());
    }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return activeEffects.get(effect.value());
    }

    public boolean removeAllEffects() {
        if (level().isClientSide || activeEffects.isEmpty()) return false;
        activeEffects.clear();
        return true;
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return activeEffects.values();
    }

    protected void tickEffects() {
        activeEffects.values().removeIf(e -> !e.tick());
    }

    // --- equipment and item use --------------------------------------------------------------

    public abstract ItemStack getItemBySlot(EquipmentSlot slot);

    public abstract void setItemSlot(EquipmentSlot slot, ItemStack stack);

    public abstract HumanoidArm getMainArm();

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? getMainHandItem() : getOffhandItem();
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack getProjectile(ItemStack weapon) {
        return ItemStack.EMPTY;
    }

    public void swing(InteractionHand hand) {
        if (!swinging || swingTime >= 3 || swingTime < 0) {
            swingTime = -1;
            swinging = true;
            swingingArm = hand;
        }
    }

    protected void updateSwingTime() {
        if (swinging) {
            if (++swingTime >= 6) {
                swingTime = 0;
                swinging = false;
            }
        } else {
            swingTime = 0;
        }
        attackAnim = swingTime / 6f;
    }

    /**
     * Always 72000 ticks here; vanilla takes the stack's use duration through NeoForge's item-use
     * start event.
     */
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (!stack.isEmpty() && !isUsingItem()) {
            useItem = stack;
            useItemRemaining = USE_DURATION;
            usedHand = hand;
        }
    }

    public boolean isUsingItem() {
        return !useItem.isEmpty();
    }

    public InteractionHand getUsedItemHand() {
        return usedHand;
    }

    public int getTicksUsingItem() {
        return isUsingItem() ? USE_DURATION - useItemRemaining : 0;
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
    }

    /**
     * Compares stacks by identity and at zero only stops; vanilla keeps going while the hand holds
     * the same item and at zero completes the use, as in eating.
     */
    protected void updatingUsingItem() {
        if (!isUsingItem()) return;
        if (getItemInHand(usedHand) != useItem) {
            stopUsingItem();
            return;
        }
        if (--useItemRemaining <= 0) stopUsingItem();
    }

    // --- rotation ----------------------------------------------------------------------------

    @Override
    public float getYHeadRot() {
        return yHeadRot;
    }

    @Override
    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    @Override
    public void setYBodyRot(float yBodyRot) {
        this.yBodyRot = yBodyRot;
    }

    @Override
    public void setOldPosAndRot() {
        super.setOldPosAndRot();
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        oAttackAnim = attackAnim;
    }

    // --- ticking -----------------------------------------------------------------------------

    @Override
    public void baseTick() {
        super.baseTick();
        if (invulnerableTime > 0) invulnerableTime--;
        if (hurtTime > 0) hurtTime--;
        if (isDeadOrDying() && !isRemoved()) tickDeath();
        if (lastHurtByPlayerTime > 0) lastHurtByPlayerTime--;
        else lastHurtByPlayer = null;
        if (lastHurtByMob != null && (!lastHurtByMob.isAlive() || tickCount - lastHurtByMobTimestamp > 100)) setLastHurtByMob(null);
        tickEffects();
    }

    @Override
    public void tick() {
        double x = getX(), z = getZ();
        super.tick();
        updatingUsingItem();
        updateSwingTime();
        if (!isRemoved()) aiStep();
        double dx = getX() - x, dz = getZ() - z;
        float moved = (float) Math.sqrt(dx * dx + dz * dz);
        walkAnimation.update(Math.min(moved * 4f, 1f), 0.4f);
        walkDist += moved;
        if (walkDist > nextStep && onGround() && !isRemoved()) {
            nextStep = walkDist + 1f;
            net.minecraft.core.BlockPos below = blockPosition().below();
            playStepSound(below, level().getBlockState(below));
        }
        refreshDirtyAttributes();
    }

    /** Runs the AI (server side, while alive), pushes and then the velocity. */
    public void aiStep() {
        if (isDeadOrDying()) {
            setDeltaMovement(Vec3.ZERO);
        } else if (isEffectiveAi()) {
            serverAiStep();
        }
        pushEntities();
        if (!isDeadOrDying()) applyMotion();
    }

    protected void serverAiStep() {
    }

    public boolean isEffectiveAi() {
        return !level().isClientSide;
    }

    protected void pushEntities() {
    }

    @Override
    public boolean isPushable() {
        return isAlive() && !isSpectator();
    }

    public boolean isSpectator() {
        return false;
    }

    @Override
    public boolean canBeCollidedWith() {
        return false;
    }

    // --- NBT ---------------------------------------------------------------------------------

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", getHealth());
        tag.putShort("HurtTime", (short) hurtTime);
        tag.putInt("HurtByTimestamp", lastHurtByMobTimestamp);
        tag.putShort("DeathTime", (short) deathTime);
        tag.put("attributes", attributes.save());
        if (!activeEffects.isEmpty()) {
            ListTag list = new ListTag();
            for (MobEffectInstance e : activeEffects.values()) list.add(e.save());
            tag.put("active_effects", list);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("attributes") && level() != null && !level().isClientSide) {
            attributes.load(tag.getList("attributes", Tag.TAG_COMPOUND));
        }
        if (tag.contains("active_effects")) {
            ListTag list = tag.getList("active_effects", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                MobEffectInstance e = MobEffectInstance.load(list.getCompound(i));
                if (e != null) activeEffects.put(e.getEffect().value(), e);
            }
        }
        if (tag.contains("Health")) setHealth(tag.getFloat("Health"));
        hurtTime = tag.getShort("HurtTime");
        deathTime = tag.getShort("DeathTime");
        lastHurtByMobTimestamp = tag.getInt("HurtByTimestamp");
    }

    /** The box a melee hit reaches, slightly wider than the hitbox (as vanilla). */
    protected AABB getHitbox() {
        return getBoundingBox();
    }
}
