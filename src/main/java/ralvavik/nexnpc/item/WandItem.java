/*
 * Gives players who pass canEdit two server-side actions. Using it on a block spawns a new NPC
 * named "NPC" in the space next to the clicked face. Using it in the air hands the player to
 * Network.sendNearby. Other players get no action, and only the block use reports FAIL for them.
 */
package ralvavik.nexnpc.item;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import ralvavik.nexnpc.NpcCommand;
import ralvavik.nexnpc.entity.NexNpc;
import ralvavik.nexnpc.network.Network;

/**
 * Builder wand (server-side, gated by {@link NexNpc#canEdit(ServerPlayer)}):
 * - <b>Use-on-block</b> spawns a fresh NPC at the clicked spot.
 * - <b>Use-in-air</b> calls {@link Network#sendNearby(ServerPlayer)} for the player.
 */
public class WandItem extends Item {
    public WandItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player instanceof ServerPlayer sp && NexNpc.canEdit(sp)) {
            Network.sendNearby(sp);
        }
        // Non-editors and the client still get a sided success, so the arm swings even when
        // nothing is sent.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (context.getPlayer() instanceof ServerPlayer player && context.getLevel() instanceof ServerLevel level) {
            if (!NexNpc.canEdit(player)) {
                return InteractionResult.FAIL;
            }
            BlockPos pos = context.getClickedPos().relative(context.getClickedFace());

            // getBottomCenter puts the NPC at the centre of the block's floor, and adding 180 to
            // the player's yaw turns it to face the player.
            NpcCommand.spawn(level, pos.getBottomCenter(), player.getYRot() + 180f, "NPC");
            return InteractionResult.CONSUME;
        }
        return InteractionResult.sidedSuccess(context.getLevel().isClientSide);
    }
}
