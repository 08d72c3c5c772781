/*
 * Drives the shop role end to end in a booted game. The editor screen builds a trade, and
 * right-clicking the NPC opens the shop screen. Its Buy button, with and without shift, takes the
 * cost and gives the result until stock runs out, and a restock later refills it. The buy helper
 * sends the raw buy request straight to the server, so refusals for missing cost, sold-out trades
 * and out-of-range indexes are checked without a screen. Each test spawns its own named NPC,
 * clears the shared player's inventory and discards the NPC at the end.
 */
package ralvavik.nexnpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

import ralvavik.nexnpc.client.ItemSlotButton;
import ralvavik.nexnpc.client.ShopScreen;
import ralvavik.nexnpc.client.TradeEditScreen;
import ralvavik.nexnpc.entity.NexNpc;
import ralvavik.nexnpc.network.RoleNet;
import ralvavik.nexnpc.role.Shop;

/** J52: the shop opened by right-click (command: CommandTest, dialog: DialogTest); buying, shift-buying, restock; TradeEditScreen. */
class ShopTest {
    @BeforeAll
    static void boot() {
        Game.boot();
    }

    /**
     * Builds a trade that starts full, because left is set equal to stock. The tests add it
     * straight to the shop's list, bypassing the editor and its save.
     */
    static Shop.Trade trade(ItemStack a, ItemStack r, int stock) {
        Shop.Trade t = new Shop.Trade();
        t.costA = a;
        t.result = r;
        t.stock = t.left = stock;
        return t;
    }

    @Test
    void tradeEditedThenBoughtByRightClickWithShiftAndRestock() {
        NexNpc npc = Game.spawn("RolesShopA");
        Game.edit(npc);
        Game.click("Roles");
        Game.click("Shop");
        assertInstanceOf(TradeEditScreen.class, Game.mc.screen);
        // Turns the shop on. The first edit box then takes the restock time in minutes, which is
        // read back below as restockMinutes 1.
        Game.click("Shop: OFF");
        Game.widget(EditBox.class, 0).setValue("1");
        Game.click("Add trade (0/27)");
        // Slot button 0 sets the cost and slot button 2 the result, as the later checks on costA
        // and result show. The second edit box takes the stock.
        Game.press(Game.widget(ItemSlotButton.class, 0));
        Game.chooseItem(new ItemStack(Items.STONE, 2));
        Game.press(Game.widget(ItemSlotButton.class, 2));
        Game.chooseItem(new ItemStack(Items.ARROW, 1));
        Game.widget(EditBox.class, 1).setValue("3");
        Game.click("Add trade (1/27)"); // left empty: invalid, dropped by the save
        Game.click("Save");
        assertEquals(1, npc.shop.trades.size());
        assertTrue(npc.shop.enabled);
        assertEquals(1, npc.shop.restockMinutes);
        Shop.Trade t = npc.shop.trades.get(0);
        assertEquals(Items.STONE, t.costA.getItem());
        assertEquals(2, t.costA.getCount());
        assertEquals(Items.ARROW, t.result.getItem());
        assertEquals(3, t.left);

        // Ten stone would pay for five buys at 2 each, which is more than the stock of 3 can sell.
        Game.clearInventory();
        Game.player.getInventory().add(new ItemStack(Items.STONE, 10));
        Game.player.interactOn(npc, InteractionHand.MAIN_HAND);
        Game.mc.tick();
        assertInstanceOf(ShopScreen.class, Game.mc.screen);
        Game.click("Buy");
        assertEquals(1, Game.count(Items.ARROW));
        assertEquals(8, Game.count(Items.STONE));
        // Shift is held only around this click and released in finally, so a failing click cannot
        // leave it down for later tests.
        InputConstants.setKeyDown(InputConstants.KEY_LSHIFT, true);
        try {
            Game.click("Buy");
        } finally {
            InputConstants.setKeyDown(InputConstants.KEY_LSHIFT, false);
        }
        // Shift asks for 64: clamped to the 2 left in stock.
        assertEquals(3, Game.count(Items.ARROW));
        // 8 stone minus 2 buys at 2 each leaves 4.
        assertEquals(4, Game.count(Items.STONE));
        assertTrue(Game.mc.renderScreen().contains("Left: 0/3"), Game.mc.renderScreen().toString());
        // With left at 0 the button reads Sold out, and clicking it must not trade.
        Game.click("Sold out");
        assertEquals(3, Game.count(Items.ARROW));

        // One minute later the stock refills when the shop is opened again.
        for (int i = 0; i < 1200; i++) Game.server.tick();
        // 1200 server ticks at 20 per second make the one minute set as restock time. The screen
        // is closed and the NPC clicked again so that the reopened shop shows the refilled stock.
        Game.mc.setScreen(null);
        Game.player.interactOn(npc, InteractionHand.MAIN_HAND);
        Game.mc.tick();
        assertTrue(Game.mc.renderScreen().contains("Left: 3/3"), Game.mc.renderScreen().toString());
        Game.click("Buy");
        assertEquals(4, Game.count(Items.ARROW));
        Game.mc.setScreen(null);
        Game.clearInventory();
        npc.discard();
    }

