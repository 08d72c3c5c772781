// Stand-in for Cobblemon's EntityBackedBattleActor: an actor standing for a living entity.
package com.cobblemon.mod.common.api.battles.model.actor;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public interface EntityBackedBattleActor<T extends LivingEntity> {
    T getEntity();

    Vec3 getInitialPos();
}
