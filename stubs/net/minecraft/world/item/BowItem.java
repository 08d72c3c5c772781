// Stand-in for Minecraft's BowItem.
package net.minecraft.world.item;

/**
 * Use falls back to Item's pass, so this bow never draws or fires, unlike Minecraft's.
 */
public class BowItem extends ProjectileWeaponItem {
    public BowItem(Properties properties) {
        super(properties);
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.BOW;
    }
}
