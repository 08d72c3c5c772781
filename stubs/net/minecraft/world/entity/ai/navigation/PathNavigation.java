// Stand-in for Minecraft's PathNavigation: no pathfinding, each tick the mob walks straight toward its goal at its speed.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    private Vec3 targetPos;
    private Entity targetEntity;
    private double speedModifier;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        targetEntity = null;
        targetPos = new Vec3(x, y, z);
        speedModifier = speed;
        // Always true in this stub; Minecraft returns false when it can build no path.
        return true;
    }

    public boolean moveTo(Entity entity, double speed) {
        if (entity == null) return false;
        targetEntity = entity;
        targetPos = entity.position();
        speedModifier = speed;
        return true;
    }

    public void stop() {
        targetPos = null;
        targetEntity = null;
    }

    public boolean isDone() {
        return targetPos == null;
    }

    public void tick() {
        if (targetPos == null) return;
        if (targetEntity != null) {
            if (targetEntity.isRemoved() || targetEntity.level() != mob.level()) {
                stop();
                return;
            }
            targetPos = targetEntity.position();
        }
        double dx = targetPos.x - mob.getX(), dy = targetPos.y - mob.getY(), dz = targetPos.z - mob.getZ();
        double dist = Math.sqrt(dx * dx + dz * dz);
        double reach = targetEntity != null ? (mob.getBbWidth() + targetEntity.getBbWidth()) / 2.0 + 0.25 : 0.5;
        if (dist <= reach) {
            stop();
            return;
        }
        double step = Math.min(dist - (targetEntity != null ? reach : 0), mob.getAttributeValue(Attributes.MOVEMENT_SPEED) * speedModifier);
        if (step <= 0) return;
        // Flat host: only a fixed destination changes the height (an entity target may be mid-jump).
        double ny = targetEntity != null || !mob.onGround() ? mob.getY() : mob.getY() + Math.max(-step, Math.min(step, dy));
        // Minecraft steers the mob through its move control; this stub moves it straight with
        // setPos and does no collision checks.
        mob.setPos(mob.getX() + dx / dist * step, ny, mob.getZ() + dz / dist * step);
        float yaw = (float) (Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90f;
        mob.setYRot(yaw);
        mob.yBodyRot = yaw;
    }
}
