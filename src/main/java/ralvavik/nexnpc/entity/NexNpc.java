package ralvavik.nexnpc.entity;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.BossEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.network.PacketDistributor;

import ralvavik.nexnpc.Debug;
import ralvavik.nexnpc.NexNPC;
import ralvavik.nexnpc.Perms;
import ralvavik.nexnpc.clone.Backups;
import ralvavik.nexnpc.dialog.Dialogs;
import ralvavik.nexnpc.faction.Faction;
import ralvavik.nexnpc.faction.Factions;
import ralvavik.nexnpc.network.CloneNet;
import ralvavik.nexnpc.network.Network;
import ralvavik.nexnpc.quest.Match;
import ralvavik.nexnpc.quest.NpcIndex;
import ralvavik.nexnpc.quest.Quest;
import ralvavik.nexnpc.quest.Quests;
import ralvavik.nexnpc.role.Roles;
import ralvavik.nexnpc.role.Shop;
import ralvavik.nexnpc.role.Trainer;

/** The NPC entity: a configurable mob that can speak, trade, fight and serve quests. */
public class NexNpc extends PathfinderMob {
    private static final EntityDataAccessor<CompoundTag> DATA =
            SynchedEntityData.defineId(NexNpc.class, EntityDataSerializers.COMPOUND_TAG);

    private static final EntityDataAccessor<String> MODEL_OVERRIDE =
            SynchedEntityData.defineId(NexNpc.class, EntityDataSerializers.STRING);

    private NpcSettings settings = NpcSettings.DEFAULT;
    private NpcStats stats = new NpcStats();
    private Faction cachedFaction;
    private int cachedFactionVersion = -1;
    private int cachedFactionId = -1;
    public NpcSettings clientSkinFor;
    public ResourceLocation clientSkin;
    public Component clientTitle;
    public LivingEntity clientDisguise;
    public Component clientSpeech;
    public long clientSpeechUntil;
    public int clientAnim;
    public long clientAnimStart;
    public int clientAnimTicks;
    /** Client: id of the network-sent GeckoLib animation currently playing (empty = none). */
    public String clientGeoAnim = "";
    // Client bookkeeping for transitioning between GeckoLib animations.
    public Object clientGeo;                  // the model state this was set for
    public int clientDisguiseTicked = -1;     // last client tick its disguise entity was ticked at
    public boolean clientDisguiseFrozen;      // disguise was at a standstill last frame
    public boolean clientDisguiseSwung;       // disguise swung this frame
    public Object clientAttackState;          // attack animation state
    public int clientAttackStop;              // ticks the attack animation keeps playing after it started
    /** >0 while this NPC is an illusion; counts down in ticks until it vanishes. */
    public int illusion;
    private int calmTicks;

    /** Loaded NPCs by their stable id. */
    private static final java.util.Map<java.util.UUID, NexNpc> LIVE = new java.util.HashMap<>();
    private static long lastWarn;
    /** Every live (loaded) NPC. */
    public static java.util.List<NexNpc> loaded() {
        java.util.List<NexNpc> out = new java.util.ArrayList<>();
        for (NexNpc n : LIVE.values()) if (!n.isRemoved()) out.add(n);
        return out;
    }
    /** True when the NPC with this id is still loaded and alive. */
    public static boolean alive(java.util.UUID id) {
        if (id == null) return false;
        NexNpc n = LIVE.get(id);
        return n != null && !n.isRemoved() && n.isAlive();
    }

    /** Index of the next line to speak, so lines rotate instead of repeating at random. */
    private int lineIndex;

    /** Client: id of the current disguise entity (renderer work, never gameplay). */
    public String clientDisguiseId;

    int attackTimer;
    LivingEntity fleeFrom;
    int fleeTicks;
    /** Quest-spawned accessories: escorts follow their owner, chasers run from them. */
    public static final int ROLE_ESCORT = 1;
    public static final int ROLE_CHASE = 2;
    public int questRole;
    public UUID questOwner;
    /** Quest these accessories belong to. */
    public int questId = -1;

