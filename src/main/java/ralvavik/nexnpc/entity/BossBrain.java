/*
 * Runs one NPC's boss fight on the server. tick is the per-tick driver: it starts a fight once the
 * NPC has a target, resets it when activity lapses or a reset is requested, moves forward through
 * phases as health falls, and tries the current phase's abilities behind per-ability cooldowns and
 * a shared gap. use handles the simple ability kinds itself and hands the skill kinds to skill.
 * Skills that last over time keep their state in fields, and skills advances them each tick.
 * Summons and decoys carry tags that include the NPC's UUID, so minions, tagged and cleanup find
 * them within 64 blocks.
 */
package ralvavik.nexnpc.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import ralvavik.nexnpc.NexNPC;
import ralvavik.nexnpc.clone.Clones;
import ralvavik.nexnpc.network.CineNet;

/**
 * Drives boss fights: phases, ability cooldowns, skills, enrage, arena leash,
 * boss music, and minion and cage cleanup.
 */
public final class BossBrain {
    /**
     * The NPC this brain drives. Every distance check, particle origin, sound position and tag
     * lookup is centred on it.
     */
    private final NexNpc npc;
    /**
     * Fight configuration. set replaces it and also clears the phase index, so the next fight tick
     * enters a phase from scratch.
     */
    private Boss boss = new Boss();

    /** Damage dealt by each player since the fight started. */
    final Map<UUID, Float> damageBy = new HashMap<>();
    /** Runtime fight state. */
    private int phase = -1;            // index of the active phase, -1 = not yet set
    /**
     * Set by start and cleared by reset and died. Most of tick is skipped while it is false.
     */
    private boolean fighting;
    /**
     * Remaining ticks per ability, indexed in step with the current phase's ability list. enter
     * rebuilds it, so a phase change restarts every timer.
     */
    private int[] cooldowns = new int[0];
    private int gap;                   // global delay between ability casts (leash still ticks)
    /**
     * Countdown for a telegraphed AREA ability. -1 means none is pending, and use refuses a new
     * AREA while it is 0 or more.
     */
    private int areaTicks = -1;
    /**
     * The AREA ability waiting to burst. area reads it each tick until areaTicks runs out.
     */
    private Boss.Ability pendingArea;
    /**
     * musicTicks counts down 10 per music call until the track replays. calm adds up the ticks
     * spent without a live target, and music stops after 100.
     */
    private int musicTicks, calm;
    private final Set<UUID> listeners = new HashSet<>();  // who the looping track reached
    private float playerDamage = 1f;   // current per-player damage multiplier (for abilities)
    /**
     * Set from the phase show's pause seconds times 20. While positive, tick holds the boss still
     * and skips regen, skills and the ability rotation.
     */
    private int transition;            // cutscene movement-lock ticks
    /**
     * Game time of the last tick that counted as engaged. tick resets the fight once boss.reset
     * seconds pass beyond it.
     */
    private long lastActive;           // last tick the fight counted as active
    private boolean pendingReset;      // do the full reset at the next tick
    /**
     * Counts up to 10 between aura messages to clients.
     */
    private int auraTick;              // particle swirl cadence

    /** Extra boss bars (cast bar, shield bar) shown alongside the main bar. */
    List<ServerBossEvent> extraBars() {
        // Only bars that currently exist are returned, so the list is empty when no conjure or
        // shield is running.
        List<ServerBossEvent> out = new ArrayList<>(2);
        if (channelBar != null) out.add(channelBar);
        if (shieldBar != null) out.add(shieldBar);
        return out;
    }

    /** Range for showing boss bars. */
    double barRange() {
        // Every bar uses the fight radius: the arena plus 16 blocks, or 48 when no arena is set.
        return fightRadius();
    }

    /** True while a stationary wind-up skill plays out; ability rotation waits. */
    boolean busy() {
        // A stun counts as busy, so the rotation also waits for it to end. Meteors, roots and
        // cages do not count, so they run alongside new casts.
        return channel != null || sweep != null || vortex != null || stunned > 0;
    }

    /** True while hits should whiff (beam sweep, cutscene). */
    boolean untouchable() {
        // Covers a phase cutscene and a beam sweep. A channel or vortex wind-up does not make the
        // boss untouchable.
        return transition > 0 || sweep != null;
    }

    /** Soak incoming damage with the shield. Returns what overflows. */
    float absorb(float amount) {
        // Example: with 10 shield, a 15-point hit drives shield to -5. The 5 overflow is returned
        // and breakShield zeroes it. A 4-point hit leaves 6, returns 0 and sets the bar to 6/10.
        if (shield <= 0) return amount;
        shield -= amount;
        float left = shield < 0 ? -shield : 0;
        if (shield <= 0) breakShield();
        else if (shieldBar != null) shieldBar.setProgress(shield / Math.max(1, shieldMax));
        return left;
    }

    // --- skill kit state ---
    private Boss.Ability channel;   // current conjure wind-up
    /**
     * Ticks since the conjure began. It drives the cast bar, the swirl and the completion check.
     */
    private int channelTicks;
    /**
     * Cast bar shown only while a conjure runs. endChannel empties it and drops it.
     */
    private ServerBossEvent channelBar;
    private Boss.Ability sweep;     // beam sweep in progress
    private int sweepTicks;
    /**
     * sweepAngle is the beam heading in degrees on the x/z plane. sweepDir is +1 or -1 and picks
     * the turning direction.
     */
    private float sweepAngle, sweepDir = 1;
    private int sweepTurn;          // ticks of facing before the next reversal choice
    private final Map<UUID, Integer> sweepHit = new HashMap<>();  // last hit tick per player
    private Boss.Ability vortex;    // pull-in wind-up
    /**
     * Ticks since the vortex began. It sets the shrinking ring and, at duration times 20, the
     * detonation.
     */
    private int vortexTicks;
    private final List<double[]> meteors = new ArrayList<>(); // x,y,z,ticksLeft,damage,kind(0 fall,1 lightning,2 fire)
    /**
     * shield is the points left to soak. shieldMax is kept only to compute the bar's fraction.
     */
    private float shield, shieldMax;
    private ServerBossEvent shieldBar;
    /**
     * Remaining root ticks per player UUID. A repeat root overwrites the count.
     */
    private final Map<UUID, Integer> rooted = new HashMap<>(); // player -> ticks left
    /**
     * Only positions this boss filled with its cage block are listed, because air cells alone are
     * filled.
     */
    private final List<BlockPos> cage = new ArrayList<>();
    /**
     * Block used for the cage. clearCage removes a listed position only if it still holds this
     * block.
     */
    private BlockState cageState;
    /**
     * Ticks until the cage clears. The count only runs while the cage list is non-empty.
     */
    private int cageTicks;
    private CompoundTag pendingCage;  // saved cage whose blocks are removed on the next tick

    /**
     * Embedding the NPC UUID keeps each boss's conjured adds apart from any other boss's.
     */
    private String channelTag() { return "nexnpc_channel_" + npc.getUUID(); }
    private String illusionTag() { return "nexnpc_illusion_" + npc.getUUID(); }

    /**
     * The search box is the NPC's bounding box grown by 64 blocks. Tagged entities beyond that are
     * not found, so they are not counted or discarded.
     */
    private List<Entity> tagged(String tag) {
        return npc.level().getEntities((Entity) null, npc.getBoundingBox().inflate(64),
                e -> e.isAlive() && e.getTags().contains(tag));
    }

    /**
     * A null player makes the sound audible to everyone in range. It plays at the NPC's block
     * position in the hostile category.
     */
    private void play(ServerLevel level, SoundEvent s, float volume, float pitch) {
        level.playSound(null, npc.blockPosition(), s, SoundSource.HOSTILE, volume, pitch);
    }

    /** An ability's effective hit power once the per-player scaling is applied. */
    private float damage(Boss.Ability a) {
        // Example: power 8 with playerDamage 1.5 hits for 12.
        return a.power * playerDamage;
    }

    /** Deal mob-attack damage from the boss, if positive. */
    private void hit(LivingEntity e, float amount) {
        // Zero or negative amounts are skipped, so abilities with no power deal no damage at all.
        if (amount > 0) e.hurt(npc.damageSources().mobAttack(npc), amount);
    }

    /**
     * One particle every 0.4 blocks, capped at 80 steps. A 10-block line gives 25 steps and 26
     * particles. Zero length gives steps 0, and the ternary avoids dividing by zero so one
     * particle lands at the start.
     */
    private void line(ServerLevel level, ParticleOptions p, Vec3 from, Vec3 to) {
        Vec3 d = to.subtract(from);
        int steps = (int) Math.min(80, d.length() / 0.4);
        for (int i = 0; i <= steps; i++) {
            Vec3 at = from.add(d.scale(steps == 0 ? 0 : i / (double) steps));
            level.sendParticles(p, at.x, at.y, at.z, 1, 0, 0, 0, 0);
        }
    }

    /**
     * Places n single particles evenly around a horizontal circle of radius r at height y.
     */
    private void ring(ServerLevel level, ParticleOptions p, double x, double y, double z,
            double r, int n) {
        for (int i = 0; i < n; i++) {
            double ang = Math.PI * 2 * i / n;
            level.sendParticles(p, x + Math.cos(ang) * r, y, z + Math.sin(ang) * r, 1, 0, 0, 0, 0);
        }
    }

