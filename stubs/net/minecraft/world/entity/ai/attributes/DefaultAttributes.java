// Stand-in for Minecraft's DefaultAttributes: the attribute supplier of each living entity type.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;

public final class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();
    private static boolean vanillaDone;

    private DefaultAttributes() {
    }

    /**
     * Only player and zombie get a supplier here, while the game has one for every living entity
     * type, so any other type gives null unless put added it.
     */
    private static synchronized Map<EntityType<?>, AttributeSupplier> suppliers() {
        if (!vanillaDone) {
            vanillaDone = true;
            SUPPLIERS.putIfAbsent(EntityType.PLAYER, Player.createAttributes().build());
            SUPPLIERS.putIfAbsent(EntityType.ZOMBIE, Zombie.createAttributes().build());
        }
        return SUPPLIERS;
    }

    public static AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) {
        return suppliers().get(type);
    }

    public static boolean hasSupplier(EntityType<?> type) {
        return suppliers().containsKey(type);
    }

    /** Stand-in: called by the loader for each entry of EntityAttributeCreationEvent. */
    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        suppliers().put(type, supplier);
    }
}
