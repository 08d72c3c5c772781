// Stand-in for Minecraft's CrossbowItem.
package net.minecraft.world.item;

/**
 * Use falls back to Item's pass, so this crossbow never loads or fires, unlike Minecraft's.
 */
public class CrossbowItem extends ProjectileWeaponItem {
    public CrossbowItem(Properties properties) {
        super(properties);
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.CROSSBOW;
    }
}