    /** Keep a boss bar's player list in sync with who is near. */
    private void bar(ServerLevel level, ServerBossEvent b) {
        // Called with bars that may not exist yet, so null is ignored.
        if (b == null) return;
        double r = fightRadius();
        // Adds players who came inside the radius and removes those who moved out, so the bar
        // follows the fight area.
        for (ServerPlayer p : level.players()) {
            boolean near = p.distanceToSqr(npc) < r * r;
            if (near && !b.getPlayers().contains(p)) b.addPlayer(p);
            else if (!near && b.getPlayers().contains(p)) b.removePlayer(p);
        }
    }

    /** Summon {@code amount} of the ability's target entity around the boss, tagged. */
    private void summonInto(ServerLevel level, Boss.Ability a, LivingEntity target, String extra) {
        // An empty target means zombie, and an id that does not parse or is not registered also
        // falls back to zombie.
        net.minecraft.resources.ResourceLocation rl =
                net.minecraft.resources.ResourceLocation.tryParse(a.target.isEmpty()
                        ? "minecraft:zombie" : a.target);
        EntityType<?> type = rl == null ? EntityType.ZOMBIE
                : BuiltInRegistries.ENTITY_TYPE.getOptional(rl).orElse(EntityType.ZOMBIE);
        for (int i = 0; i < a.amount; i++) {
            // Each summon lands 4 blocks from the boss at a random angle, at the boss's own
            // height.
            double ang = npc.getRandom().nextDouble() * Math.PI * 2;
            BlockPos at = BlockPos.containing(npc.getX() + Math.cos(ang) * 4, npc.getY(),
                    npc.getZ() + Math.sin(ang) * 4);
            Entity e = type.spawn(level, at, MobSpawnType.MOB_SUMMONED);
            // spawn may return null. That summon is skipped, so fewer than amount can appear.
            if (e == null) continue;
            // The minion tag makes it count for caps and cleanup. The extra tag lets channelTick
            // tell conjured adds from other minions.
            e.addTag(minionTag());
            if (extra != null) e.addTag(extra);
            if (e instanceof Mob m) {
                m.setTarget(target);
                // Persistence stops the summon despawning in the middle of the fight.
                m.setPersistenceRequired();
            }
            level.sendParticles(ParticleTypes.POOF, e.getX(), e.getY() + 0.5, e.getZ(),
                    8, 0.3, 0.3, 0.3, 0.02);
        }
    }

    /** Tick every running skill and the stun/cage timers. Called each fight tick. */
    private void skills(ServerLevel level) {
        // Stun counts down one per tick and shows a crit ring above the head every 10 ticks. While
        // it runs, modifyIncoming raises damage taken by half.
        if (stunned > 0) {
            stunned--;
            if (stunned % 10 == 0) ring(level, ParticleTypes.CRIT,
                    npc.getX(), npc.getY() + npc.getBbHeight() + 0.3, npc.getZ(), 0.5, 6);
        }
        // Navigation stops every tick while frozen, so the boss does not walk during a wind-up or
        // a stun.
        if (frozen()) npc.getNavigation().stop();
        // Bar membership is refreshed every 10 ticks rather than every tick.
        if (npc.tickCount % 10 == 0) {
            bar(level, channelBar);
            bar(level, shieldBar);
        }
        // All timed skills advance each tick, independently of the rotation. Several can overlap
        // only where their casts allow it.
        channelTick(level);
        sweepTick(level);
        vortexTick(level);
        meteorTick(level);
        rootTick(level);
        // The cage timer ticks only while a cage stands. At zero the cage blocks are removed.
        if (!cage.isEmpty() && --cageTicks <= 0) clearCage(level);
    }

