/*
 * Opens the cloner screen on the client. Using the item on a block targets the position next to
 * the clicked face, and using it in the air targets the block the player stands in. On the server
 * it only returns the sided result.
 */
package ralvavik.nexnpc.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import ralvavik.nexnpc.NexNPC;
import ralvavik.nexnpc.client.ClientHooks;

/** Opens the client-side cloner screen for the targeted position. */
public class ClonerItem extends Item {
    public ClonerItem(Properties properties) {
        super(properties);
    }

    private static void open(Player player, BlockPos target) {
        ClientHooks.openCloner(target);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // The client-side check keeps the client-only ClientHooks call off the server, and a use
        // with no player is skipped.
        if (context.getLevel().isClientSide && context.getPlayer() != null) {
            open(context.getPlayer(), context.getClickedPos().relative(context.getClickedFace()));
        }
        // sidedSuccess reports SUCCESS on the client, which swings the arm, and CONSUME on the
        // server.
        return InteractionResult.sidedSuccess(context.getLevel().isClientSide);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        if (level.isClientSide) {
            open(player, player.blockPosition());
        }
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // The tooltip line comes from a translation key built by NexNPC.key and is styled dark
        // grey.
        tooltip.add(Component.translatable(NexNPC.key("cloner.help")).withStyle(ChatFormatting.DARK_GRAY));
    }
}
