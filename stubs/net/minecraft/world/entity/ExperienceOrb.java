// Stand-in for Minecraft's ExperienceOrb: holds an amount of XP and gives it to a player who comes close.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Unlike vanilla, orbs never drift toward players or merge, and pickup skips mending repair.
 */
public class ExperienceOrb extends Entity {
    private int value;
    private int age;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) {
        super(type, level);
    }

    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        this(EntityType.EXPERIENCE_ORB, level);
        setPos(x, y, z);
        this.value = value;
    }

    /**
     * One orb takes the whole amount; vanilla splits it into standard orb sizes.
     */
    public static void award(ServerLevel level, Vec3 pos, int amount) {
        if (amount > 0) level.addFreshEntity(new ExperienceOrb(level, pos.x, pos.y, pos.z, amount));
    }

    public int getValue() {
        return value;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) return;
        if (++age >= 6000) {
            discard();
            return;
        }
        for (Player p : level().getEntitiesOfClass(Player.class, getBoundingBox().inflate(1.0), p -> p.isAlive() && !p.isSpectator())) {
            p.giveExperiencePoints(value);
            discard();
            return;
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putShort("Age", (short) age);
        tag.putInt("Value", value);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        age = tag.getShort("Age");
        value = tag.getInt("Value");
    }
}