    private void channelTick(ServerLevel level) {
        // No conjure running, so there is nothing to advance.
        if (channel == null) return;
        channelTicks++;
        // The wind-up lasts duration seconds, at least 20 ticks. Duration 3 gives 60 ticks.
        int max = Math.max(20, (int) (channel.duration * 20));
        if (channelBar != null) channelBar.setProgress(Math.min(1, channelTicks / (float) max));
        // The swirl is sent every 4 ticks. Its angle advances 0.3 radians per tick and its height
        // cycles over 20 ticks.
        if (channelTicks % 4 == 0) {
            // Conjuring swirl around the boss.
            double ang = channelTicks * 0.3;
            level.sendParticles(ParticleTypes.WITCH, npc.getX() + Math.cos(ang) * 1.2,
                    npc.getY() + 0.3 + (channelTicks % 20) / 10.0, npc.getZ() + Math.sin(ang) * 1.2,
                    2, 0, 0, 0, 0);
        }
        // After the first five ticks, losing every conjured add breaks the channel. The boss is
        // then stunned for 100 ticks and takes 1.5 times damage.
        if (channelTicks > 5 && tagged(channelTag()).isEmpty()) {
            // Minions all dead: the conjure collapses and the boss reels.
            endChannel();
            stunned = 100; // 5s
            play(level, SoundEvents.SHIELD_BREAK, 2, 0.6f);
            level.sendParticles(ParticleTypes.CRIT, npc.getX(), npc.getY() + 1, npc.getZ(),
                    40, 0.6, 0.8, 0.6, 0.2);
            return;
        }
        // The wind-up has not finished yet.
        if (channelTicks < max) return;
        // Completion: dismiss the minions and blast everyone nearby.
        Boss.Ability a = channel;
        endChannel();
        // Adds that survived the full wind-up are removed rather than left in the fight.
        for (Entity e : tagged(channelTag())) {
            level.sendParticles(ParticleTypes.POOF, e.getX(), e.getY() + 0.5, e.getZ(),
                    10, 0.3, 0.3, 0.3, 0.02);
            e.discard();
        }
        // Each player in radius takes the scaled hit and is thrown 1.2 outward horizontally and
        // 0.5 up. hurtMarked makes the server send the new velocity to that player's client.
        for (ServerPlayer p : nearby(a.radius)) {
            hit(p, damage(a));
            Vec3 push = p.position().subtract(npc.position())
                    .multiply(1, 0, 1).normalize().scale(1.2);
            p.push(push.x, 0.5, push.z);
            p.hurtMarked = true;
        }
        // Shockwave.
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, npc.getX(), npc.getY() + 1, npc.getZ(),
                2, 1, 0.5, 1, 0);
        // Sonic rings every 2 blocks out to the radius, with more particles on wider rings.
        for (int r = 2; r <= a.radius; r += 2)
            ring(level, ParticleTypes.SONIC_BOOM, npc.getX(), npc.getY() + 0.5, npc.getZ(), r, 12 + r * 2);
        play(level, SoundEvents.GENERIC_EXPLODE.value(), 4, 0.7f);
    }

    private void endChannel() {
        // Removing players first hides the bar on clients before the reference is dropped.
        // Clearing channel ends the busy state.
        if (channelBar != null) channelBar.removeAllPlayers();
        channelBar = null;
        channel = null;
    }

    private void sweepTick(ServerLevel level) {
        if (sweep == null) return;
        // The boss stays in place for the whole sweep.
        npc.getNavigation().stop();
        // Example: amount 3 turns 2.7 degrees per tick, a full circle in about 133 ticks. Amounts
        // below 1 still turn 0.9 degrees.
        sweepAngle += sweepDir * 0.9f * Math.max(1, sweep.amount);   // degrees per tick
        // Each reversal schedules the next one 30 to 99 ticks later. The cast itself sets the
        // first one 40 to 99 ticks out.
        if (--sweepTurn <= 0) {
            sweepDir = -sweepDir;
            sweepTurn = 30 + npc.getRandom().nextInt(70);
            play(level, SoundEvents.BEACON_POWER_SELECT, 1.5f, 1.4f);
        }
        double rad = Math.toRadians(sweepAngle);
        // Unit vector of the beam on the x/z plane. It is used for the along and sideways
        // distances below.
        double dx = Math.cos(rad), dz = Math.sin(rad);
        // Render the sweeping beam (every tick) for the client renderer.
        CompoundTag t = new CompoundTag();
        t.putFloat("angle", sweepAngle);
        t.putFloat("radius", sweep.radius);
        t.putString("particle", sweep.target);
        show("beam", t);
        for (ServerPlayer p : nearby(sweep.radius + 1)) {
            double px = p.getX() - npc.getX(), pz = p.getZ() - npc.getZ();
            // Example: beam at angle 0, so dx is 1 and dz is 0. A player offset 3 in x and 0.5 in
            // z gives along 3 and perp 0.5, which is a hit if the radius is at least 3.
            double along = px * dx + pz * dz;
            if (along < 0.3 || along > sweep.radius) continue;       // not in front / too far
            double perp = Math.abs(px * dz - pz * dx);               // distance from beam line
            if (perp > 0.7) continue;
            if (p.getY() - npc.getY() > 0.9) continue;               // players above the beam are missed
            Integer last = sweepHit.get(p.getUUID());
            if (last != null && sweepTicks - last < 10) continue;    // per-player i-frames
            sweepHit.put(p.getUUID(), sweepTicks);
            hit(p, damage(sweep));
            p.push(0, 0.25, 0);
            p.hurtMarked = true;
        }
        // The sweep ends after duration times 20 ticks, with no minimum.
        if (++sweepTicks >= sweep.duration * 20) sweep = null;
    }

    private void vortexTick(ServerLevel level) {
        if (vortex == null) return;
        npc.getNavigation().stop();
        // Players more than 1.5 blocks away are pulled 0.12 toward the boss each tick. Players
        // already close are left alone.
        for (ServerPlayer p : nearby(vortex.radius)) {
            Vec3 d = npc.position().subtract(p.position()).multiply(1, 0, 1);
            if (d.length() < 1.5) continue;
            Vec3 v = d.normalize().scale(0.12);
            p.push(v.x, 0.01, v.z);
            p.hurtMarked = true;
        }
        if (vortexTicks % 2 == 0) {
            // The ring shrinks from the radius toward the centre every 20 ticks. Radius 8 at tick
            // 10 gives 4, and the ring never drops below 0.5.
            double r = vortex.radius * (1 - (vortexTicks % 20) / 20.0);
            ring(level, ParticleTypes.PORTAL, npc.getX(), npc.getY() + 0.3, npc.getZ(), Math.max(0.5, r), 16);
        }
        // Detonation comes at duration times 20 ticks.
        if (++vortexTicks < vortex.duration * 20) return;
        // Detonate: damage + outward throw.
        Boss.Ability a = vortex;
        // The field is cleared before the blast, so busy ends this same tick.
        vortex = null;
        for (ServerPlayer p : nearby(a.radius)) {
            hit(p, damage(a));
            Vec3 push = p.position().subtract(npc.position())
                    .multiply(1, 0, 1).normalize().scale(1.4);
            p.push(push.x, 0.45, push.z);
            p.hurtMarked = true;
        }
        // One sweep-attack ring per block of radius.
        for (int r = 1; r <= a.radius; r++)
            ring(level, ParticleTypes.SWEEP_ATTACK, npc.getX(), npc.getY() + 0.4, npc.getZ(), r, 8 + r * 3);
        play(level, SoundEvents.GENERIC_EXPLODE.value(), 3, 1.2f);
    }

    private void meteorTick(ServerLevel level) {
        if (meteors.isEmpty()) return;
        Iterator<double[]> it = meteors.iterator();
        while (it.hasNext()) {
            double[] m = it.next();
            // The timer is lowered before the checks, so a meteor with 10 ticks strikes on its
            // tenth pass.
            m[3] -= 1;
            int kind = (int) m[5];
            // A warning ring of radius 2.5 shows every 5 ticks of remaining time. Its particle
            // depends on the kind.
            if ((int) m[3] % 5 == 0) {
                ring(level, kind == 1 ? ParticleTypes.ELECTRIC_SPARK
                                : kind == 2 ? ParticleTypes.FLAME : ParticleTypes.SMOKE,
                        m[0], m[1] + 0.1, m[2], 2.5, 20);
            }
            if (m[3] > 0) continue;
            // Removed through the iterator before its effects, so each meteor strikes once.
            it.remove();
            if (kind == 1) {
                LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
                if (bolt != null) {
                    bolt.moveTo(m[0], m[1], m[2]);
                    bolt.setVisualOnly(true);   // real bolts set things on fire
                    level.addFreshEntity(bolt);
                }
            } else if (kind == 2) {
                level.sendParticles(ParticleTypes.FLAME, m[0], m[1] + 0.5, m[2], 60, 1.2, 0.6, 1.2, 0.05);
                level.sendParticles(ParticleTypes.LAVA, m[0], m[1] + 0.5, m[2], 12, 1.0, 0.3, 1.0, 0);
                level.playSound(null, BlockPos.containing(m[0], m[1], m[2]),
                        SoundEvents.FIRECHARGE_USE, SoundSource.HOSTILE, 2, 0.8f);
            } else {
                level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, m[0], m[1] + 0.5, m[2], 1, 0, 0, 0, 0);
                level.playSound(null, BlockPos.containing(m[0], m[1], m[2]),
                        SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 2, 1);
            }
            // Spectators and creative players are skipped. Damage is the value fixed at cast time,
            // including the player scaling.
            for (ServerPlayer p : level.getPlayers(p -> !p.isSpectator() && !p.isCreative()
                    && p.distanceToSqr(m[0], m[1], m[2]) <= 7.25)) {           // ~2.7 block radius
                hit(p, (float) m[4]);
                // Fire meteors also set each hit player alight for 5 seconds.
                if (kind == 2) p.igniteForSeconds(5);
            }
        }
    }

    // --- root: pin a player in place (zero speed + jump strength) ---
    private static final net.minecraft.resources.ResourceLocation ROOT = NexNPC.id("boss_root");

    /**
     * The modifier adds -1 as a multiplier on the total, so the result is the value times zero.
     * This zeroes both speed and jump. It is added only if missing, so a repeat root only
     * refreshes the timer.
     */
    private void root(ServerPlayer p, int ticks) {
        for (Holder<Attribute> at : List.of(Attributes.MOVEMENT_SPEED, Attributes.JUMP_STRENGTH)) {
            var i = p.getAttribute(at);
            if (i != null && !i.hasModifier(ROOT))
                i.addTransientModifier(new AttributeModifier(ROOT, -1,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        rooted.put(p.getUUID(), ticks);
    }

    /**
     * Removes the shared ROOT modifier from both attributes. It is called when a root expires and
     * at cleanup.
     */
    private void unroot(ServerPlayer p) {
        for (Holder<Attribute> at : List.of(Attributes.MOVEMENT_SPEED, Attributes.JUMP_STRENGTH)) {
            var i = p.getAttribute(at);
            if (i != null) i.removeModifier(ROOT);
        }
    }

    /**
     * The count falls once per tick. Vine particles show every 10 counts.
     */
    private void rootTick(ServerLevel level) {
        if (rooted.isEmpty()) return;
        var it = rooted.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(e.getKey());
            // Players who are not online are dropped from the map without being unrooted.
            if (p == null) { it.remove(); continue; }
            if (e.getValue() % 10 == 0)
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                        Blocks.VINE.defaultBlockState()), p.getX(), p.getY() + 0.2, p.getZ(),
                        8, 0.3, 0.1, 0.3, 0);
            // A count of 1 or less ends the root. A 40-tick root releases on its 40th tick.
            if (e.getValue() <= 1) { unroot(p); it.remove(); }
            else e.setValue(e.getValue() - 1);
        }
    }

    // --- cage: block box around players, cleared on timeout or cleanup ---
    private void clearCage(ServerLevel level) {
        // Positions that no longer hold the cage block, such as ones broken and rebuilt, are left
        // as they are. Matching ones are destroyed without drops.
        for (BlockPos pos : cage)
            if (cageState != null && level.getBlockState(pos).is(cageState.getBlock()))
                level.destroyBlock(pos, false);
        cage.clear();
    }

    /** Snapshot tag of the live cage, or null if there is none. */
    CompoundTag cageTag() {
        // Records the block id and each position packed as a long. Returns null if no cage stands.
        if (cage.isEmpty() || cageState == null) return null;
        CompoundTag t = new CompoundTag();
        t.putString("block", BuiltInRegistries.BLOCK.getKey(cageState.getBlock()).toString());
        t.putLongArray("pos", cage.stream().mapToLong(BlockPos::asLong).toArray());
        return t;
    }

    /** Adopt a saved cage; its blocks are removed on the next tick. */
    void pendingCage(CompoundTag t) {
        // The tag is only stored here. tick acts on it first thing next tick, when a server level
        // is at hand.
        pendingCage = t;
    }

    private void releasePending(ServerLevel level) {
        CompoundTag t = pendingCage;
        // Cleared before use, so a saved cage is processed once even if its block id is bad.
        pendingCage = null;
        net.minecraft.resources.ResourceLocation rl =
                net.minecraft.resources.ResourceLocation.tryParse(t.getString("block"));
        // An unknown block id leaves the saved positions untouched.
        Block b = rl == null ? null : BuiltInRegistries.BLOCK.getOptional(rl).orElse(null);
        if (b == null) return;
        for (long l : t.getLongArray("pos")) {
            BlockPos pos = BlockPos.of(l);
            // Unloaded positions are skipped and are not retried later.
            if (level.isLoaded(pos) && level.getBlockState(pos).is(b))
                level.destroyBlock(pos, false);
        }
    }

    /**
     * Zeroes the shield and removes its bar. The sound and burst play only on a server level.
     */
    private void breakShield() {
        shield = 0;
        if (shieldBar != null) shieldBar.removeAllPlayers();
        shieldBar = null;
        if (npc.level() instanceof ServerLevel level) {
            play(level, SoundEvents.SHIELD_BREAK, 2, 0.8f);
            level.sendParticles(ParticleTypes.ENCHANTED_HIT, npc.getX(), npc.getY() + 1, npc.getZ(),
                    40, 0.6, 0.8, 0.6, 0.3);
        }
    }

    /** Full skill-state teardown for reset/death (bars, effects, cage). */
    void cleanup(ServerLevel level) {
        // Ends every timed skill and visual so nothing from the fight keeps ticking after a reset
        // or death.
        endChannel();
        sweep = null;
        vortex = null;
        meteors.clear();
        stunned = 0;
        shield = 0;
        if (shieldBar != null) shieldBar.removeAllPlayers();
        shieldBar = null;
        // Online rooted players get their modifiers removed before the map is cleared.
        for (UUID id : rooted.keySet()) {
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
            if (p != null) unroot(p);
        }
        rooted.clear();
        clearCage(level);
        // Decoys from ILLUSION are removed. Other minions are handled by reset and died.
        for (Entity e : tagged(illusionTag())) e.discard();
        if (enraged) {
            // Passing 0 to modifier only removes the enrage bonuses.
            modifier(Attributes.ATTACK_DAMAGE, ENRAGE_DAMAGE, 0);
            modifier(Attributes.MOVEMENT_SPEED, ENRAGE_SPEED, 0);
        }
        enraged = false;
        // Zeroing fightTicks makes ENRAGE wait its full delay again next fight.
        fightTicks = 0;
    }

    /** Cast one new-kind skill. Returns false to let the fight roll again. */
    private boolean skill(ServerLevel level, Boss.Ability a, LivingEntity target, double dist) {
        // A false return leaves the ability's cooldown and the gap untouched, so tick goes on to
        // the next ability in the list.
        switch (a.type) {
            case CHANNEL -> {
                if (busy()) return false;
                // The channel tag lets channelTick see whether any conjured add is still alive.
                summonInto(level, a, target, channelTag());
                channel = a;
                channelTicks = 0;
                channelBar = new ServerBossEvent(Component.translatable(NexNPC.key("boss.channel_bar"),
                        npc.settings().displayName()),
                        BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);
                channelBar.setProgress(0);
                bar(level, channelBar);
                // The boss stands still for the wind-up.
                npc.getNavigation().stop();
                play(level, SoundEvents.EVOKER_PREPARE_SUMMON, 2, 0.8f);
                return true;
            }
            case SWEEP -> {
                if (busy()) return false;
                // With a home set, the boss sweeps from home. Without one it sweeps where it
                // stands.
                npc.settings().home().ifPresent(h -> npc.teleportTo(h.getX() + 0.5, h.getY(), h.getZ() + 0.5));
                sweep = a;
                sweepTicks = 0;
                // Random starting heading and direction, then the first reversal 40 to 99 ticks
                // in.
                sweepAngle = npc.getRandom().nextFloat() * 360;
                sweepDir = npc.getRandom().nextBoolean() ? 1 : -1;
                sweepTurn = 40 + npc.getRandom().nextInt(60);
                // Clears hit times from any earlier sweep, because sweepTicks restarts at 0.
                sweepHit.clear();
                play(level, SoundEvents.BEACON_ACTIVATE, 2, 1.2f);
                return true;
            }
            case METEOR -> {
                // Copied so the shuffle does not touch the list that nearby returned.
                List<ServerPlayer> ps = new ArrayList<>(nearby(a.radius));
                if (ps.isEmpty()) return false;
                Collections.shuffle(ps);
                // Target "lightning" maps to 1, "fire" to 2, and anything else to a plain falling
                // blast, 0.
                int kind = "lightning".equals(a.target) ? 1 : "fire".equals(a.target) ? 2 : 0;
                // The first meteors land exactly on distinct shuffled players. Extras wrap around
                // and scatter up to 4 blocks. Example: amount 5 with 2 players places exact hits
                // on both, then three offset strikes on players 0, 1 and 0.
                for (int i = 0; i < a.amount; i++) {
                    ServerPlayer p = ps.get(i % ps.size());
                    double ox = i < ps.size() ? 0 : (npc.getRandom().nextDouble() * 2 - 1) * 4;
                    double oz = i < ps.size() ? 0 : (npc.getRandom().nextDouble() * 2 - 1) * 4;
                    meteors.add(new double[]{p.getX() + ox, p.getY(), p.getZ() + oz,
                            Math.max(10, a.duration * 20), damage(a), kind});
                }
                return true;
            }
            case CHAIN -> {
                // dist is a squared distance, so this limits the first hop to 24 blocks.
                if (dist > 24 * 24) return false;
                LivingEntity cur = target;
                Vec3 from = npc.getEyePosition();
                Set<LivingEntity> done = new HashSet<>();
                float dmg = damage(a);
                // Each hop deals 75% of the previous one. Power 8 gives 8, then 6, then 4.5.
                for (int i = 0; i < a.amount && cur != null; i++) {
                    Vec3 to = cur.position().add(0, cur.getBbHeight() / 2, 0);
                    line(level, ParticleTypes.ELECTRIC_SPARK, from, to);
                    hit(cur, dmg);
                    done.add(cur);
                    from = to;
                    dmg *= 0.75f;
                    LivingEntity c = cur;
                    // The next link is the nearest player not yet hit within 6 blocks of the last.
                    // The chain stops early when there is none. The first link can be any living
                    // target.
                    cur = level.getPlayers(p -> !p.isSpectator() && !p.isCreative()
                                    && !done.contains(p) && p.distanceToSqr(c) < 36)
                            .stream().min(Comparator.comparingDouble(p -> p.distanceToSqr(c)))
                            .orElse(null);
                }
                play(level, SoundEvents.TRIDENT_THUNDER.value(), 1.5f, 1.4f);
                return true;
            }
            case VORTEX -> {
                // Refused while another wind-up runs or no player is in range.
                if (busy() || nearby(a.radius).isEmpty()) return false;
                vortex = a;
                vortexTicks = 0;
                play(level, SoundEvents.PORTAL_TRIGGER, 1.5f, 0.6f);
                return true;
            }
            case LAUNCH -> {
                List<ServerPlayer> ps = nearby(a.radius);
                if (ps.isEmpty()) return false;
                for (ServerPlayer p : ps) {
                    // Lift only, with no damage. Power 4 gives 0.8 upward.
                    p.push(0, 0.6 + a.power * 0.05, 0);
                    p.hurtMarked = true;
                }
                ring(level, ParticleTypes.CLOUD, npc.getX(), npc.getY() + 0.2, npc.getZ(), a.radius, 30);
                play(level, SoundEvents.RAVAGER_ROAR, 2, 1.2f);
                return true;
            }
            case SHIELD -> {
                // One shield at a time. Its strength is the power, at least 1 point, and absorb
                // drains it.
                if (shield > 0) return false;
                shieldMax = shield = Math.max(1, a.power);
                shieldBar = new ServerBossEvent(Component.translatable(NexNPC.key("boss.shield_bar"),
                        npc.settings().displayName()),
                        BossEvent.BossBarColor.BLUE, BossEvent.BossBarOverlay.NOTCHED_10);
                shieldBar.setProgress(1);
                bar(level, shieldBar);
                level.sendParticles(ParticleTypes.ENCHANT, npc.getX(), npc.getY() + 1, npc.getZ(),
                        60, 0.8, 1, 0.8, 0.5);
                play(level, SoundEvents.BEACON_POWER_SELECT, 2, 0.8f);
                return true;
            }
            case ILLUSION -> {
                // Refused while any decoy from an earlier wave is still alive.
                if (!tagged(illusionTag()).isEmpty()) return false;   // one wave at a time
                CompoundTag snap = Clones.snapshot(npc);
                // The decoy stats start from the boss's own stats. They are then stripped of boss
                // config, drops, XP, respawn and the bar, and left with 1 health, no regen and 30%
                // melee.
                NpcStats st = NpcStats.fromTag(npc.stats().toTag());
                st.boss = new CompoundTag();
                st.drops = new ListTag();
                st.xpMin = st.xpMax = 0;
                st.respawn = NpcStats.RespawnMode.NEVER;
                st.flags.remove(NpcStats.Flag.BOSS_BAR);
                st.set(NpcStats.Stat.HEALTH, 1);
                st.set(NpcStats.Stat.REGEN_IDLE, 0);
                st.set(NpcStats.Stat.REGEN_COMBAT, 0);
                st.set(NpcStats.Stat.MELEE_DAMAGE, st.get(NpcStats.Stat.MELEE_DAMAGE) * 0.3);
                // The real boss takes one random slot on the ring; decoys fill the rest.
                Vec3 old = npc.position();
                // One more slot than decoys. Amount 3 gives 4 slots 90 degrees apart on a 4-block
                // ring. The boss takes one at random and the other three are decoys.
                int n = Math.max(1, a.amount);
                int real = npc.getRandom().nextInt(n + 1);
                for (int i = 0; i <= n; i++) {
                    double ang = Math.PI * 2 * i / (n + 1);
                    Vec3 at = old.add(Math.cos(ang) * 4, 0, Math.sin(ang) * 4);
                    level.sendParticles(ParticleTypes.POOF, at.x, at.y + 1, at.z, 12, 0.3, 0.6, 0.3, 0.02);
                    if (i == real) {
                        npc.teleportTo(at.x, at.y, at.z);
                        continue;
                    }
                    // If creation fails, that slot stays empty.
                    NexNpc c = NexNPC.NPC.get().create(level);
                    if (c == null) continue;
                    // Each decoy loads its own copy of the snapshot.
                    c.load(snap.copy());
                    c.applyStats(st);
                    c.overrideModel(npc.modelOverride());
                    // Decoy lifetime is set in ticks, at least 20.
                    c.illusion = Math.max(20, (int) (a.duration * 20));
                    // The minion tag makes decoys count for SUMMON caps and shielded. The illusion
                    // tag keeps DRAIN from eating them and lets cleanup find them.
                    c.addTag(minionTag());
                    c.addTag(illusionTag());
                    c.moveTo(at.x, at.y, at.z, npc.getYRot(), 0);
                    level.addFreshEntity(c);
                    // Health is set again after spawning, so the decoy starts at 1.
                    c.setHealth(1);
                    c.setTarget(target);
                }
                play(level, SoundEvents.ILLUSIONER_MIRROR_MOVE, 2, 1);
                return true;
            }
            case DRAIN -> {
                // Each player in range heals the boss by the raw power, without player scaling.
                // Example: two players and power 4 heal 8.
                float healed = 0;
                for (ServerPlayer p : nearby(a.radius)) {
                    line(level, ParticleTypes.DAMAGE_INDICATOR, p.position().add(0, 1, 0),
                            npc.position().add(0, 1, 0));
                    hit(p, damage(a));
                    healed += a.power;
                }
                // With the flag, every living non-decoy minion is consumed and its current health
                // added to the heal.
                if (a.flag) {
                    for (Entity e : minions()) {
                        if (!(e instanceof LivingEntity l) || e.getTags().contains(illusionTag())) continue;
                        line(level, ParticleTypes.DAMAGE_INDICATOR, l.position().add(0, 1, 0),
                                npc.position().add(0, 1, 0));
                        healed += l.getHealth();
                        level.sendParticles(ParticleTypes.POOF, l.getX(), l.getY() + 0.5, l.getZ(),
                                8, 0.3, 0.3, 0.3, 0.02);
                        l.discard();
                    }
                }
                // Nobody drained and nothing consumed means the cast fails.
                if (healed <= 0) return false;
                npc.heal(healed);
                level.sendParticles(ParticleTypes.HEART, npc.getX(), npc.getY() + npc.getBbHeight() + 0.3,
                        npc.getZ(), 6, 0.4, 0.2, 0.4, 0);
                play(level, SoundEvents.WITCH_DRINK, 2, 0.7f);
                return true;
            }
            case ENRAGE -> {
                // Fires at most once per fight, and only after fightTicks reach duration times 20.
                if (enraged || fightTicks < a.duration * 20) return false;
                enraged = true;
                // Power is a percent. Power 50 adds 50% attack damage and 25% movement speed.
                modifier(Attributes.ATTACK_DAMAGE, ENRAGE_DAMAGE, a.power / 100.0);
                modifier(Attributes.MOVEMENT_SPEED, ENRAGE_SPEED, a.power / 200.0);
                level.sendParticles(ParticleTypes.ANGRY_VILLAGER, npc.getX(), npc.getY() + 1.5, npc.getZ(),
                        20, 0.6, 0.6, 0.6, 0);
                play(level, SoundEvents.RAVAGER_ROAR, 3, 0.7f);
                return true;
            }
            case CAGE -> {
                // Only one cage stands at a time.
                if (!cage.isEmpty()) return false;
                net.minecraft.resources.ResourceLocation rl =
                        net.minecraft.resources.ResourceLocation.tryParse(a.target);
                // A bad or air block id falls back to iron bars.
                BlockState state = (rl == null ? Optional.<Block>empty()
                        : BuiltInRegistries.BLOCK.getOptional(rl))
                        .map(Block::defaultBlockState).filter(s -> !s.isAir())
                        .orElse(Blocks.IRON_BARS.defaultBlockState());
                // With the flag, every nearby player is caged. Otherwise only the current target,
                // and only if it is a player within the radius.
                List<ServerPlayer> ps = a.flag ? nearby(a.radius)
                        : (target instanceof ServerPlayer sp && dist <= a.radius * a.radius
                                ? List.of(sp) : List.of());
                for (ServerPlayer p : ps) {
                    BlockPos c = p.blockPosition();
                    // Centring the player on the block keeps them inside the 3x3 ring.
                    p.teleportTo(c.getX() + 0.5, c.getY(), c.getZ() + 0.5);
                    for (int dx = -1; dx <= 1; dx++)
                        for (int dz = -1; dz <= 1; dz++)
                            for (int dy = 0; dy <= 2; dy++) {
                                // The loop fills the 3x3x3 box around the player, including a roof
                                // above the head. Only air is replaced, so existing blocks are
                                // never overwritten or listed.
                                if (dx == 0 && dz == 0 && dy < 2) continue;   // leave the player's column open
                                BlockPos pos = c.offset(dx, dy, dz);
                                if (level.getBlockState(pos).isAir()) {
                                    level.setBlock(pos, state, 3);
                                    cage.add(pos);
                                }
                            }
                }
                // Nothing placed means the cast fails, so no timer starts.
                if (cage.isEmpty()) return false;
                cageState = state;
                cageTicks = Math.max(20, (int) (a.duration * 20));
                play(level, SoundEvents.IRON_DOOR_CLOSE, 2, 0.6f);
                return true;
            }
            case ROOT -> {
                List<ServerPlayer> ps = nearby(a.radius);
                if (ps.isEmpty()) return false;
                // Every player in range is rooted for duration seconds, at least 10 ticks.
                for (ServerPlayer p : ps) root(p, Math.max(10, (int) (a.duration * 20)));
                play(level, SoundEvents.GRASS_BREAK, 2, 0.6f);
                return true;
            }
            case PULL -> {
                // Picks the farthest player beyond 4 blocks but within the radius. Closer players
                // cannot be pulled.
                ServerPlayer far = nearby(a.radius).stream()
                        .filter(p -> p.distanceToSqr(npc) > 16)
                        .max(Comparator.comparingDouble(p -> p.distanceToSqr(npc)))
                        .orElse(null);
                if (far == null) return false;
                line(level, ParticleTypes.CRIT, npc.getEyePosition(), far.position().add(0, 1, 0));
                // The pull follows the full 3D direction to the boss, but its vertical part is
                // replaced by a fixed 0.35 lift.
                Vec3 v = npc.position().subtract(far.position()).normalize()
                        .scale(0.7 + a.power * 0.08);
                far.push(v.x, 0.35, v.z);
                far.hurtMarked = true;
                play(level, SoundEvents.FISHING_BOBBER_RETRIEVE, 2, 0.8f);
                return true;
            }
            case DARKNESS -> {
                List<ServerPlayer> ps = nearby(a.radius);
                if (ps.isEmpty()) return false;
                // Effect length is duration seconds, at least 20 ticks. With the flag, blindness
                // is added.
                int t = Math.max(20, (int) (a.duration * 20));
                for (ServerPlayer p : ps) {
                    p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, t, 0), npc);
                    if (a.flag) p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, t, 0), npc);
                }
                level.sendParticles(ParticleTypes.LARGE_SMOKE, npc.getX(), npc.getY() + 1, npc.getZ(),
                        80, a.radius / 3.0f, 1, a.radius / 3.0f, 0.02);
                play(level, SoundEvents.WITHER_AMBIENT, 2, 0.5f);
                return true;
            }
            default -> {
                // Kinds not handled here always fail.
                return false;
            }
        }
    }

    BossBrain(NexNpc npc) {
        this.npc = npc;
    }

    void set(Boss value) {
        boss = value;
        // -1 is below every phase index, so the first fight tick enters whichever phase health
        // calls for.
        phase = -1;
    }

    public Boss boss() {
        return boss;
    }

    /** True while a fight is in progress (health already scaled, damage tracked, boss bar on). */
    boolean fighting() {
        return fighting;
    }

    /** True when the boss behaviour is enabled. */
    boolean active() {
        return boss.enabled;
    }

    /** True while the fight is paused — cutscene window or a wind-up skill. */
    boolean frozen() {
        // A cutscene or a wind-up or stun. skills stops navigation while it holds.
        return transition > 0 || busy();
    }

    /** Ship a self-animated cutscene display to every client tracking this NPC. */
    private void show(String kind, CompoundTag data) {
        // The caller's tag is copied so adding "kind" leaves the original unchanged.
        CompoundTag t = data.copy();
        t.putString("kind", kind);
        PacketDistributor.sendToPlayersTrackingEntity(npc, new CineNet.Cine(npc.getId(), t));
    }

    private Boss.Phase current() {
        // Null before the first enter (phase -1) or if the index no longer fits the phase list.
        return phase >= 0 && phase < boss.phases.size() ? boss.phases.get(phase) : null;
    }

    private String minionTag() {
        return "nexnpc_minion_" + npc.getUUID();
    }

    /** Scale incoming boss damage by the phase's resistance and any stun. */
    float modifyIncoming(float amount) {
        // Example: resist 40 while stunned gives amount times 0.6 times 1.5, so 0.9 of the hit.
        Boss.Phase p = current();
        if (p != null) amount *= 1.0f - p.resist / 100f;
        if (stunned > 0) amount *= 1.5f;          // reeling after a broken conjure
        return amount;
    }

    /** True while a flagged summon ability of the phase has minions alive. */
    boolean shielded() {
        // True if the current phase has any flagged SUMMON ability and any minion-tagged entity is
        // alive. Conjured adds and decoys count too. Off the server it is always false.
        Boss.Phase p = current();
        if (p == null || !(npc.level() instanceof ServerLevel)) return false;
        for (Boss.Ability a : p.abilities)
            if (a.type == Boss.AbilityType.SUMMON && a.flag && !minions().isEmpty())
                return true;
        return false;
    }

    private List<Entity> minions() {
        String tag = minionTag();
        return npc.level().getEntities((Entity) null, npc.getBoundingBox().inflate(64),
                e -> e.isAlive() && e.getTags().contains(tag));
    }

    /** Track how much damage each player deals. */
    void onHurt(Entity attacker, float amount) {
        // Only player hits are recorded. Amounts are added per player by merge, so repeat hits add
        // up.
        if (attacker instanceof ServerPlayer p) damageBy.merge(p.getUUID(), amount, Float::sum);
    }

    private double fightRadius() {
        // Example: arena 20 gives 36. No arena gives 48.
        return boss.arena > 0 ? boss.arena + 16 : 48;
    }

    private List<ServerPlayer> nearby(double r) {
        // Assumes a server level. Spectators, creative players and dead players are skipped, and
        // the range is inclusive.
        return ((ServerLevel) npc.level()).getPlayers(p -> !p.isSpectator() && !p.isCreative()
                && p.isAlive() && p.distanceToSqr(npc) <= r * r);
    }

    static final class BossBarDefaults {
        /**
         * Colour and style restored to the main bar on reset, after phases have changed them.
         */
        static final BossEvent.BossBarColor COLOR = BossEvent.BossBarColor.RED;
        static final BossEvent.BossBarOverlay STYLE = BossEvent.BossBarOverlay.NOTCHED_10;
    }

    /**
     * Each bonus has its own fixed id, so modifier replaces it rather than stacking a second copy.
     */
    private static final ResourceLocation HEALTH = NexNPC.id("boss_health");
    private static final ResourceLocation DAMAGE = NexNPC.id("boss_damage");
    private static final ResourceLocation SPEED = NexNPC.id("boss_speed");
    private static final ResourceLocation PLAYERS = NexNPC.id("boss_players");

    void tick(ServerBossEvent bar) {
        // Does nothing off the server or while the NPC is dying.
        if (!(npc.level() instanceof ServerLevel level) || npc.isDeadOrDying()) return;
        // A saved cage is cleared before anything else this tick.
        if (pendingCage != null) releasePending(level);
        long now = level.getGameTime();
        // Example: reset 30 ends the fight 600 ticks after the last active tick. A queued reset
        // fires at once.
        if (pendingReset || (fighting && now - lastActive >= boss.reset * 20L)) {
            pendingReset = false;
            reset(level, bar);                                     // left (or timed out): relocate, heal, reset
            return;
        }
        LivingEntity target = npc.getTarget();
        // Gaining any target starts the fight.
        if (!fighting && target != null) start(level);             // player engaged
        if (fighting) {
            // A living target keeps the fight active while a player is within the fight
            // radius, checked every tenth tick.
            if (target != null && target.isAlive()
                    && npc.tickCount % 10 == 0 && !nearby(fightRadius()).isEmpty())
                lastActive = now;
            // Leash applies only when an arena radius is set.
            if (boss.arena > 0) leash();
            // Music runs every 10 ticks, which is why music steps its timers by 10.
            if (npc.tickCount % 10 == 0) music(level);
        }
        if (!fighting) return;
        // Health as a percent, with max health floored at 1. 150 of 300 gives 50.
        float pct = npc.getHealth() / Math.max(1, npc.getMaxHealth()) * 100f;
        int next = boss.phaseFor(pct);
        // Phases only move forward. Healing back above a threshold never returns to an earlier
        // phase.
        if (next != phase && next > phase) enter(level, next, bar);

        Boss.Phase p = current();
        if (p == null) return;
        // Swirling particle aura around the boss, per fx flagged with one.
        if (++auraTick >= 10) {
            auraTick = 0;
            if (p.show.fx.stream().anyMatch(f -> f.aura))
                show("aura", p.show.write());
        }
        if (transition > 0) {
            // Hold the boss in place for the cutscene.
            transition--;
            npc.getNavigation().stop();
            npc.setDeltaMovement(0, npc.getDeltaMovement().y, 0);
            return;                                                // freeze through the cutscene
        }
        // Phase regen applies once a second, and only when below max health.
        if (npc.tickCount % 20 == 0 && p.regen > 0 && npc.getHealth() < npc.getMaxHealth())
            npc.heal(p.regen);

        // A pending AREA counts down through area.
        if (areaTicks >= 0) area(level);
        // Counts only ticks outside cutscenes. ENRAGE compares its delay against it.
        fightTicks++;
        skills(level);
        // A live skill keeps the boss rooted; rotation resumes once it resolves.
        if (busy()) return;

        // Cooldowns and the gap pause while a skill runs or the target is gone.
        if (target == null || !target.isAlive() || !fighting) return;
        if (gap > 0) gap--;
        for (int i = 0; i < cooldowns.length; i++)
            if (cooldowns[i] > 0) cooldowns[i]--;
        // Abilities are tried every 10 ticks in list order. The first to succeed takes its
        // cooldown and sets the 40-tick gap, so earlier entries have priority.
        if (gap <= 0 && npc.tickCount % 10 == 0) {
            for (int i = 0; i < p.abilities.size() && i < cooldowns.length; i++) {
                if (cooldowns[i] > 0) continue;
                if (use(level, p.abilities.get(i), target)) {
                    // The cooldown is given in seconds.
                    cooldowns[i] = p.abilities.get(i).cooldown * 20;
                    gap = 40;     // 2s refractory: no chain-firing the whole kit at once
                    break;
                }
            }
        }
    }

    /** A player engaged the boss: snapshot the gear, scale health + damage, reset the music loop. */
    private void start(ServerLevel level) {
        fighting = true;
        lastActive = level.getGameTime();
        fightTicks = 0;
        enraged = false;
        damageBy.clear();
        // Only non-empty slots are saved. reset restores from this and clears slots missing from
        // it.
        originalEquipment = new CompoundTag();
        for (String slot : Boss.SLOTS) {
            ItemStack s = npc.getItemBySlot(EquipmentSlot.byName(slot));
            if (!s.isEmpty()) originalEquipment.put(slot, s.save(level.registryAccess()));
        }
        // Counts eligible players in the fight radius, at least 1, when the fight starts. Later
        // arrivals do not rescale it.
        int players = Math.max(1, nearby(fightRadius()).size());
        // Example: healthPerPlayer 50 with 3 players gives +1.0, which doubles max health.
        double hp = boss.healthPerPlayer / 100.0 * (players - 1);
        modifier(Attributes.MAX_HEALTH, HEALTH, hp);
        // Example: damagePerPlayer 25 with 3 players gives 1.5. Abilities are scaled through
        // damage(), and melee gets a +0.5 modifier.
        playerDamage = 1f + boss.damagePerPlayer / 100f * (players - 1);
        modifier(Attributes.ATTACK_DAMAGE, PLAYERS, playerDamage - 1f);
        // A full heal after the scaled max health is set.
        npc.setHealth(npc.getMaxHealth());
        // Zero makes the first music call start the track at once.
        musicTicks = 0;
    }

    /**
     * Reset the fight (engagement lost or timed out): restore equipment/look, drop the
     * bonuses, kill minions, heal, teleport home and stop music.
     */
    void reset(ServerLevel level, ServerBossEvent bar) {
        // cleanup runs first, so skill state and the enrage bonuses go before the rest.
        cleanup(level);
        fighting = false;
        phase = -1;
        // Reset mid-cutscene: tell clients to stop it.
        if (transition > 0) show("stop", new CompoundTag());
        transition = 0;
        damageBy.clear();
        areaTicks = -1;
        // All tagged minions are removed, not just conjured adds and decoys.
        for (Entity e : minions()) e.discard();
        // Zero values remove the scaling and phase modifiers. Max health is clamped before the
        // heal below.
        modifier(Attributes.MAX_HEALTH, HEALTH, 0);
        modifier(Attributes.ATTACK_DAMAGE, DAMAGE, 0);
        modifier(Attributes.MOVEMENT_SPEED, SPEED, 0);
        modifier(Attributes.ATTACK_DAMAGE, PLAYERS, 0);
        playerDamage = 1f;
        if (originalEquipment != null) {
            for (String slot : Boss.SLOTS) {
                ItemStack s = originalEquipment.contains(slot)
                        ? ItemStack.parseOptional(level.registryAccess(), originalEquipment.getCompound(slot))
                        : ItemStack.EMPTY;
                npc.setItemSlot(EquipmentSlot.byName(slot), s);
            }
            originalEquipment = null;
        }
        // An empty string clears any phase model override.
        npc.overrideModel("");
        npc.setHealth(npc.getMaxHealth());
        npc.setTarget(null);
        stopMusic(level);
        // The main bar gets back its default look after phase colours.
        if (bar != null) {
            bar.setColor(BossBarDefaults.COLOR);
            bar.setOverlay(BossBarDefaults.STYLE);
        }
        // Without a home, the boss stays where it is.
        npc.settings().home().ifPresent(h -> npc.teleportTo(h.getX() + 0.5, h.getY(), h.getZ() + 0.5));
    }

    // --- fight timers and phase effects ---
    private int fightTicks;
    /**
     * Set by ENRAGE. cleanup removes its modifiers only while this is true.
     */
    private boolean enraged;
    private int stunned;             // reeling after a broken conjure
    /**
     * Null when no fight snapshot exists. start fills it, and reset and restoreOriginals clear it.
     */
    private CompoundTag originalEquipment;
    private static final ResourceLocation ENRAGE_DAMAGE = NexNPC.id("boss_enrage_damage");
    private static final ResourceLocation ENRAGE_SPEED = NexNPC.id("boss_enrage_speed");

    /** Snapshot of the pre-fight equipment, or null if none was taken. */
    CompoundTag originals() {
        // The snapshot is wrapped under "equipment", the key restoreOriginals reads.
        if (originalEquipment == null) return null;
        CompoundTag t = new CompoundTag();
        t.put("equipment", originalEquipment.copy());
        return t;
    }

    /** Full fight reset on the next server tick. */
    void pendingReset() {
        // Only a flag here. tick does the reset on its next run, where a level and bar are at
        // hand.
        pendingReset = true;
    }

    /** Restore a saved snapshot (model + equipment) on the boss. */
    void restoreOriginals(CompoundTag t) {
        // Settings are rebuilt only when a saved model differs from the current one.
        if (t.contains("model") && !t.getString("model").equals(npc.settings().model()))
            npc.apply(withModel(npc.settings(), t.getString("model")));
        if (t.contains("equipment")) {
            CompoundTag eq = t.getCompound("equipment");
            // Slots missing from the saved tag are cleared to empty.
            for (String slot : Boss.SLOTS) {
                ItemStack s = eq.contains(slot)
                        ? ItemStack.parseOptional(npc.level().registryAccess(), eq.getCompound(slot))
                        : ItemStack.EMPTY;
                npc.setItemSlot(EquipmentSlot.byName(slot), s);
            }
        }
        // Dropped so a later reset does not reapply a stale snapshot.
        originalEquipment = null;
        npc.overrideModel("");
    }

    /** Everyone who damaged the boss this fight. */
    public Set<UUID> participants() {
        // The key set of damageBy. start and reset clear the map, which empties it.
        return damageBy.keySet();
    }

    /** The boss died: clean up (minions gone, music stopped, next engagement re-arms). */
    void died(ServerLevel level) {
        // Same teardown as reset, minus the heal, the teleport home and the modifier and equipment
        // restore.
        cleanup(level);
        // Tell clients to stop a running cutscene.
        if (transition > 0) show("stop", new CompoundTag());
        transition = 0;
        for (Entity e : minions()) e.discard();
        stopMusic(level);
        fighting = false;
    }

    private void enter(ServerLevel level, int index, ServerBossEvent bar) {
        phase = index;
        Boss.Phase p = current();
        // An index with no phase changes only the stored index.
        if (p == null) return;
        // Stagger the initial cooldowns so the abilities don't all fire at once.
        cooldowns = new int[p.abilities.size()];
        // Staggered start: the first ability waits 40 ticks, the next 60, then 80, and so on.
        for (int i = 0; i < cooldowns.length; i++) cooldowns[i] = 40 + i * 20;
        // Phase damage and speed are multipliers. 1.5 adds 50%, and 1.0 removes the bonus.
        modifier(Attributes.ATTACK_DAMAGE, DAMAGE, p.damage - 1f);
        modifier(Attributes.MOVEMENT_SPEED, SPEED, p.speed - 1f);
        // Only slots the phase lists with a non-empty item are replaced. Other gear stays.
        for (String slot : Boss.SLOTS) {
            if (p.equipment.contains(slot)) {
                ItemStack s = ItemStack.parseOptional(level.registryAccess(), p.equipment.getCompound(slot));
                if (!s.isEmpty()) npc.setItemSlot(EquipmentSlot.byName(slot), s);
            }
        }
        if (!p.model.isEmpty()) npc.overrideModel(p.model);
        if (bar != null) {
            bar.setColor(p.barColor);
            bar.setOverlay(p.barStyle);
        }
        // Entry fanfare: line, sound, cutscene and knockback.
        if (index > 0 || fighting) {
            if (!p.line.isBlank()) npc.sayText(p.line);
            SoundEvent s = sound(p.sound);
            if (s != null) level.playSound(null, npc.blockPosition(), s, SoundSource.HOSTILE, 3, 1);
            Boss.Show sh = p.show;
            if (sh.empty())
                level.sendParticles(ParticleTypes.EXPLOSION, npc.getX(), npc.getY() + 1, npc.getZ(), 3, 0.5, 0.5, 0.5, 0);
            else
                show("enter", sh.write());
            // Pause seconds become freeze ticks. A zero pause leaves the boss free to act.
            transition = (int) (sh.pause * 20);
            if (transition > 0) npc.getNavigation().stop();
            // Enter push: send players scrambling away from the flash.
            if (sh.push > 0) {
                // Example: push 3 reaches 6 blocks, throws 1.15 horizontally and lifts 0.5.
                for (ServerPlayer pl : nearby(Math.max(4, sh.push * 2))) {
                    Vec3 d = pl.position().subtract(npc.position()).multiply(1, 0, 1);
                    // A player exactly on the boss is pushed along +x, since a zero vector has no
                    // direction.
                    if (d.lengthSqr() < 0.01) d = new Vec3(1, 0, 0);
                    d = d.normalize().scale(0.4 + sh.push * 0.25);
                    pl.push(d.x, 0.35 + sh.push * 0.05, d.z);
                    pl.hurtMarked = true;
                }
            }
        }
    }

    /** Copy of the settings with a different model. */
    private static NpcSettings withModel(NpcSettings s, String model) {
        // Keeps every setting except the model, which is swapped in.
        return new NpcSettings(s.name(), s.title(), s.skinMode(), s.skin(), s.slim(), s.scale(),
                s.motion(), s.lookAtPlayers(), s.nameVisibility(), s.invulnerable(), s.dialogs(),
                model, s.parts(), s.colors(), s.voice());
    }

    /** Replace a multiplier modifier by id, clamping current health under a lowered max. */
    private void modifier(Holder<Attribute> attribute, ResourceLocation id, double value) {
        // Removing first means each id holds one modifier at most. A near-zero value leaves it
        // removed.
        var a = npc.getAttribute(attribute);
        if (a == null) return;
        a.removeModifier(id);
        if (Math.abs(value) > 0.0001)
            a.addPermanentModifier(new AttributeModifier(id, value, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        // Lowering max health can leave current health above it, so health is clamped.
        if (attribute == Attributes.MAX_HEALTH && npc.getHealth() > npc.getMaxHealth())
            npc.setHealth(npc.getMaxHealth());
    }

    /** Stop the boss wandering past its leash; teleport it home if wildly outside it. */
    private void leash() {
        // Example: arena 20 walks the boss home beyond 20 blocks and teleports it beyond 28. Both
        // use block-position distance.
        BlockPos home = npc.settings().home().orElse(null);
        if (home == null) return;
        double d = npc.blockPosition().distSqr(home);
        if (d > (double) (boss.arena + 8) * (boss.arena + 8)) npc.teleportTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5);
        else if (d > (double) boss.arena * boss.arena) npc.getNavigation().moveTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5, 1.0);
    }

    private static SoundEvent sound(String id) {
        // Null for an empty or invalid id. Any parsable id yields a sound event, registered or
        // not.
        var rl = id == null || id.isEmpty() ? null : net.minecraft.resources.ResourceLocation.tryParse(id);
        return rl == null ? null : SoundEvent.createVariableRangeEvent(rl);
    }

    /** Loop the fight music to nearby players; stop it once the fight is over. */
    private void music(ServerLevel level) {
        SoundEvent s = sound(boss.music);
        if (s == null) return;
        LivingEntity target = npc.getTarget();
        // Music is kept up only while the boss has a live target.
        if (target != null && target.isAlive()) {
            calm = 0;
            // Stop the track for players who left or went out of range;
            // it starts again when they come back.
            double far = fightRadius() + 16;
            // Iterates a copy, because stopFor removes from listeners.
            for (UUID id : List.copyOf(listeners)) {
                ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
                if (p == null) listeners.remove(id);
                else if (!p.isAlive() || p.level() != level || p.distanceToSqr(npc) > far * far)
                    stopFor(p);
            }
            // Replay for everyone nearby when the loop comes round;
            // newcomers hear it at once.
            boolean loop = (musicTicks -= 10) <= 0;
            if (loop) musicTicks = boss.musicLength * 20;
            for (ServerPlayer p : nearby(fightRadius())) {
                if (!loop && listeners.contains(p.getUUID())) continue;
                p.playNotifySound(s, SoundSource.RECORDS, 1, 1);
                listeners.add(p.getUUID());
            }
        } else if ((calm += 10) >= 100 && !listeners.isEmpty()) stopMusic(level);
    }

    /** Stop the fight track just for one listener. */
    private void stopFor(ServerPlayer p) {
        // Stops the sound by id in the records category, then forgets the player so the track can
        // replay later.
        var rl = boss.music.isEmpty() ? null : net.minecraft.resources.ResourceLocation.tryParse(boss.music);
        if (rl != null)
            p.connection.send(new ClientboundStopSoundPacket(rl, SoundSource.RECORDS));
        listeners.remove(p.getUUID());
    }

    /** Halt the fight track for everyone who was reached. */
    private void stopMusic(ServerLevel level) {
        // Offline listeners cannot be sent a stop. They are dropped when the set is cleared.
        for (UUID id : List.copyOf(listeners)) {
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
            if (p != null) stopFor(p);
        }
        listeners.clear();
        musicTicks = 0;
    }

    /** Attempt one ability; returns false if it could not be used now. */
    private boolean use(ServerLevel level, Boss.Ability a, LivingEntity target) {
        // Squared distance. Every range check in use and skill compares against squares.
        double dist = npc.distanceToSqr(target);
        return switch (a.type) {
            case CHANNEL, SWEEP, METEOR, CHAIN, VORTEX, LAUNCH, SHIELD, ILLUSION, DRAIN,
                 ENRAGE, CAGE, ROOT, PULL, DARKNESS -> skill(level, a, target, dist);
            case SUMMON -> {
                // The cap counts every minion-tagged entity, decoys and conjured adds included.
                // Amount 3 refuses once 6 exist.
                if (minions().size() >= a.amount * 2) yield false;     // don't pile up
                net.minecraft.resources.ResourceLocation rl = net.minecraft.resources.ResourceLocation.tryParse(
                        a.target.isEmpty() ? "minecraft:zombie" : a.target);
                EntityType<?> type = rl == null ? EntityType.ZOMBIE
                        : BuiltInRegistries.ENTITY_TYPE.getOptional(rl).orElse(EntityType.ZOMBIE);
                for (int i = 0; i < a.amount; i++) {
                    double ang = npc.getRandom().nextDouble() * Math.PI * 2;
                    // Plain summons land 3 blocks out, closer than the 4 used by summonInto.
                    BlockPos at = BlockPos.containing(npc.getX() + Math.cos(ang) * 3, npc.getY(), npc.getZ() + Math.sin(ang) * 3);
                    Entity e = type.spawn(level, at, MobSpawnType.MOB_SUMMONED);
                    if (e == null) continue;
                    e.addTag(minionTag());                          // counts toward the cap + cleanup
                    if (e instanceof Mob m) {
                        m.setTarget(target);
                        m.setPersistenceRequired();
                    }
                    level.sendParticles(ParticleTypes.POOF, e.getX(), e.getY() + 0.5, e.getZ(), 8, 0.3, 0.3, 0.3, 0.02);
                }
                yield true;
            }
            case AREA -> {
                // Starts only if the target is within the radius plus 2 blocks and no burst is
                // pending.
                if (dist > (a.radius + 2) * (a.radius + 2) || areaTicks >= 0) yield false;
                pendingArea = a;                                    // start the telegraphed AoE
                areaTicks = 25;                                     // ~1.25s windup
                yield true;
            }
            case TELEPORT -> {
                // Only when the target is at least 3 blocks away. The boss lands 2 blocks behind
                // the target's horizontal look, at the target's height.
                if (dist < 9) yield false;
                Vec3 behind = target.position().subtract(target.getLookAngle().multiply(2, 0, 2));
                level.sendParticles(ParticleTypes.PORTAL, npc.getX(), npc.getY() + 1, npc.getZ(), 30, 0.4, 0.8, 0.4, 0.2);
                npc.teleportTo(behind.x, target.getY(), behind.z);
                level.sendParticles(ParticleTypes.PORTAL, npc.getX(), npc.getY() + 1, npc.getZ(), 30, 0.4, 0.8, 0.4, 0.2);
                yield true;
            }
            case LEAP -> {
                // Works from 4 to 20 blocks, on the ground. Horizontal speed is 0.15 of the
                // offset, so a 10-block gap gives 1.5.
                if (dist < 16 || dist > 400 || !npc.onGround()) yield false;
                Vec3 dir = target.position().subtract(npc.position());
                npc.setDeltaMovement(dir.x * 0.15, 0.6 + a.power * 0.02, dir.z * 0.15);
                npc.hasImpulse = true;
                yield true;
            }
            case PROJECTILES -> {
                // Needs line of sight within 32 blocks.
                if (dist > 32 * 32 || !npc.hasLineOfSight(target)) yield false;
                for (int i = 0; i < a.amount; i++) {
                    Vec3 d = target.getEyePosition().subtract(npc.getEyePosition());
                    // The shots fan out around the vertical axis. Amount 3 gives -0.12, 0 and
                    // +0.12 radians.
                    double spread = (i - (a.amount - 1) / 2.0) * 0.12;
                    Vec3 dir = new Vec3(d.x * Math.cos(spread) - d.z * Math.sin(spread), d.y,
                            d.x * Math.sin(spread) + d.z * Math.cos(spread));
                    if ("fireball".equals(a.target)) {
                        SmallFireball f = new SmallFireball(level, npc, dir.normalize());
                        f.setPos(npc.getX(), npc.getEyeY() - 0.1, npc.getZ());
                        level.addFreshEntity(f);
                    } else {
                        Arrow arrow = new Arrow(level, npc, new ItemStack(Items.ARROW), null);
                        // Arrow base damage is power divided by 2.5. Fireballs ignore power.
                        arrow.setBaseDamage(a.power / 2.5);
                        // Extra upward aim, 15% of the horizontal distance, offsets the arrow's
                        // drop.
                        arrow.shoot(dir.x, dir.y + Math.sqrt(dir.x * dir.x + dir.z * dir.z) * 0.15, dir.z, 1.8f, 2f);
                        level.addFreshEntity(arrow);
                    }
                }
                yield true;
            }
            case EFFECT -> {
                // Without a target the effect is slowness. An unknown effect id fails the cast.
                net.minecraft.resources.ResourceLocation rl = net.minecraft.resources.ResourceLocation.tryParse(
                        a.target.isEmpty() ? "minecraft:slowness" : a.target);
                Holder<MobEffect> effect = rl == null ? null
                        : BuiltInRegistries.MOB_EFFECT.getHolder(rl).orElse(null);
                if (effect == null) yield false;
                boolean any = false;
                for (ServerPlayer p : nearby(a.radius)) {
                    // Duration is amount in seconds. Amplifier is power minus 1, clamped to 0 to
                    // 9, so power 2 gives level II.
                    p.addEffect(new MobEffectInstance(effect, a.amount * 20, Mth.clamp((int) a.power - 1, 0, 9)), npc);
                    any = true;
                }
                if (any) level.sendParticles(ParticleTypes.WITCH, npc.getX(), npc.getY() + 1, npc.getZ(), 40, a.radius / 2, 0.5, a.radius / 2, 0.05);
                yield any;
            }
            default -> false;
        };
    }

    /** Resolve a pending area ability: telegraph rings, then burst + knockback. */
    private void area(ServerLevel level) {
        // With no pending ability the countdown is cancelled.
        Boss.Ability a = pendingArea;
        if (a == null) {
            areaTicks = -1;
            return;
        }
        // The warning ring marks the exact blast radius, every 5 ticks.
        if (areaTicks % 5 == 0) {
            for (int i = 0; i < 24; i++) {              // pulsing ring of warning particles
                double ang = i / 24.0 * Math.PI * 2;
                level.sendParticles(ParticleTypes.CRIT, npc.getX() + Math.cos(ang) * a.radius,
                        npc.getY() + 0.2, npc.getZ() + Math.sin(ang) * a.radius, 1, 0, 0, 0, 0);
            }
        }
        // From 25, the burst fires on the 25th call.
        if (--areaTicks > 0) return;
        areaTicks = -1;
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, npc.getX(), npc.getY(), npc.getZ(), 1, 0, 0, 0, 0);
        // The box query is narrowed to a true sphere below. The boss's own minions are excluded.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(npc.blockPosition()).inflate(a.radius),
                e -> e != npc && !e.getTags().contains(minionTag()))) {
            if (e.distanceToSqr(npc) > a.radius * a.radius) continue;
            // Only players and the current target take the scaled hit and knockback. Other mobs in
            // range are untouched.
            if (e instanceof ServerPlayer || e == npc.getTarget()) {
                e.hurt(npc.damageSources().mobAttack(npc), a.power * playerDamage);
                Vec3 push = e.position().subtract(npc.position()).normalize().scale(0.8 + a.power * 0.03);
                e.push(push.x, 0.4, push.z);
                e.hurtMarked = true;
            }
        }
    }
}
