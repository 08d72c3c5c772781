/*
 * Three AI goals that drive a NexNpc in a fight, reading its state (usesRanged, fleeTicks, frozen,
 * attackTimer, fleeFrom) and its NpcStats values. Melee reuses the vanilla chase-and-hit logic but
 * swaps in the NPC's own timer and reach. Ranged handles moving, aiming, drawing and shooting
 * itself. Both step aside while fleeTicks is nonzero, which is when Flee can run.
 */
package ralvavik.nexnpc.entity;

import java.util.EnumSet;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.phys.Vec3;

/** Combat goals of an NPC. Melee and Ranged each run only while ``usesRanged()`` matches their kind,
 *  so switching weapons mid-fight switches behaviour with it; Flee runs while the NPC is fleeing. */
final class NpcCombat {
    private NpcCombat() {
    }

    static final class Melee extends MeleeAttackGoal {
        private final NexNpc npc;

        Melee(final NexNpc npc) {
            // 0.9 is the chase speed modifier; true keeps the NPC chasing a target it cannot see.
            super(npc, 0.9, true);
            this.npc = npc;
        }

        @Override
        public boolean canUse() {
            return !this.npc.usesRanged() && this.npc.fleeTicks == 0 && !this.npc.frozen() && super.canUse();
        }

        @Override
        public boolean canContinueToUse() {
            return !this.npc.usesRanged() && this.npc.fleeTicks == 0 && !this.npc.frozen() && super.canContinueToUse();
        }

        @Override
        protected int getAttackInterval() {
            return this.adjustedTickDelay(this.npc.stats().i(NpcStats.Stat.MELEE_COOLDOWN));
        }

        @Override
        protected boolean isTimeToAttack() {
            // The NPC's own timer, set from MELEE_COOLDOWN on each hit; the parent's cooldown is a fixed 20 ticks.
            return this.npc.attackTimer <= 0;
        }

        @Override
        protected boolean canPerformAttack(final LivingEntity target) {
            // Reach is MELEE_RANGE plus half the target's width, compared in squared distance. A
            // range of 3 against a 0.6-wide target gives 3.3, so hits land within 10.89 squared
            // blocks.
            final double reach = this.npc.stats().get(NpcStats.Stat.MELEE_RANGE) + target.getBbWidth() / 2.0;
            return this.isTimeToAttack() && this.npc.distanceToSqr(target) <= reach * reach
                    && this.npc.getSensing().hasLineOfSight(target);
        }

        @Override
        protected void checkAndPerformAttack(final LivingEntity target) {
            // Resets the parent's cooldown and also sets attackTimer, which is the value
            // isTimeToAttack actually reads. Any item in use is dropped before the swing.
            if (!this.canPerformAttack(target)) return;
            this.resetAttackCooldown();
            this.npc.attackTimer = this.getAttackInterval();
            if (this.npc.isUsingItem()) this.npc.stopUsingItem();
            this.npc.swing(InteractionHand.MAIN_HAND);
            this.npc.doHurtTarget(target);
        }
    }

    static final class Ranged extends Goal {
        private final NexNpc npc;
        /**
         * cooldown counts ticks until the next shot; repath counts ticks until the next moveTo.
         */
        private int cooldown, repath;

        Ranged(final NexNpc npc) {
            this.npc = npc;
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // With no canContinueToUse override, the goal keeps running only while these same
            // conditions hold.
            final LivingEntity t = this.npc.getTarget();
            return this.npc.usesRanged() && this.npc.fleeTicks == 0 && !this.npc.frozen()
                    && t != null && t.isAlive();
        }

