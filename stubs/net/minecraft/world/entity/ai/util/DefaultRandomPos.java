// Stand-in for Minecraft's DefaultRandomPos: random walk targets around the mob (flat: the mob's own height), honouring its home restriction.
package net.minecraft.world.entity.ai.util;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class DefaultRandomPos {
    private static final int TRIES = 10;

    public static Vec3 getPos(PathfinderMob mob, int radius, int verticalRange) {
        boolean restricted = restricted(mob, radius);
        for (int i = 0; i < TRIES; i++) {
            RandomSource r = mob.getRandom();
            // verticalRange goes unused and the height offset is always 0; Minecraft picks a
            // height within that range and only accepts spots the mob can walk on.
            BlockPos pos = mob.blockPosition().offset(r.nextInt(2 * radius + 1) - radius, 0, r.nextInt(2 * radius + 1) - radius);
            if (!restricted || mob.isWithinRestriction(pos)) return Vec3.atBottomCenterOf(pos);
        }
        return null;
    }

    /** A spot up to {@code radius} away, within 90 degrees of the direction away from {@code avoid}; null if none fits. */
    public static Vec3 getPosAway(PathfinderMob mob, int radius, int verticalRange, Vec3 avoid) {
        Vec3 away = mob.position().subtract(avoid);
        return pick(mob, radius, away.x, away.z);
    }

    private static Vec3 pick(PathfinderMob mob, int radius, double dirX, double dirZ) {
        boolean restricted = restricted(mob, radius);
        RandomSource r = mob.getRandom();
        double base = Math.atan2(dirZ, dirX);
        for (int i = 0; i < TRIES; i++) {
            double angle = base + (2.0 * r.nextFloat() - 1.0) * (Math.PI / 2.0);
            double dist = Math.sqrt(r.nextDouble()) * Math.sqrt(2.0) * radius;
            double ox = Math.cos(angle) * dist, oz = Math.sin(angle) * dist;
            if (Math.abs(ox) > radius || Math.abs(oz) > radius) continue;
            BlockPos pos = mob.blockPosition().offset((int) Math.round(ox), 0, (int) Math.round(oz));
            if (restricted && !mob.isWithinRestriction(pos)) continue;
            return Vec3.atBottomCenterOf(pos);
        }
        return null;
    }

    private static boolean restricted(PathfinderMob mob, int radius) {
        if (!mob.hasRestriction()) return false;
        double r = mob.getRestrictRadius() + radius + 1.0;
        return mob.getRestrictCenter().getCenter().distanceToSqr(mob.position()) < r * r;
    }
}