    @Test
    void buyRefusesMissingCostAndSoldOut() {
        NexNpc npc = Game.spawn("RolesShopC");
        npc.shop.enabled = true;
        // The shield costs 3 stone and only 1 is in stock.
        npc.shop.trades.add(trade(new ItemStack(Items.STONE, 3), new ItemStack(Items.SHIELD), 1));
        Game.clearInventory();
        // With an empty inventory the buy is refused with a chat line and gives nothing.
        List<String> chat = buy(npc, 0, 1);
        assertTrue(chat.contains("You don't have what it costs."), chat.toString());
        assertEquals(0, Game.count(Items.SHIELD));
        Game.player.getInventory().add(new ItemStack(Items.STONE, 9));
        // Five buys are asked with 9 stone and a stock of 1. Only one happens, costing 3, so 6
        // stone remain.
        buy(npc, 0, 5);
        assertEquals(1, Game.count(Items.SHIELD));
        assertEquals(6, Game.count(Items.STONE));
        chat = buy(npc, 0, 1);
        assertTrue(chat.contains("This trade is sold out."), chat.toString());
        // An index past the list is ignored.
        assertEquals(List.of(), buy(npc, 7, 1));
        Game.mc.setScreen(null);
        Game.clearInventory();
        npc.discard();
    }

    /** J52: the screen hides invalid trades, but a buy must name the trade by its place in the server's list. */
    @Test
    void buyTakesTheTradeShownWhenAnInvalidTradeComesFirst() {
        NexNpc npc = Game.spawn("RolesShopD");
        npc.shop.enabled = true;
        // A trade whose cost item is gone (e.g. its mod was removed) reads back empty: invalid.
        npc.shop.trades.add(trade(ItemStack.EMPTY, new ItemStack(Items.BOW), 0));
        // Stock and left are 0 here, yet the buy below succeeds, so the test expects 0 not to mean
        // sold out.
        npc.shop.trades.add(trade(new ItemStack(Items.STONE), new ItemStack(Items.CROSSBOW), 0));
        Game.clearInventory();
        Game.player.getInventory().add(new ItemStack(Items.STONE, 1));
        Game.player.interactOn(npc, InteractionHand.MAIN_HAND);
        Game.mc.tick();
        // The screen hides the empty-cost trade, so its only Buy button stands for the crossbow
        // trade at server index 1. The click must name that index, not its place on screen, for
        // the crossbow to arrive and no bow.
        Game.click("Buy");
        assertEquals(1, Game.count(Items.CROSSBOW));
        assertEquals(0, Game.count(Items.STONE));
        assertFalse(Game.count(Items.BOW) > 0);
        Game.mc.setScreen(null);
        Game.clearInventory();
        npc.discard();
    }

    /**
     * Sends a buy request directly, as the shop screen would, so any index and repeat count can be
     * tried. One client tick lets the reply reach the chat. Only the chat lines added since the
     * call are returned, as plain strings.
     */
    private static List<String> buy(NexNpc npc, int index, int times) {
        int seen = Game.mc.chatLog().size();
        CompoundTag tag = new CompoundTag();
        tag.putString("action", "buy");
        tag.putInt("npc", npc.getId());
        tag.putInt("index", index);
        tag.putInt("times", times);
        PacketDistributor.sendToServer(new RoleNet.Data(tag));
        Game.mc.tick();
        return Game.mc.chatLog().subList(seen, Game.mc.chatLog().size()).stream().map(c -> c.getString()).toList();
    }
}