        @Override
        public void stop() {
            // Ends both the draw and the walk, so a switch to melee or fleeing leaves neither
            // running.
            this.npc.stopUsingItem();
            this.npc.getNavigation().stop();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            final LivingEntity target = this.npc.getTarget();
            if (target == null) return;
            final double range = this.npc.stats().get(NpcStats.Stat.RANGED_RANGE);
            final double dist = this.npc.distanceToSqr(target);
            final boolean see = this.npc.getSensing().hasLineOfSight(target);

            // Hold distance: close in when out of sight or beyond 80% of the range, otherwise stand still.
            if (!see || dist > range * range * 0.64) {
                // Issues a new path every 10 to 15 ticks, or at once when the last path has ended,
                // instead of every tick.
                if (--this.repath <= 0 || this.npc.getNavigation().isDone()) {
                    this.repath = 10 + this.npc.getRandom().nextInt(6);
                    this.npc.getNavigation().moveTo(target, 0.9);
                }
            } else if (!this.npc.getNavigation().isDone()) {
                this.npc.getNavigation().stop();
            }
            this.npc.getLookControl().setLookAt(target, 30, 30);

            // Counts down only while this goal is ticking.
            if (this.cooldown > 0) this.cooldown--;
            final InteractionHand hand = ProjectileUtil.getWeaponHoldingHand(this.npc,
                    i -> i instanceof ProjectileWeaponItem);
            if (see && !this.npc.isUsingItem()) this.npc.startUsingItem(hand);
            // Draws for 12 ticks before it looses.
            if (see && this.cooldown <= 0 && dist <= range * range
                    && this.npc.isUsingItem() && this.npc.getTicksUsingItem() >= 12) {
                this.shoot(target, this.npc.getItemInHand(hand));
                this.npc.stopUsingItem();
                this.cooldown = this.adjustedTickDelay(this.npc.stats().i(NpcStats.Stat.RANGED_COOLDOWN));
            }
        }

        private void shoot(final LivingEntity target, final ItemStack weapon) {
            ItemStack ammo = this.npc.getProjectile(weapon);
            // Falls back to a plain arrow when no ammo is found, so a held weapon can always
            // shoot.
            if (ammo.isEmpty()) ammo = new ItemStack(Items.ARROW);
            AbstractArrow arrow = ProjectileUtil.getMobArrow(this.npc, ammo, 1.0f, weapon);
            if (weapon.getItem() instanceof ProjectileWeaponItem w) arrow = w.customArrow(arrow, ammo, weapon);
            // RANGED_DAMAGE is the projectile's total, so back out the velocity the arrow entity folds in.
            arrow.setBaseDamage(this.npc.stats().get(NpcStats.Stat.RANGED_DAMAGE) / 1.6);
            arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
            final double dx = target.getX() - this.npc.getX();
            // Aims at a third of the target's height. The height difference is measured from the
            // arrow's spawn point, not from the NPC's feet.
            final double dy = target.getY(1.0 / 3.0) - arrow.getY();
            final double dz = target.getZ() - this.npc.getZ();
            final double h = Math.sqrt(dx * dx + dz * dz);
            // Imprecision is the gap between 100 and the ACCURACY dial.
            final float spread = (float) ((100 - this.npc.stats().get(NpcStats.Stat.ACCURACY)) / 100.0 * 14.0);
            arrow.shoot(dx, dy + h * 0.2, dz, 1.6f, spread); // the small lob a bow shot carries
            this.npc.playSound(weapon.getItem() instanceof CrossbowItem ? SoundEvents.CROSSBOW_SHOOT
                    : SoundEvents.SKELETON_SHOOT, 1.0f, 1.0f / (this.npc.getRandom().nextFloat() * 0.4f + 0.8f));
            this.npc.level().addFreshEntity(arrow);
        }
    }

    /** Runs away from ``fleeFrom`` while ``fleeTicks`` last. */
    static final class Flee extends Goal {
        private final NexNpc npc;

        Flee(final NexNpc npc) {
            this.npc = npc;
            // Only MOVE is claimed, so looking is left to other goals.
            this.setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            // With no canContinueToUse override, the goal ends once fleeTicks reaches 0 or
            // fleeFrom is cleared.
            return this.npc.fleeTicks > 0 && this.npc.fleeFrom != null;
        }

        @Override
        public void tick() {
            // Picks a new point only after the last path is done, so the route is not replanned
            // every tick.
            if (this.npc.fleeFrom == null || !this.npc.getNavigation().isDone()) return;
            final Vec3 away = DefaultRandomPos.getPosAway(this.npc, 16, 7, this.npc.fleeFrom.position());
            // getPosAway can return null when it finds no spot; navigation is then still done, so
            // the next tick tries again.
            if (away != null) this.npc.getNavigation().moveTo(away.x, away.y, away.z, 1.2);
        }
    }
}
