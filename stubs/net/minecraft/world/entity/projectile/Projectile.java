// Stand-in for Minecraft's Projectile: an owned entity that flies with its velocity and hits the first entity in its way.
package net.minecraft.world.entity.projectile;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Projectile extends Entity {
    private UUID ownerUUID;
    private Entity cachedOwner;
    private int life;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void setOwner(Entity owner) {
        cachedOwner = owner;
        ownerUUID = owner == null ? null : owner.getUUID();
    }

    /**
     * Returns only the cached entity, so after loading a save the owner is null, whereas Minecraft
     * also looks up the saved UUID.
     */
    public Entity getOwner() {
        return cachedOwner;
    }

    /** Aims with a little random spread and sets the velocity. */
    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 dir = new Vec3(x, y, z).normalize();
        Vec3 v = dir.add(random.nextGaussian() * 0.0075 * inaccuracy, random.nextGaussian() * 0.0075 * inaccuracy,
                random.nextGaussian() * 0.0075 * inaccuracy).scale(velocity);
        setDeltaMovement(v);
        double h = Math.sqrt(v.x * v.x + v.z * v.z);
        setYRot((float) (Math.atan2(v.x, v.z) * (180.0 / Math.PI)));
        setXRot((float) (Math.atan2(v.y, h) * (180.0 / Math.PI)));
        setOldPosAndRot();
    }

    /** Moves one step; returns what it hit first (an entity other than the owner, or a solid block), else null. */
    protected Object stepAndFindHit() {
        Vec3 d = getDeltaMovement();
        Vec3 from = position();
        Vec3 to = from.add(d);
        double len = d.length();
        int steps = Math.max(1, (int) Math.ceil(len / 0.25));
        for (int i = 1; i <= steps; i++) {
            Vec3 p = from.add(d.scale(i / (double) steps));
            double w = Math.max(getBbWidth(), 0.1) / 2.0;
            AABB box = new AABB(p.x - w, p.y, p.z - w, p.x + w, p.y + Math.max(getBbHeight(), 0.1), p.z + w);
            for (Entity e : level().getEntities(this, box, this::canHitEntity)) {
                setPos(p.x, p.y, p.z);
                return e;
            }
            // Any non-air block stops it, even grass or water, unlike Minecraft's test against
            // collision shapes.
            if (!level().getBlockState(net.minecraft.core.BlockPos.containing(p.x, p.y, p.z)).isAir()) {
                setPos(p.x, p.y, p.z);
                return Boolean.TRUE;
            }
        }
        setPos(to.x, to.y, to.z);
        return null;
    }

    protected boolean canHitEntity(Entity target) {
        return target != cachedOwner && target.isAlive() && !(target instanceof Projectile)
                && !(target instanceof net.minecraft.world.entity.item.ItemEntity)
                && !(target instanceof net.minecraft.world.entity.ExperienceOrb);
    }

    @Override
    public void tick() {
        super.tick();
        // Every projectile here is discarded after 1200 ticks of flight and below a fixed Y of
        // -128, whereas Minecraft uses the dimension's floor.
        if (++life > 1200 || getY() < -128) discard();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (ownerUUID != null) tag.putUUID("Owner", ownerUUID);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.hasUUID("Owner")) ownerUUID = tag.getUUID("Owner");
    }
}