    public NexNpc(EntityType<? extends NexNpc> type, Level level) {
        super(type, level);
        setPersistenceRequired();            // never despawn
        setCanPickUpLoot(false);
        // Equipment never drops.
        for (EquipmentSlot slot : EquipmentSlot.values()) setDropChance(slot, 0f);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.FOLLOW_RANGE, 16.0)
                .add(Attributes.ATTACK_DAMAGE, 3.0)
                .add(Attributes.ATTACK_KNOCKBACK, 0.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA, new CompoundTag());
        builder.define(MODEL_OVERRIDE, "");
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new QuestGoal());
        goalSelector.addGoal(1, new NpcCombat.Flee(this));
        goalSelector.addGoal(2, new NpcCombat.Ranged(this));   // takes over when ranged, else stays out of the way
        goalSelector.addGoal(2, new NpcCombat.Melee(this));    // only active for melee combatants
        goalSelector.addGoal(4, new HomeGoal());               // heads home when pulled away from it
        goalSelector.addGoal(5, new RouteGoal(this));
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.5) {
            @Override public boolean canUse() { return settings().movement() == NpcSettings.Movement.WANDER && super.canUse(); }
        });
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8f) {
            @Override public boolean canUse() { return settings().lookAtPlayers() && super.canUse(); }
        });
        goalSelector.addGoal(7, new RandomLookAroundGoal(this) {
            @Override public boolean canUse() { return settings().movement() == NpcSettings.Movement.WANDER && super.canUse(); }
        });

        // Fight back when hit, if the stats say to.
        targetSelector.addGoal(1, new HurtByTargetGoal(this) {
            @Override public boolean canUse() {
                return NexNpc.this.stats.onAttacked == NpcStats.OnAttacked.FIGHT && super.canUse();
            }
        });

        // Attack players its faction is hostile to, within the follow range.
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(
                this, Player.class, 10, true, false, p -> Factions.hostileToPlayer(this, (Player) p)) {
            @Override public boolean canUse() {
                // The range is reset on every check because AGGRO_RANGE can change the follow
                // distance at any time.
                targetConditions.range(getFollowDistance());
                return super.canUse();
            }
        });
        // Fight other factions when this one is at war. Other NPCs only — never critters.
        targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(
                this, NexNpc.class, 10, true, false, e -> Factions.hostileTo(this, e)) {
            @Override public boolean canUse() {
                Faction faction = faction();
                targetConditions.range(getFollowDistance());
                // A faction without enemies skips the entity scan.
                return faction != null && !faction.enemies().isEmpty() && super.canUse();
            }
        });
        // Attack hostile monsters when the faction is configured to.
        targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(
                this, Monster.class, 10, true, false, null) {
            @Override public boolean canUse() {
                Faction faction = faction();
                targetConditions.range(getFollowDistance());
                return faction != null && faction.attackMonsters() && super.canUse();
            }
        });
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType type, SpawnGroupData data) {
        // A new spawn is homed at its spawn block.
        SpawnGroupData result = super.finalizeSpawn(level, difficulty, type, data);
        apply(settings.withHome(blockPosition()));
        return result;
    }

    public NpcSettings settings() { return settings; }

    /** The model to render: the per-instance override else the saved one ("player" means the default). */
    public String model() {
        String o = entityData.get(MODEL_OVERRIDE);
        // An empty override defers to the saved model. "player" forces the default model ("") even
        // when the saved settings name another.
        return o.isEmpty() ? settings.model() : o.equals("player") ? "" : o;
    }

    /** The raw per-instance override (empty = none). */
    public String modelOverride() { return entityData.get(MODEL_OVERRIDE); }

    /** Set the transient per-instance model override (synced) and resize the hitbox to match. */
    public void overrideModel(String value) {
        entityData.set(MODEL_OVERRIDE, value == null ? "" : value);
        refreshDimensions();
    }

    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        // Called during construction, before the fields exist; fall back to the base hitbox until the
        // first synced refresh applies the real size.
        if (settings == null || entityData == null) return super.getDefaultDimensions(pose);
        String m = model();
        // Default and "geo:" models keep the base hitbox. Only a registered entity type id borrows
        // that type's size.
        if (m.isEmpty() || m.startsWith("geo:")) return super.getDefaultDimensions(pose);
        ResourceLocation rl = ResourceLocation.tryParse(m);
        EntityType<?> t = rl == null ? null : BuiltInRegistries.ENTITY_TYPE.getOptional(rl).orElse(null);
        // An unknown id or this NPC's own type keeps the default hitbox.
        if (t == null || t == getType()) return super.getDefaultDimensions(pose);
        return t.getDimensions();
    }

    /** The combat stats. */
    public NpcStats stats() { return stats; }

    /** The faction it stands with, if the stats point at a real one. */
    public Faction faction() {
        // On the client there is never a faction.
        if (!(level() instanceof net.minecraft.server.level.ServerLevel sl)) return null;
        // Cached, invalidated by registry version and faction id.
        if (cachedFactionVersion != Factions.version || cachedFactionId != stats.faction) {
            cachedFaction = Factions.of(sl.getServer()).get(stats.faction);
            cachedFactionVersion = Factions.version;
            cachedFactionId = stats.faction;
        }
        return cachedFaction;
    }

    /** Whether its faction is attacked by monsters. */
    public boolean attackedByMonsters() { Faction f = faction(); return f != null && f.attackedByMonsters(); }

    /** Applies settings: pushes them to the synced copy and refreshes everything derived from them. */
    public void apply(NpcSettings value) {
        // New settings replace any raw tag kept from a failed load, so the next save writes these
        // instead.
        brokenSettings = null;
        settings = value.sanitized();
        // An NPC with no home is homed at the block it stands on.
        if (settings.home().isEmpty()) settings = settings.withHome(blockPosition());
        entityData.set(DATA, settings.toTag());
        refresh();
    }

    private void warn(String what, RuntimeException e) {
        long now = System.currentTimeMillis();
        // lastWarn is static, so all NPCs together log at most one error every 10 seconds.
        if (now - lastWarn < 10_000) return;
        lastWarn = now;
        NexNPC.LOGGER.error("NPC {} ({}) error in {}", settings.name(), nexId, what, e);
    }

    @Override
    public boolean canUsePortal(boolean allowPassengers) {
        return false;
    }

    public boolean hidden() { return stats.has(NpcStats.Flag.HIDDEN); }

    public boolean peaceful() { return stats.has(NpcStats.Flag.PEACEFUL); }

    /** Frozen in place. */
    public boolean still() { return stats.has(NpcStats.Flag.FROZEN); }

    @Override public void knockback(double strength, double x, double z) {
        if (!still()) super.knockback(strength, x, z);
    }

    /** Applies a new stat block to the live NPC, dropping any corrupt stored copy. */
    public void applyStats(NpcStats value) {
        brokenStats = null;
        stats = value;
        setInvisible(value.has(NpcStats.Flag.HIDDEN));
        setNoAi(value.has(NpcStats.Flag.FROZEN));
        if (value.has(NpcStats.Flag.FROZEN)) {
            // Freezing also drops the target, the current path and any motion.
            setTarget(null);
            getNavigation().stop();
            setDeltaMovement(Vec3.ZERO);
        }
        // Becoming peaceful releases a player target but keeps other targets.
        if (value.has(NpcStats.Flag.PEACEFUL) && getTarget() instanceof Player) setTarget(null);
        base(Attributes.MAX_HEALTH, stats.get(NpcStats.Stat.HEALTH));
        base(Attributes.FOLLOW_RANGE, stats.get(NpcStats.Stat.AGGRO_RANGE));
        base(Attributes.ATTACK_DAMAGE, stats.get(NpcStats.Stat.MELEE_DAMAGE));
        // The shove it deals and how braced it is against it, straight to the attributes melee reads.
        base(Attributes.ATTACK_KNOCKBACK, stats.get(NpcStats.Stat.KNOCKBACK));
        // The stat is a percentage, and the attribute takes a fraction. For example, 50 becomes
        // 0.5.
        base(Attributes.KNOCKBACK_RESISTANCE, stats.get(NpcStats.Stat.KNOCKBACK_RESIST) / 100.0);
        brain.set(Boss.read(stats.boss));
        // Lowering max health clamps current health down with it.
        if (getHealth() > getMaxHealth()) setHealth(getMaxHealth());
        syncBossBar();
    }

    private void base(Holder<Attribute> attribute, double value) {
        AttributeInstance a = getAttribute(attribute);
        if (a != null) a.setBaseValue(value);
    }

    /** Previews settings on the client without telling the server (the editor's live preview). */
    public void preview(NpcSettings value) {
        if (level().isClientSide) this.settings = value.sanitized();
    }

    private void refresh() {
        refreshDimensions();
        setCustomName(settings.displayName());
        setCustomNameVisible(settings.nameVisibility() == NpcSettings.NameVisibility.ALWAYS);
        // A running boss brain overrides the invulnerable setting.
        setInvulnerable(settings.invulnerable() && !brain.active());
        if (bossEvent != null) bossEvent.setName(settings.displayName());
        // Apply the character scale through the scale attribute so the hitbox matches.
        base(Attributes.SCALE, settings.scale());
        // A quest accessory is never bound to a home.
        if (questRole != 0) { clearRestriction(); return; }
        // On a route the route goal owns placement, HomeGoal keeps a standing NPC in place (a
        // 1-block restriction would also bar it from targeting or fleeing anything off its block),
        // and a target pulls it off its home.
        if (settings.movement() != NpcSettings.Movement.WANDER || getTarget() != null) {
            clearRestriction();
        } else {
            // A wanderer is held to its motion radius.
            settings.home().ifPresent(h -> restrictTo(h, settings.motion().radius()));
        }
    }

    /** True while the boss brain holds it frozen (server side only). */
    public boolean frozen() { return !level().isClientSide && brain.active() && brain.frozen(); }

    /** True when the main-hand item is a projectile weapon. */
    public boolean usesRanged() { return getMainHandItem().getItem() instanceof net.minecraft.world.item.ProjectileWeaponItem; }

    @Override
    public void aiStep() {
        super.aiStep();
        if (level().isClientSide) return;
        try { serverTick(); } catch (RuntimeException e) { warn("tick", e); }
    }

    @Override
    public void heal(float amount) {
        // A dying or frozen NPC is never healed.
        if (isDeadOrDying() || dead || still()) return;
        super.heal(amount);
    }

    @Override public void setHealth(float health) {
        // Never raise a dying NPC back above zero.
        if (dead && health > 0f && !level().isClientSide && isDeadOrDying()) {
            return;
        }
        super.setHealth(health);
    }

    private void serverTick() {
        // A copy withdrawn by the duplicate check leaves the world.
        if (duplicate) { discard(); return; }
        // A dead thing must not tick.
        if (isDeadOrDying() || dead) return;
        if (attackTimer > 0) attackTimer--;
        // The max of 1 keeps the division defined when max health is 0.
        if (bossEvent != null) bossEvent.setProgress(getHealth() / Math.max(1f, getMaxHealth()));
        // Quest accessories never run the boss brain.
        if (brain.active() && questRole == 0) brain.tick(bossEvent);
        // Update who sees the boss bar every half second.
        if (tickCount % 10 == 0) syncBossBar();
        if (tickCount % 20 == 0) {
            worldLine();
            // Runs inside the once-per-second block, so the index refresh happens every 100 ticks
            // (5 seconds).
            if (questRole == 0) { if (tickCount % 100 == 0 && illusion == 0) NpcIndex.update(this); }
            else questTick();
            autoRestore();
            // An illusion dissolves once its time runs out.
            if (illusion > 0 && (illusion -= 20) <= 0) { illusion = 0; vanish(); return; }
        }
        // Refresh the backup every 6000 ticks, staggered by entity id.
        if (questRole == 0 && (tickCount + getId()) % 6000 == 0) Backups.store(this);
        if (questRole == 0 && trainer.enabled && (trainer.sight > 0 || trainer.block > 0)) Roles.watch(this);
        if (fleeTicks > 0 && --fleeTicks == 0) fleeFrom = null;

        // Health follows a rise in max health.
        if (tickCount % 20 == 0) {
            float max = getMaxHealth();
            // Only a rise counts. For example, max 20 to 30 lifts health 12 to 22, while a fall
            // leaves health to the clamp in applyStats. The 0.01 margin ignores float noise.
            // lastMax of 0 (no saved max yet) skips the first sample.
            if (lastMax > 0f && max > lastMax + 0.01f) setHealth(getHealth() + (max - lastMax));
            lastMax = max;
        }
        // Regenerate every second: idle or combat rate.
        if (tickCount % 20 == 0 && getHealth() < getMaxHealth() && isAlive()) {
            float r = getTarget() != null ? stats.f(NpcStats.Stat.REGEN_COMBAT) : stats.f(NpcStats.Stat.REGEN_IDLE);
            if (r > 0f) this.heal(r);
        }

        // A shield user raises its offhand shield while a melee target is close.
        LivingEntity target = getTarget();
        boolean shield = getOffhandItem().canPerformAction(ItemAbilities.SHIELD_BLOCK);
        // The shield goes up only between swings, while more than 4 ticks remain on the attack
        // timer, and only against a target within 6 blocks (36 squared).
        boolean block = shield && target != null && target.isAlive() && !usesRanged() && attackTimer > 4 && distanceToSqr(target) < 36;
        if (block && !isUsingItem()) startUsingItem(net.minecraft.world.InteractionHand.OFF_HAND);
        else if (!block && isUsingItem() && getUsedItemHand() == net.minecraft.world.InteractionHand.OFF_HAND) stopUsingItem();
    }

    // --- Damage resist & death hooks ---------------------------------------------------------

    @Override
    public boolean hurt(net.minecraft.world.damagesource.DamageSource source, float amount) {
        if ((hidden() || still()) && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)) return false; // hiding / frozen
        // An untouchable boss ignores damage, but still obeys universal invulnerability bypass.
        if (!level().isClientSide && brain.active() && brain.untouchable() && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        // Cut the damage by whichever resistance matches the hit — explosions first, then shots, then melee.
        if (source.is(net.minecraft.tags.DamageTypeTags.IS_EXPLOSION)) amount *= 1f - stats.f(NpcStats.Stat.EXPLOSION_RESIST) / 100f;
        else if (source.is(net.minecraft.tags.DamageTypeTags.IS_PROJECTILE)) amount *= 1f - stats.f(NpcStats.Stat.RANGED_RESIST) / 100f;
        else if (source.getDirectEntity() instanceof LivingEntity) amount *= 1f - stats.f(NpcStats.Stat.MELEE_RESIST) / 100f;
        // A fully resisted hit does nothing.
        if (amount <= 0f && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        if (brain.active()) {
            if (brain.shielded()) { // blocked before anything else
                if (level() instanceof net.minecraft.server.level.ServerLevel sl)
                    sl.sendParticles(net.minecraft.core.particles.ParticleTypes.ENCHANTED_HIT, getX(), getY() + 1.0, getZ(), 10, 0.4, 0.6, 0.4, 0.1);
                return false;
            }
            amount = brain.modifyIncoming(amount);
            // absorb() may consume the whole hit; treat that as blocked.
            float left = brain.absorb(amount);
            // An absorb that leaves nothing counts as a block only if there was damage to absorb.
            // A zero hit falls through to super.hurt.
            if (left <= 0f && amount > 0f) {
                if (level() instanceof net.minecraft.server.level.ServerLevel sl)
                    sl.sendParticles(net.minecraft.core.particles.ParticleTypes.ENCHANTED_HIT, getX(), getY() + 1.0, getZ(), 8, 0.4, 0.6, 0.4, 0.1);
                playSound(net.minecraft.sounds.SoundEvents.SHIELD_BLOCK, 1f, 1f);
                return false;
            }
            amount = left;
        }
        // A chased quest NPC that would fall below 30% health from its owner's hit is caught instead.
        if (questRole == ROLE_CHASE && source.getEntity() instanceof ServerPlayer sp
                && sp.getUUID().equals(questOwner) && getHealth() - amount < getMaxHealth() * 0.3f) {
            Quests.caught(sp, this);
            return false;
        }
        // Resistances, shields and absorption have all run before this, so super.hurt sees the
        // final amount.
        boolean hurt = super.hurt(source, amount);
        if (hurt && brain.active()) try { brain.onHurt(source.getEntity(), amount); } catch (RuntimeException e) { warn("hurt", e); }
        if (hurt && stats.onAttacked == NpcStats.OnAttacked.FLEE && source.getEntity() instanceof LivingEntity attacker) {
            fleeFrom = attacker; fleeTicks = 100; // 5 seconds of running
        }
        return hurt;
    }

    @Override public boolean isInvulnerableTo(net.minecraft.world.damagesource.DamageSource source) {
        return super.isInvulnerableTo(source)
                || (stats.has(NpcStats.Flag.FIRE_IMMUNE) && source.is(net.minecraft.tags.DamageTypeTags.IS_FIRE))
                || (stats.has(NpcStats.Flag.FALL_IMMUNE) && source.is(net.minecraft.tags.DamageTypeTags.IS_FALL))
                || (stats.has(NpcStats.Flag.DROWN_IMMUNE) && source.is(net.minecraft.tags.DamageTypeTags.IS_DROWNING));
    }

    @Override public boolean fireImmune() { return stats.has(NpcStats.Flag.FIRE_IMMUNE) || super.fireImmune(); }

    @Override public boolean canBeAffected(net.minecraft.world.effect.MobEffectInstance effect) {
        return !stats.has(NpcStats.Flag.POTION_IMMUNE) && super.canBeAffected(effect);
    }

    @Override
    public void die(net.minecraft.world.damagesource.DamageSource source) {
        // Capture the alive->dying edge before calling super, so a repeated die() doesn't run the
        // after-death work (loot, quests, respawn) twice.
        boolean wasDead = dead;
        super.die(source);
        if (wasDead || !(level() instanceof ServerLevel serverLevel)) return;
        try { afterDeath(serverLevel, source); } catch (RuntimeException e) { warn("death", e); }
    }

    private void afterDeath(ServerLevel serverLevel, net.minecraft.world.damagesource.DamageSource source) {
            // A dying illusion leaves only a puff behind.
            if (illusion > 0) {
                serverLevel.sendParticles(net.minecraft.core.particles.ParticleTypes.POOF, getX(), getY() + 1.0, getZ(), 20, 0.3, 0.6, 0.3, 0.02);
                return;
            }
            say(NpcSettings.Line.DEATH, source.getEntity() instanceof net.minecraft.server.level.ServerPlayer p ? p : null);
            // Boss participants other than the killer get credit for boss quests.
            if (brain.active()) {
                for (UUID id : brain.participants()) {
                    ServerPlayer pl = serverLevel.getServer().getPlayerList().getPlayer(id);
                    // The killer is left out of this loop.
                    if (pl != null && pl != source.getEntity()) Quests.advance(pl, Quest.Type.BOSS, o -> Match.npc(o.npc, settings.name()), 1);
                }
            }
            // Quest accessories drop nothing.
            if (questRole == 0) loot(serverLevel);
            if (brain.active()) brain.died(serverLevel);
            Quests.onNpcDeath(this, source.getEntity() instanceof net.minecraft.server.level.ServerPlayer sp ? sp : null);
            // Quest accessories cost no faction points and never respawn.
            if (questRole != 0) return;
            int penalty = stats.i(NpcStats.Stat.KILL_POINTS);
            Faction faction = faction();
            if (penalty != 0 && faction != null && source.getEntity() instanceof net.minecraft.server.level.ServerPlayer killer) {
                // The penalty is subtracted, so a negative value adds points. For example, 10
                // points with penalty 3 leaves 7.
                Factions.setPoints(killer, faction, Factions.points(killer, faction) - penalty);
            }

            // Mark the backup by respawn mode, then queue the respawn unless it never comes back.
            Backups.mark(this, stats.respawn == NpcStats.RespawnMode.NEVER ? Backups.DEAD : Backups.RESPAWN);
            if (stats.respawn == NpcStats.RespawnMode.NEVER) return;
            CompoundTag tag = new CompoundTag();
            saveWithoutId(tag);
            // Strips per-life state so the respawn starts fresh. UUID goes, so the new entity gets
            // its own entity id. NexNpc-specific keys such as NexId stay, so the respawn keeps its
            // stable id.
            for (String key : new String[]{"UUID", "Pos", "Motion", "Health", "DeathTime", "HurtTime",
                    "HurtByTimestamp", "active_effects", "Fire", "Brain"}) tag.remove(key);
            // Seconds are widened to long before adding to game time. For example, 60 seconds
            // becomes 1200 ticks after death.
            RespawnQueue.of(serverLevel).schedule(tag, settings.home().orElse(blockPosition()),
                    serverLevel.getGameTime() + stats.i(NpcStats.Stat.RESPAWN_SECONDS) * 20L, stats.respawn);
    }

    /**
     * Returns the NPC to its starting state: the boss brain resets, health, fire, effects and target are
     * cleared, movement stops and it is sent home.
     */
    public void restore() { restore(true); }

    /**
     * The brain resets first. Then motion stops before the teleport so no momentum carries past
     * it.
     */
    public void restore(boolean home) {
        if (!(level() instanceof ServerLevel sl)) return;
        if (brain.active()) brain.reset(sl, bossEvent);
        respawnReset();
        // Stop any walk and its momentum before teleporting it.
        getNavigation().stop();
        setDeltaMovement(Vec3.ZERO);
        fleeTicks = 0; fleeFrom = null;
        if (home) settings.home().ifPresent(h -> teleportTo(h.getX() + 0.5, h.getY(), h.getZ() + 0.5));
        setHealth(getMaxHealth());
        sl.sendParticles(net.minecraft.core.particles.ParticleTypes.HAPPY_VILLAGER, getX(), getY() + 1, getZ(), 12, 0.4, 0.6, 0.4, 0);
    }

    /**
     * Walks the NPC back home once it strays past its radius, teleporting it when it is far off or
     * stuck.
     */
    private final class HomeGoal extends Goal {
        private int stuck, repath;
        private double last;
        HomeGoal() { setFlags(EnumSet.of(Flag.MOVE)); }

        private net.minecraft.world.phys.Vec3 home() {
            return settings.home().map(net.minecraft.world.phys.Vec3::atBottomCenterOf).orElse(null);
        }

        private boolean away() {
            var h = home();
            if (h == null || questRole != 0 || settings.movement() == NpcSettings.Movement.ROUTE) return false;
            if (getTarget() != null || isPassenger() || frozen() || Roles.approaching(NexNpc.this)) return false;
            // The margin is 0.5 past the wander radius (for example, radius 5 means away beyond
            // 5.5 blocks), or 0.8 blocks when not wandering.
            double r = settings.movement() == NpcSettings.Movement.WANDER ? settings.motion().radius() + 0.5 : 0.8;
            return distanceToSqr(h) > r * r;
        }

        @Override public boolean canUse() { return away(); }
        @Override public boolean canContinueToUse() { return away(); }

        @Override public void start() { stuck = 0; repath = 0; last = Double.MAX_VALUE; }
        @Override public void stop() { getNavigation().stop(); }

        @Override public void tick() {
            var h = home();
            if (h == null) return;
            double d = distanceToSqr(h);
            // Too far away, or no progress for a while: teleport home.
            if (d > 64 * 64 || stuck >= 200) {
                teleportTo(h.x, h.y, h.z);
                getNavigation().stop();
                stuck = 0;
                return;
            }
            // repath starts at 0, so the first tick paths at once.
            if (--repath > 0) return;
            repath = 20;
            double now = Math.sqrt(d);
            // last starts at Double.MAX_VALUE, so the first sample always counts as progress.
            stuck = now < Math.sqrt(last) - 0.5 ? 0 : stuck + 20;
            last = d;
            getNavigation().moveTo(h.x, h.y, h.z, 0.8);
        }
    }

    /** Quest accessories: escorts follow their owner, chasers run from them. */
    private final class QuestGoal extends Goal {
        private int repath;
        QuestGoal() { setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }
        @Override public boolean canUse() {
            if (questRole == 0 || level().isClientSide) return false;
            ServerPlayer o = owner();
            if (o == null || o.level() != level()) return false;
            // Escorts only move when the player drifts; chasers flee when the player is near.
            return questRole == ROLE_ESCORT ? distanceToSqr(o) > 12.25 : distanceToSqr(o) < 196;
        }
        @Override public boolean canContinueToUse() {
            ServerPlayer o = owner();
            if (o == null || o.level() != level()) return false;
            // These wider bounds, 2.5 and 18 blocks, keep the goal running past its start limits
            // so it does not flip on and off at the edge.
            return questRole == ROLE_ESCORT ? distanceToSqr(o) > 6.25 : distanceToSqr(o) < 324;
        }
        @Override public void start() { repath = 0; }
        @Override public void stop() { getNavigation().stop(); }
        @Override public void tick() {
            ServerPlayer o = owner();
            if (o == null) return;
            if (questRole == ROLE_ESCORT) getLookControl().setLookAt(o, 30, 30);
            if (--repath > 0) return;
            repath = 10;
            if (questRole == ROLE_ESCORT) getNavigation().moveTo(o, 0.7);
            else {
                // The search reaches up to 16 blocks across and 7 up or down. It gives null when
                // no spot is found, and then no move is made this round.
                net.minecraft.world.phys.Vec3 away = DefaultRandomPos.getPosAway(NexNpc.this, 16, 7, o.position());
                if (away != null) getNavigation().moveTo(away.x, away.y, away.z, 1.1);
            }
        }
    }

    /** Resets health, death and hurt timers, fire, status effects and target. */
    public void respawnReset() {
        setHealth(getMaxHealth());
        deathTime = 0; hurtTime = 0;
        clearFire();
        removeAllEffects();
        setTarget(null);
    }

    // --- Client-side tracking -----------------------------------------------------------------

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // The server is the source of settings. The client rebuilds its copy from the synced tag.
        if (DATA.equals(key) && level().isClientSide) settings = NpcSettings.fromTag(entityData.get(DATA));
        // Resize when either synced source changes — the settings or the model override.
        if ((DATA.equals(key) || MODEL_OVERRIDE.equals(key)) && settings != null) refreshDimensions();
    }

    // --- Persistence --------------------------------------------------------------------------

    /** Stable cross-reference used by the quest system and backups. */
    public UUID nexId;
    public boolean deleting;        // set on deliberate removal so the discard backs up as "deleted"
    /** Raw settings from a save that could not be parsed — written straight back out. */
    private CompoundTag brokenSettings;
    /** Same, for unreadable stats. */
    private CompoundTag brokenStats;
    /** True when loaded with a saved health, so a partially-damaged NPC stays damaged. */
    private boolean savedHealth;
    /** The max health last seen, so a rise in max health raises health with it. */
    private float lastMax;

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        CompoundTag s;
        // Broken raw data goes back out unchanged. If serializing fails, the last synced settings
        // tag is saved instead.
        try { s = brokenSettings != null ? brokenSettings.copy() : settings.toTag(); }
        catch (RuntimeException e) { warn("save", e); s = entityData.get(DATA).copy(); }
        tag.put("NexSettings", s);
        if (nexId != null) tag.putUUID("NexId", nexId);
        if (illusion > 0) tag.putBoolean("NexIllusion", true);
        tag.putFloat("NexMaxHealth", getMaxHealth());
        var cage = brain.cageTag();
        if (cage != null) tag.put("NexBossCage", cage);
        var orig = brain.originals();
        if (orig != null) tag.put("NexBossOrig", orig);
        // Shop and trainer tags are written only when they hold something, and load falls back to
        // empty ones.
        if (shop.enabled || !shop.trades.isEmpty()) tag.put("NexShop", shop.toTag(registryAccess()));
        if (trainer.enabled || trainer.hasTeam()) tag.put("NexTrainer", trainer.toTag(registryAccess(), true));
        try { tag.put("NexStats", brokenStats != null ? brokenStats.copy() : stats.toTag()); }
        catch (RuntimeException e) { warn("save", e); }
        // Quest state is saved only with an owner, matching load's null owner when the key is
        // missing.
        if (questRole != 0 && questOwner != null) {
            CompoundTag q = new CompoundTag();
            q.putInt("role", questRole); q.putUUID("owner", questOwner); q.putInt("quest", questId);
            tag.put("NexQuest", q);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("NexQuest")) {
            CompoundTag q = tag.getCompound("NexQuest");
            questRole = q.getInt("role"); questOwner = q.hasUUID("owner") ? q.getUUID("owner") : null; questId = q.getInt("quest");
        }
        if (tag.hasUUID("NexId")) nexId = tag.getUUID("NexId");
        try {
            shop = tag.contains("NexShop") ? Shop.fromTag(tag.getCompound("NexShop"), registryAccess()) : new Shop();
            trainer = tag.contains("NexTrainer") ? Trainer.fromTag(tag.getCompound("NexTrainer"), registryAccess()) : new Trainer();
        } catch (RuntimeException e) { warn("load", e); }
        // Only the flag is saved, not the remaining time. A reloaded illusion vanishes at its next
        // once-per-second check.
        if (tag.getBoolean("NexIllusion")) illusion = 1;
        if (tag.contains("NexBossCage")) brain.pendingCage(tag.getCompound("NexBossCage"));
        savedHealth = tag.contains("Health");
        lastMax = tag.getFloat("NexMaxHealth");
        // A bad tag falls back to default stats instead of failing the load.
        CompoundTag rawStats = tag.getCompound("NexStats");
        try {
            // applyStats() clears brokenStats. The raw copy in the catch block is therefore taken
            // after the fallback stats are applied.
            applyStats(NpcStats.fromTag(rawStats));
        } catch (RuntimeException e) {
            warn("load", e);
            applyStats(new NpcStats());
            // Keep whatever it held so it is written back unchanged.
            if (!rawStats.isEmpty()) brokenStats = rawStats.copy();
        }
        CompoundTag raw = tag.getCompound("NexSettings");
        java.util.Optional<NpcSettings> parsed;
        try { parsed = NpcSettings.parse(raw); } catch (RuntimeException e) { warn("load", e); parsed = java.util.Optional.empty(); }
        if (parsed.isEmpty() && !raw.isEmpty()) {
            // Unreadable settings: try the backup copy instead of coming back as a blank.
            NexNPC.LOGGER.warn("NPC {} settings unreadable, using backup", nexId);
            // Backups are read only on the server. A client load with unreadable settings falls
            // back to defaults.
            CompoundTag backup = level().isClientSide ? null : Backups.settings(level().getServer(), nexId);
            try { parsed = backup == null ? java.util.Optional.empty() : NpcSettings.parse(backup); }
            catch (RuntimeException e) { parsed = java.util.Optional.empty(); }
        }
        // apply() clears brokenSettings, so the raw copy is kept only after this call. Swapping
        // the two lines would lose the unreadable tag on the next save.
        apply(parsed.orElse(NpcSettings.DEFAULT));
        if (parsed.isEmpty() && !raw.isEmpty()) brokenSettings = raw.copy();
        if (tag.contains("NexBossOrig")) {
            try { brain.restoreOriginals(tag.getCompound("NexBossOrig")); brain.pendingReset(); }
            catch (RuntimeException e) { warn("load", e); }
        }
    }

    // --- Interaction --------------------------------------------------------------------------

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        try { return interactNpc(player, hand); }
        catch (RuntimeException e) { warn("interact", e); return InteractionResult.PASS; }
    }

    private InteractionResult interactNpc(Player player, InteractionHand hand) {
        // An illusion answers to nothing.
        if (illusion > 0) return InteractionResult.PASS;
        // Hidden and frozen NPCs only respond to the wand and the cloner.
        if ((hidden() || still()) && !player.getItemInHand(hand).is(NexNPC.WAND.get()) && !player.getItemInHand(hand).is(NexNPC.CLONER.get())) return InteractionResult.PASS;
        ItemStack held = player.getItemInHand(hand);
        if (held.is(NexNPC.CLONER.get())) {
            // The cloner opens the save screen on the client.
            if (player instanceof ServerPlayer sp && Perms.CLONES.allows(sp) && questRole == 0) {
                CompoundTag tag = new CompoundTag();
                tag.putString("action", "save_screen");
                tag.putInt("npc", getId());
                tag.putString("name", settings.name());
                PacketDistributor.sendToPlayer(sp, new CloneNet.Data(tag));
            }
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        if (held.is(NexNPC.WAND.get())) {
            if (player instanceof ServerPlayer sp && canEdit(sp)) {
                PacketDistributor.sendToPlayer(sp, new Network.OpenEditor(getId(), settings.toTag(),
                        stats.toTag(), Network.editorExtra(sp.server)));
            }
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        // Quest interaction is counted for accessories too, before their early return, and only
        // for the main hand so one click counts once.
        if (hand == InteractionHand.MAIN_HAND && player instanceof ServerPlayer sp) { if (Debug.on()) { Faction f = faction(); Debug.log(sp.server, sp, "npc", settings.name(), getId(), f == null ? "-" : f.name(), settings.movement().label(), settings.dialogs().size(), (int) getHealth() + "/" + (int) getMaxHealth()); } Quests.onNpcInteract(sp, this); }
        if (questRole != 0) return InteractionResult.sidedSuccess(level().isClientSide);   // accessories aren't chatty
        // Only the main hand opens dialogs, roles or lines.
        if (hand != InteractionHand.MAIN_HAND) return super.mobInteract(player, hand);
        if (settings.dialogs().isEmpty() && settings.voice().lines(NpcSettings.Line.INTERACT).isEmpty() && !Roles.active(this))
            return super.mobInteract(player, hand);
        // A player the NPC is targeting gets no dialog, role or line.
        if (player instanceof ServerPlayer sp && getTarget() != sp) {
            // A dialog takes priority, then a role, then an interact line.
            if (!settings.dialogs().isEmpty() && Dialogs.open(sp, this)) {
                getNavigation().stop();
                getLookControl().setLookAt(sp);
            } else if (!Roles.interact(sp, this)) {
                say(NpcSettings.Line.INTERACT, sp);
            }
        }
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    /** The shop this NPC trades from; saved under `NexShop`. */
    public Shop shop = new Shop();
    /** The Trainer role's state (off until enabled). */
    public Trainer trainer = new Trainer();

    public static boolean canEdit(ServerPlayer player) {
        return Perms.NPCS.allows(player);
    }

    /** A standing NPC doesn't push others unless it has a target. */
    @Override
    protected void pushEntities() {
        if (settings.movement() != NpcSettings.Movement.STANDING || getTarget() != null) super.pushEntities();
    }

    /** Never despawns. */
    @Override
    public boolean removeWhenFarAway(double distance) { return false; }

    private void loot(ServerLevel level) {
        if (brain.active() && brain.boss().shareLoot && !brain.participants().isEmpty()) {
            // Each participant rolls the list on its own, delivered straight to the inventory, falling
            // back to the ground for anything a full inventory cannot take.
            for (UUID id : brain.participants()) {
                ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
                if (p == null) continue;
                for (int i = 0; i < stats.drops.size(); i++) {
                    CompoundTag d = stats.drops.getCompound(i);
                    // Chance is out of 100. Chance 25 passes on rolls 0–24, 0 never drops and 100
                    // always drops.
                    if (random.nextInt(100) >= d.getInt("chance")) continue;
                    ItemStack stack = ItemStack.parseOptional(level.registryAccess(), d.getCompound("item"));
                    if (stack.isEmpty()) continue;
                    // Whatever the full inventory could not take is dropped at the player.
                    if (!p.getInventory().add(stack)) p.drop(stack, false);
                }
                // XP is inclusive of both ends. For example, min 5 and max 10 gives 5 to 10. A max
                // no greater than min gives exactly min.
                if (stats.xpMax > 0) p.giveExperiencePoints(stats.xpMin
                        + (stats.xpMax > stats.xpMin ? random.nextInt(stats.xpMax - stats.xpMin + 1) : 0));
            }
            return;
        }
        for (int i = 0; i < stats.drops.size(); i++) {
            CompoundTag d = stats.drops.getCompound(i);
            if (random.nextInt(100) >= d.getInt("chance")) continue;
            ItemStack stack = ItemStack.parseOptional(level.registryAccess(), d.getCompound("item"));
            if (!stack.isEmpty()) spawnAtLocation(stack);
        }
        if (stats.xpMax > 0) {
            int xp = stats.xpMin + (stats.xpMax > stats.xpMin ? random.nextInt(stats.xpMax - stats.xpMin + 1) : 0);
            // A non-positive roll awards no orb.
            if (xp > 0) ExperienceOrb.award(level, position(), xp);
        }
    }

    @Override public boolean isPushable() { return !hidden() && !still() && settings.movement() != NpcSettings.Movement.STANDING && super.isPushable(); }
    @Override public boolean canBeCollidedWith() { return !hidden() && super.canBeCollidedWith(); }

    // --- Ambient dialog -----------------------------------------------------------------------

    /** Tick at which the next world line is spoken (-1 = not yet scheduled). */
    private int nextLine = -1;

    private void worldLine() {
        if (hidden() || still()) return;
        List<String> lines = settings.voice().lines(NpcSettings.Line.WORLD);
        if (lines.isEmpty() || getTarget() != null) return;
        // The first world line lands at a random point within one interval. For example, 30
        // seconds gives 0 to 599 ticks. The floor of 20 keeps nextInt's bound positive when the
        // interval is 0.
        if (nextLine < 0) nextLine = tickCount + random.nextInt(Math.max(20, settings.voice().interval() * 20));
        if (tickCount < nextLine) return;
        // Later lines come one interval plus up to half an interval apart. For example, 30 seconds
        // gives 600 to 899 ticks.
        nextLine = tickCount + settings.voice().interval() * 20 + random.nextInt(Math.max(20, settings.voice().interval() * 10));
        Player near = level().getNearestPlayer(this, 16);
        if (near instanceof ServerPlayer sp && !sp.isSpectator()) say(NpcSettings.Line.WORLD, sp);
    }

    /** Speaks the given line as this NPC, in chat to nearby players or as a speech bubble. */
    public void sayText(String line) {
        if (!(level() instanceof ServerLevel sl)) return;
        Component text = NpcSettings.colored(line);
        if (settings.voice().mode() == NpcSettings.SpeechMode.CHAT) {
            Component msg = Component.literal("<").append(settings.displayName()).append("> ").append(text);
            // Chat from sayText reaches 48 blocks, twice the 24-block reach of say().
            for (ServerPlayer p : sl.players()) if (p.distanceToSqr(this) < 48 * 48) p.sendSystemMessage(msg);
        } else {
            PacketDistributor.sendToPlayersTrackingEntity(this, new Network.NpcSay(getId(), text));
        }
    }

    /**
     * Speaks a line of {@code kind} directed at {@code about} (may be null); a no-op if there are no
     * such lines or it isn't in a server level. Lines rotate unless the voice picks at random;
     * `{player}` substitutes the addressed player's name. Bubble goes to players tracking the NPC, chat
     * to nearby players. Returns whether anything was spoken.
     */
    public boolean say(NpcSettings.Line kind, ServerPlayer about) {
        List<String> lines = settings.voice().lines(kind);
        if (lines.isEmpty() || !(level() instanceof ServerLevel sl)) return false;
        // Without random, lines play in order and wrap. For example, 3 lines play 0, 1, 2, 0.
        String line = settings.voice().random() ? lines.get(random.nextInt(lines.size())) : lines.get((lineIndex++) % lines.size());
        // With no addressed player, {player} becomes empty text.
        String name = about != null ? about.getGameProfile().getName() : "";
        Component text = NpcSettings.colored(line.replace("{player}", name));
        if (settings.voice().mode() == NpcSettings.SpeechMode.CHAT) {
            Component msg = Component.literal("<").append(settings.displayName()).append("> ").append(text);
            for (ServerPlayer p : sl.players()) if (p.distanceToSqr(this) < 24 * 24) p.sendSystemMessage(msg);
        } else {
            PacketDistributor.sendToPlayersTrackingEntity(this, new Network.NpcSay(getId(), text));
        }
        return true;
    }

    // --- Combat mode --------------------------------------------------------------------------

    @Override
    public void setTarget(LivingEntity target) {
        // Never target a player while peaceful, nor anything while hidden or frozen.
        if ((target instanceof Player && peaceful())
                || (target != null && (hidden() || still()))) target = null;
        LivingEntity before = getTarget();
        super.setTarget(target);
        // Apply the combat stance once per actual change; re-running refresh() on every write of the
        // same target would interrupt the chase.
        if (!level().isClientSide && (target == null) != (before == null)) {
            if (target != null) clearRestriction();       // free to chase
            else refresh();                               // put the home zone back
        }
        if (target != null && before == null && !level().isClientSide) {
            say(NpcSettings.Line.ATTACK, target instanceof ServerPlayer p ? p : null);
            playVoice(NpcSettings.Sound.ANGRY);
        }
    }

    @Override
    public boolean killedEntity(ServerLevel level, LivingEntity entity) {
        say(NpcSettings.Line.KILL, entity instanceof ServerPlayer p ? p : null);
        return super.killedEntity(level, entity);
    }

    // --- Voice sounds -------------------------------------------------------------------------

    /** This NPC's sound for {@code kind} as a variable-range event, or null when none is set. */
    private SoundEvent voice(NpcSettings.Sound kind) {
        String id = settings.voice().sound(kind);
        // An empty or unparsable id means no sound.
        ResourceLocation rl = id.isEmpty() ? null : ResourceLocation.tryParse(id);
        return rl == null ? null : SoundEvent.createVariableRangeEvent(rl);
    }

    private void playVoice(NpcSettings.Sound kind) {
        SoundEvent s = voice(kind);
        if (s != null) playSound(s, getSoundVolume(), getVoicePitch());
    }

    @Override protected SoundEvent getAmbientSound() { return voice(NpcSettings.Sound.IDLE); }
    @Override protected SoundEvent getHurtSound(DamageSource source) {
        SoundEvent s = voice(NpcSettings.Sound.HURT);
        return s != null ? s : super.getHurtSound(source);
    }
    @Override protected SoundEvent getDeathSound() {
        SoundEvent s = voice(NpcSettings.Sound.DEATH);
        return s != null ? s : super.getDeathSound();
    }
    @Override protected void playStepSound(BlockPos pos, BlockState state) {
        SoundEvent s = voice(NpcSettings.Sound.STEP);
        if (s != null) playSound(s, 0.15f, 1f); else super.playStepSound(pos, state);
    }

    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        if (level().isClientSide) return;
        // A freshly spawned NPC starts at full health once its attributes are set. One loaded with
        // a saved Health keeps its damage. Setting the flag stops a later re-add from healing it.
        if (!savedHealth) setHealth(getMaxHealth());
        savedHealth = true;
        // Quest accessories and illusions stay out of the registry and backups.
        if (questRole != 0 || illusion > 0) return;
        if (nexId == null) nexId = java.util.UUID.randomUUID();
        NexNpc other = LIVE.get(nexId);
        // Two live entities claiming one id in the same level: the incumbent stays and this copy is
        // withdrawn.
        if (other != null && other != this && !other.isRemoved() && other.isAlive() && other.level() == level()) {
            duplicate = true;
            NexNPC.LOGGER.warn("Duplicate NPC {} ({}) removed", settings.name(), nexId);
            return;
        }
        LIVE.put(nexId, this);
        NpcIndex.update(this);
        Backups.store(this);
    }

    /** Entry withdrawn by the duplicate check; its discard must write nothing. */
    private boolean duplicate;

    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        Entity.RemovalReason reason = getRemovalReason();
        if (bossEvent != null) { bossEvent.removeAllPlayers(); bossEvent = null; }
        ALL_WITH_BARS.remove(this);
        // Removes the entry only if it points here, so a withdrawn duplicate never evicts the
        // incumbent.
        if (nexId != null && LIVE.get(nexId) == this) LIVE.remove(nexId);   // accessories were never in it
        // A withdrawn duplicate skips arena cleanup and backup marks, which belong to the
        // incumbent.
        if (duplicate) return;
        // Arena cleanup, server-side only.
        if (level() instanceof ServerLevel sl && brain.active()) try { brain.cleanup(sl); } catch (RuntimeException e) { warn("cleanup", e); }
        // Unloading stores the backup; discarding marks it as deleted or discarded.
        if (level().isClientSide || questRole != 0 || reason == null) return;
        switch (reason) {
            case UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER -> Backups.store(this);
            case DISCARDED -> Backups.mark(this, deleting ? Backups.DELETED : Backups.REMOVED);
            default -> {}
        }
    }

    // --- Boss bar (BossEvent) -----------------------------------------------------------------

    private ServerBossEvent bossEvent;
    private final BossBrain brain = new BossBrain(this);

    /**
     * Whether this NPC should display a bar: explicitly flagged or running an arena. A hidden NPC shows
     * no bar regardless of the flag.
     */
    private boolean wantsBossBar() { return !hidden() && (stats.has(NpcStats.Flag.BOSS_BAR) || brain.active()); }

    /** Bar range: arena radius plus 16 when running an arena, else 48. */
    private double barRange() {
        // With an arena of 20 the range is 36 blocks. With no arena it is 48.
        return brain.active() && brain.boss().arena > 0 ? brain.boss().arena + 16 : 48;
    }

    /** All NPCs with bars, so a single global sweep can dismiss stale viewers. */
    private static final java.util.Set<NexNpc> ALL_WITH_BARS =
            java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

    /** Sweeps every live boss bar against its NPC's bar range. */
    public static void sweepBars() {
        // Iterates a copy because sweep() can remove the NPC from ALL_WITH_BARS mid-loop. The set
        // is weak, so an NPC that is never swept does not stay reachable through it.
        for (NexNpc n : java.util.List.copyOf(ALL_WITH_BARS)) n.sweep();
    }

    /** Removes this NPC's viewers that have left its bar radius; all of them once it is removed or has no bars. */
    private void sweep() {
        java.util.List<ServerBossEvent> bars = new java.util.ArrayList<>(brain.extraBars());
        if (bossEvent != null) bars.add(bossEvent);
        if (isRemoved() || bars.isEmpty()) {
            for (ServerBossEvent b : bars) b.removeAllPlayers();
            ALL_WITH_BARS.remove(this);
            return;
        }
        // The sweep radius is 8 blocks wider than the add radius, so it only drops viewers well
        // past the edge. For example, an arena of 20 gives barRange 36, and viewers are removed
        // beyond 44 unless the brain's own range is larger.
        double r = Math.max(barRange(), brain.barRange()) + 8;
        // Copies the viewer list because removePlayer changes it during the loop.
        for (ServerBossEvent b : bars) for (ServerPlayer p : java.util.List.copyOf(b.getPlayers()))
            if (p.isRemoved() || p.level() != level() || p.distanceToSqr(this) > r * r) b.removePlayer(p);
    }

    private void syncBossBar() {
        if (!(level() instanceof ServerLevel sl)) return;
        // A dead NPC, or one that no longer wants a bar, drops its viewers and the bar.
        if (!wantsBossBar() || !isAlive()) {
            if (bossEvent != null) { bossEvent.removeAllPlayers(); bossEvent = null; }
            return;
        }
        // The bar is created lazily and registered for the global sweep.
        if (bossEvent == null) bossEvent = new ServerBossEvent(settings.displayName(), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_10);
        ALL_WITH_BARS.add(this);
        double r = barRange();
        for (ServerPlayer p : sl.players()) {
            boolean near = p.distanceToSqr(this) < r * r;
            boolean has = bossEvent.getPlayers().contains(p);
            if (near && !has) bossEvent.addPlayer(p);
            else if (!near && has) bossEvent.removePlayer(p);
        }
        // Drops viewers that changed level or logged out, which the distance pass above does not
        // see.
        for (ServerPlayer p : java.util.List.copyOf(bossEvent.getPlayers())) {
            if (p.level() != sl || p.isRemoved()) bossEvent.removePlayer(p);
        }
    }

    @Override
    public void remove(RemovalReason reason) {
        // Viewers are cleared before removal so no bar lingers on clients.
        if (bossEvent != null) bossEvent.removeAllPlayers();
        super.remove(reason);
    }

    /**
     * Spawns a short-lived helper for a quest. With a template it copies the template's saved data
     * (minus position, health and quest state), else it uses default settings with the given name;
     * motion, dialogs and voice are then reset, and it never respawns.
     */
    public static NexNpc temporary(ServerLevel level, NexNpc template, String name, Vec3 at, int role, java.util.UUID owner, int questId) {
        // create can return null, and then no helper is made.
        NexNpc npc = NexNPC.NPC.get().create(level);
        if (npc == null) return null;
        if (template != null) {
            CompoundTag tag = new CompoundTag();
            template.saveWithoutId(tag);
            // NexId survives this strip, so the helper can carry the template's id. It never
            // clashes in LIVE because onAddedToLevel skips registration for any NPC with a quest
            // role, and that role is set below before addFreshEntity.
            for (String k : new String[]{"UUID", "Pos", "Motion", "Health", "DeathTime", "HurtTime", "HurtByTimestamp", "active_effects", "Fire", "Brain", "Leash", "NexQuest"}) tag.remove(k);
            npc.load(tag);
        } else npc.apply(NpcSettings.DEFAULT.withName(name));
        // This must be set before addFreshEntity. onAddedToLevel reads questRole to keep the
        // helper out of LIVE, the index and the backups.
        npc.questRole = role; npc.questOwner = owner; npc.questId = questId;
        // Keep the look; motion, dialogs and voice go back to defaults.
        NpcSettings s = npc.settings();
        // This runs after load, so it replaces the template's settings. apply() also clears any
        // broken raw settings the template carried, so the helper saves the rebuilt settings.
        npc.apply(new NpcSettings(s.name(), s.title(), s.skinMode(), s.skin(), s.slim(), s.scale(),
                NpcSettings.Motion.DEFAULT, true, s.nameVisibility(), false, java.util.List.of(),
                s.model(), s.parts(), s.colors(), NpcSettings.Voice.DEFAULT));
        npc.stats.respawn = NpcStats.RespawnMode.NEVER;   // a dying one never comes back
        // Role 2 is the chaser, which never reacts to being attacked.
        if (role == ROLE_CHASE) npc.stats.onAttacked = NpcStats.OnAttacked.IGNORE;
        // Health was stripped from the copied tag, so the helper starts full.
        npc.setHealth(npc.getMaxHealth());
        npc.moveTo(at.x, at.y, at.z, level.random.nextFloat() * 360f, 0);
        level.addFreshEntity(npc);
        return npc;
    }

    /** Dissolves a temporary accessory with a little puff. */
    public void vanish() {
        if (level() instanceof ServerLevel sl)
            sl.sendParticles(net.minecraft.core.particles.ParticleTypes.POOF, getX(), getY() + 1, getZ(), 20, 0.3, 0.5, 0.3, 0.02);
        discard();
    }

    // --- Quest accessory AI (escort trails the player; chaser is caught on contact) ---

    private ServerPlayer owner() {
        // Null while the owner is offline or the server is unavailable.
        return questOwner == null || getServer() == null ? null : getServer().getPlayerList().getPlayer(questOwner);
    }

    private void questTick() {
        ServerPlayer owner = owner();
        // Vanish once the owner is gone or the quest is no longer active.
        if (owner == null || !Quests.data(owner).active.containsKey(questId)) { vanish(); return; }
        // Leaving the level discards the helper without the puff.
        if (owner.level() != level()) { discard(); return; }
        double d = distanceToSqr(owner);
        // An escort more than 32 blocks behind jumps to its owner.
        if (questRole == ROLE_ESCORT && d > 32 * 32) teleportTo(owner.getX(), owner.getY(), owner.getZ());
        // A chaser within 1.8 blocks (3.24 squared) is caught.
        if (questRole == ROLE_CHASE && d < 3.24) { Quests.caught(owner, this); }
    }

    /** True when it has no home, follows a route, or stands within its home radius. */
    private boolean atHome() {
        BlockPos h = settings.home().orElse(null);
        // No home or a route counts as home.
        if (h == null || settings.movement() == NpcSettings.Movement.ROUTE) return true;
        // The home margin here (radius plus 1.5, or 2 blocks) is wider than HomeGoal's, so an NPC
        // it walked back counts as home.
        double r = settings.movement() == NpcSettings.Movement.WANDER ? settings.motion().radius() + 1.5 : 2.0;
        return distanceToSqr(Vec3.atBottomCenterOf(h)) <= r * r;
    }

    private void autoRestore() {
        // Accessories, illusions, and anything in combat, frozen or dead never auto-restore.
        if (questRole != 0 || illusion > 0 || getTarget() != null || frozen() || !isAlive()) { calmTicks = 0; return; }
        // After a boss fight or when hurt, restore once it has been calm at home for long enough.
        boolean fight = brain.active() && brain.fighting();
        boolean hurt = getHealth() < getMaxHealth() || getRemainingFireTicks() > 0
                || getActiveEffects().stream().anyMatch(e -> !e.getEffect().value().isBeneficial());
        // The check reads as (no fight and unhurt) or not at home, and either resets the count.
        if (!fight && !hurt || !atHome()) { calmTicks = 0; return; }
        // The boss reset time is given in seconds. For example, 30 waits 600 ticks, with 100 ticks
        // (5 seconds) as the floor. calmTicks rises 20 per call because this runs once a second.
        int wait = fight ? Math.max(100, brain.boss().reset * 20) : 100;
        // A route NPC is restored in place rather than sent home.
        if ((calmTicks += 20) >= wait) { calmTicks = 0; restore(settings.movement() != NpcSettings.Movement.ROUTE); }
    }
}
