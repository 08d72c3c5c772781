// Stand-in for Minecraft's SmallFireball: flies straight, speeding up; burns and hurts (5) the first entity hit.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class SmallFireball extends Projectile {
    private static final double ACCELERATION = 0.1;

    public SmallFireball(EntityType<? extends SmallFireball> type, Level level) {
        super(type, level);
    }

    public SmallFireball(Level level, LivingEntity owner, Vec3 movement) {
        this(EntityType.SMALL_FIREBALL, level);
        setOwner(owner);
        moveTo(owner.getX(), owner.getY(), owner.getZ(), owner.getYRot(), owner.getXRot());
        setDeltaMovement(movement.normalize().scale(ACCELERATION));
    }

    @Override
    public boolean fireImmune() {
        return true;
    }

    @Override
    public void tick() {
        super.tick();
        if (isRemoved()) return;
        Vec3 d = getDeltaMovement();
        Object hit = stepAndFindHit();
        if (hit instanceof Entity target) {
            if (!level().isClientSide) {
                Entity owner = getOwner();
                if (!target.fireImmune()) target.igniteForSeconds(5f);
                target.hurt(damageSources().fireball(this, owner), 5.0f);
            }
            discard();
        } else if (hit != null) {
            // Hitting a block only removes the fireball, whereas Minecraft's can also light a fire
            // next to it.
            discard();
        } else {
            setDeltaMovement(d.add(d.normalize().scale(ACCELERATION)).scale(0.95));
        }
    }
}
