// Stand-in for Minecraft's DamageSources: factory of the damage sources the host uses.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    private static final Holder<DamageType> GENERIC = type("generic");
    private static final Holder<DamageType> GENERIC_KILL = type("genericKill", "bypasses_invulnerability", "bypasses_armor");
    private static final Holder<DamageType> MOB_ATTACK = type("mob");
    private static final Holder<DamageType> PLAYER_ATTACK = type("player");
    private static final Holder<DamageType> ARROW = type("arrow", "is_projectile");
    private static final Holder<DamageType> FIREBALL = type("fireball", "is_fire", "is_projectile");
    private static final Holder<DamageType> ON_FIRE = type("onFire", "is_fire", "bypasses_armor");

    private static Holder<DamageType> type(String msgId, String... tags) {
        // Every type here gets exhaustion 0.1 and a fixed tag set built in code, while vanilla
        // reads damage types from the registry, where some, such as generic and on_fire, have 0.0.
        return Holder.direct(new DamageType(msgId, 0.1f, tags));
    }

    public DamageSources() {
    }

    public DamageSource generic() {
        return new DamageSource(GENERIC);
    }

    public DamageSource genericKill() {
        return new DamageSource(GENERIC_KILL);
    }

    public DamageSource mobAttack(LivingEntity mob) {
        return new DamageSource(MOB_ATTACK, mob);
    }

    public DamageSource playerAttack(Player player) {
        return new DamageSource(PLAYER_ATTACK, player);
    }

    public DamageSource arrow(Entity arrow, Entity owner) {
        return new DamageSource(ARROW, arrow, owner);
    }

    public DamageSource fireball(Entity fireball, Entity owner) {
        return new DamageSource(FIREBALL, fireball, owner);
    }

    public DamageSource onFire() {
        return new DamageSource(ON_FIRE);
    }
}
