// Stand-in for Minecraft's AbstractArrow: falls and slows as it flies; damage = speed x base damage on the first entity hit.
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Once grounded the arrow stays put until it despawns, even if its block is removed, whereas
 * Minecraft's arrow starts falling again.
 */
public abstract class AbstractArrow extends Projectile {
    public Pickup pickup = Pickup.DISALLOWED;
    private double baseDamage = 2.0;
    private ItemStack pickupItemStack = ItemStack.EMPTY;
    private ItemStack firedFromWeapon;
    private boolean inGround;
    private int inGroundTime;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level, ItemStack pickupItem,
            ItemStack firedFromWeapon) {
        this(type, level);
        setPos(owner.getX(), owner.getEyeY() - 0.1, owner.getZ());
        setOwner(owner);
        pickupItemStack = pickupItem.copy();
        this.firedFromWeapon = firedFromWeapon == null ? null : firedFromWeapon.copy();
        if (owner instanceof net.minecraft.world.entity.player.Player) pickup = Pickup.ALLOWED;
    }

    public void setBaseDamage(double baseDamage) {
        this.baseDamage = baseDamage;
    }

    @Override
    public void tick() {
        super.tick();
        if (isRemoved()) return;
        if (inGround) {
            if (++inGroundTime >= 1200) discard();
            return;
        }
        Vec3 d = getDeltaMovement();
        Object hit = stepAndFindHit();
        if (hit instanceof Entity target) {
            onHitEntity(target, d);
        } else if (hit != null) {
            inGround = true;
            setDeltaMovement(Vec3.ZERO);
        } else {
            // Drag stays 0.99 even in water, where Minecraft's arrows slow much more.
            setDeltaMovement(d.scale(0.99).add(0, isNoGravity() ? 0 : -0.05, 0));
        }
    }

    protected void onHitEntity(Entity target, Vec3 motion) {
        if (level().isClientSide) return;
        // No random critical bonus is added, and any successful hit discards the arrow, so
        // Minecraft's piercing is not modelled.
        int damage = (int) Math.ceil(Math.max(0.0, Math.min(Integer.MAX_VALUE, motion.length() * baseDamage)));
        Entity owner = getOwner();
        if (owner instanceof LivingEntity living) living.setLastHurtMob(target);
        if (target.hurt(damageSources().arrow(this, owner == null ? this : owner), damage)) {
            doPostHurtEffects(target);
            discard();
        } else {
            setDeltaMovement(motion.scale(-0.1));
        }
    }

    protected void doPostHurtEffects(Entity target) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putByte("pickup", (byte) pickup.ordinal());
        tag.putDouble("damage", baseDamage);
        tag.putBoolean("inGround", inGround);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        pickup = Pickup.values()[Math.max(0, Math.min(2, tag.getByte("pickup")))];
        if (tag.contains("damage")) baseDamage = tag.getDouble("damage");
        inGround = tag.getBoolean("inGround");
    }

    public enum Pickup {
        DISALLOWED, ALLOWED, CREATIVE_ONLY
    }
}
