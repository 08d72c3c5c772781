/*
 * Uses the wand, cloner, spawn egg and quest package the way a player does, then checks what the
 * server made of it. Block-use helpers right-click the top face of a floor block at y 63, so any
 * NPC they spawn stands at y 64. NPCs are then looked up among loaded ones by block position or by
 * name, and each test works at its own coordinates and with its own names. The package tests
 * follow the package by the quest id that Quests.packageQuest reads from a stack. After each test
 * the screen, hotbar slot 0 and op level 4 are put back.
 */
package ralvavik.nexnpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import ralvavik.nexnpc.client.CloneScreen;
import ralvavik.nexnpc.client.NearbyScreen;
import ralvavik.nexnpc.client.NpcEditorScreen;
import ralvavik.nexnpc.clone.Clones;
import ralvavik.nexnpc.entity.NexNpc;
import ralvavik.nexnpc.menu.NpcEquipmentMenu;
import ralvavik.nexnpc.network.Network;
import ralvavik.nexnpc.quest.Quest;
import ralvavik.nexnpc.quest.Quests;

/** J17-J20: the wand, cloner, spawn egg and quest package, used as a player uses them. */
class ItemTest {
    @BeforeAll
    static void boot() {
        Game.boot();
    }

    /**
     * Tests put items in hotbar slot 0 and lower the permission level, so both are reset here even
     * when a test fails midway.
     */
    @AfterEach
    void tidy() {
        Game.mc.setScreen(null);
        Game.player.getInventory().setItem(0, ItemStack.EMPTY);
        Game.player.setPermissionLevel(4);
    }

    /**
     * Selecting slot 0 makes the stack the main-hand item. The same stack is returned so a caller
     * can check its count after use, as the spawn egg test does.
     */
    private static ItemStack hold(ItemStack stack) {
        Game.player.getInventory().selected = 0;
        Game.player.getInventory().setItem(0, stack);
        return stack;
    }

    /** Right-click on the top face of the floor block at (x, 63, z), on the server or the client side. */
    private static InteractionResult useOnFloor(int x, int z, boolean client) {
        // The floor block sits at y 63, and placement is on its UP face, so the callers expect
        // spawned NPCs at y 64 on the same x and z.
        BlockPos pos = new BlockPos(x, 63, z);
        var hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        // The client player and the server player get different results: the wand test expects
        // SUCCESS and no NPC from the client side, and CONSUME with a new NPC from the server
        // side.
        var who = client ? Game.mc.player : Game.player;
        InteractionResult result = who.getItemInHand(InteractionHand.MAIN_HAND).getItem()
                .useOn(new UseOnContext(who, InteractionHand.MAIN_HAND, hit));
        // One client tick lets any screen or chat the server sent back arrive before the caller
        // checks it.
        Game.mc.tick();
        return result;
    }

    /**
     * Only exact block positions match, so an NPC that has drifted off its spawn block is not
     * counted.
     */
    private static List<NexNpc> at(BlockPos pos) {
        return NexNpc.loaded().stream().filter(n -> n.blockPosition().equals(pos)).toList();
    }

    /**
     * Returns the first loaded NPC with this name and throws when none has it.
     */
    private static NexNpc npc(String name) {
        return NexNpc.loaded().stream().filter(n -> n.settings().name().equals(name)).findFirst().orElseThrow();
    }

    @Test
    void wandOnBlockInAirAndOnNpc() { // J17
        hold(new ItemStack(NexNPC.WAND.get()));
        assertEquals(InteractionResult.SUCCESS, useOnFloor(-31, 9, true));
        assertTrue(at(new BlockPos(-31, 64, 9)).isEmpty());
        assertEquals(InteractionResult.CONSUME, useOnFloor(-31, 9, false));
        NexNpc made = at(new BlockPos(-31, 64, 9)).get(0);
        assertEquals("NPC", made.settings().name());
        // The new NPC faces the player, so its yaw is the player's yaw plus 180 degrees, checked
        // to within 0.01.
        assertEquals(Game.player.getYRot() + 180f, made.getYRot(), 0.01f);
        Game.player.setPermissionLevel(0);
        // At permission level 0 the server-side wand use returns FAIL and spawns nothing on the
        // neighbouring block.
        assertEquals(InteractionResult.FAIL, useOnFloor(-33, 9, false));
        assertTrue(at(new BlockPos(-33, 64, 9)).isEmpty());
        Game.player.setPermissionLevel(4);

        // A distinct name lets the nearby list be filtered down to this NPC alone.
        made.apply(made.settings().withName("Item Wanded"));
        Game.player.interactOn(made, InteractionHand.MAIN_HAND);
        Game.mc.tick();
        assertInstanceOf(NpcEditorScreen.class, Game.mc.screen);
        made.teleportTo(Game.player.getX() + 57, made.getY(), Game.player.getZ() + 57);   // 80 blocks: out of reach
        NexNPC.WAND.get().use(Game.player.level(), Game.player, InteractionHand.MAIN_HAND);
        Game.mc.tick();
        // Using the wand in the air opens the nearby list, and an NPC that far away does not
        // appear in it.
        assertFalse(Game.mc.renderScreen().contains("Item Wanded"));
        // Moved back to 5 blocks away, the NPC is within reach again and shows up in the list.
        made.teleportTo(Game.player.getX() + 5, made.getY(), Game.player.getZ());
        nearby("Item Wanded");
        Game.click("Bring");
        // Bring moves the NPC onto the player's block and also sets that block as its home.
        assertEquals(Game.player.blockPosition(), made.blockPosition());
        assertEquals(Game.player.blockPosition(), made.settings().home().orElseThrow());
        nearby("Item Wanded");
        // The ✖ button asks for confirmation. After Yes the NPC is removed and the nearby list
        // stays open.
        Game.click("✖");
        Game.click("Yes");
        assertTrue(made.isRemoved());
        assertInstanceOf(NearbyScreen.class, Game.mc.screen);
    }

    /** Wand used in the air, the list filtered down to one NPC. */
    private static void nearby(String name) {
        // Wand use in the air (use, not useOn) is what opens the nearby list.
        NexNPC.WAND.get().use(Game.player.level(), Game.player, InteractionHand.MAIN_HAND);
        Game.mc.tick();
        assertInstanceOf(NearbyScreen.class, Game.mc.screen);
        // Types the name into each edit box on the screen. The render check then shows that the
        // filtered list still lists the NPC.
        for (var w : List.copyOf(Game.mc.screen.children())) if (w instanceof EditBox box) box.setValue(name);
        assertTrue(Game.mc.renderScreen().contains(name));
    }

    @Test
    void clonerSavesFromNpcAndSpawnsOnBlock() { // J18
        Game.run("/npcpao create Item Cloned");
        NexNpc npc = npc("Item Cloned");
        hold(new ItemStack(NexNPC.CLONER.get()));
        Game.player.interactOn(npc, InteractionHand.MAIN_HAND);
        Game.mc.tick();
        assertInstanceOf(CloneScreen.class, Game.mc.screen);
        // Picks tab 9. Save stores the clone under that tab and the NPC's name, and a chat line
        // confirms it.
        Game.click("9");
        Game.click("Save");
        assertNotNull(Clones.of(Game.server).get(9, "Item Cloned"));
        assertEquals("Clone Item Cloned saved in tab 9.", Game.mc.chatLog().get(Game.mc.chatLog().size() - 1).getString());

        // The cloner used on a block from the client side opens the clone screen rather than
        // spawning straight away.
        assertEquals(InteractionResult.SUCCESS, useOnFloor(-40, 12, true));
        assertInstanceOf(CloneScreen.class, Game.mc.screen);
        Game.click("9");
        var screen = Game.mc.screen;
        // The row of the name within tab 9 follows the iteration order of names(9), which is
        // copied into a list so it can be indexed.
        int row = List.copyOf(Clones.of(Game.server).names(9)).indexOf("Item Cloned");
        // The panel is min(width - 16, 360) wide and min(height - 16, 230) tall, centred on the
        // screen. Rows start 27 below its top and are 16 apart, and x is 8 in from its left.
        // Example: on a 427 by 240 screen the panel is 360 by 224, its left edge is at 33 and its
        // top at 8, so row 0 is clicked at (41, 35).
        screen.mouseClicked((screen.width - Math.min(screen.width - 16, 360)) / 2 + 8,
                (screen.height - Math.min(screen.height - 16, 230)) / 2 + 27 + row * 16, 0);
        Game.mc.tick();
        Game.click("Spawn");
        assertEquals(1, at(new BlockPos(-40, 64, 12)).size());
        // Removes the saved clone so tab 9 holds what it held before.
        Clones.of(Game.server).remove(9, "Item Cloned");
    }

    @Test
    void spawnEggSpawnsHomedNpc() { // J19
        // Two eggs are held, so one spawn must leave a count of 1.
        ItemStack egg = hold(new ItemStack(NexNPC.SPAWN_EGG.get(), 2));
        // A server-side use spawns the NPC, and its home is the block it was spawned on.
        assertEquals(InteractionResult.CONSUME, useOnFloor(-50, 3, false));
        NexNpc npc = at(new BlockPos(-50, 64, 3)).get(0);
        assertEquals(new BlockPos(-50, 64, 3), npc.settings().home().orElseThrow());
        assertEquals(1, egg.getCount());
    }

    @Test
    void questPackageStaysWithItsCourier() { // J20
        Game.run("/npcpao create Item Receiver");
        Quests quests = Quests.of(Game.server);
        // The new quest id is one above the highest existing id; with no quests, max gives -1 and
        // the id is 0.
        int id = quests.list().stream().mapToInt(q -> q.id).max().orElse(-1) + 1;
        Quest.Objective deliver = new Quest.Objective();
        deliver.type = Quest.Type.DELIVER;
        deliver.npc = "Item Receiver";
        Quest q = Quest.create(id, "Item Courier", "General", 0, 0);
        q.objectives.add(deliver);
        q.objectives.add(new Quest.Objective()); // an item step keeps the quest open after the hand-over
        q.objectives.get(1).item = new ItemStack(Items.ARROW);
        quests.put(q);
        // Starting the quest gives the player a package whose quest id packageSlot can find.
        Game.run("/npcpao quest Dev " + id + " start");
        int slot = packageSlot(Game.player, id);
        assertTrue(slot >= 0);

        // Tossed (Q): the package comes straight back and no item entity is left.
        ItemStack tossed = Game.player.getInventory().removeItem(slot, 1);
        // A copy is kept for the end of the test, where a package is tossed after the quest is
        // gone.
        ItemStack spare = tossed.copy();
        // Dropping with true is the Q-key toss. No item entity may be left within 4 blocks of the
        // player.
        Game.player.drop(tossed, true);
        assertTrue(packageSlot(Game.player, id) >= 0);
        assertTrue(items(Game.player).isEmpty());

        // Left in a container (the NPC's equipment slots): taken out again when it closes.
        NexNpc receiver = npc("Item Receiver");
        Game.player.getInventory().selected = 0;
        // The package goes to hotbar slot 0, the slot that quickMoveStack on size minus 9 takes
        // from.
        ItemStack pack = Game.player.getInventory().removeItem(packageSlot(Game.player, id), 1);
        Game.player.getInventory().setItem(0, pack);
        // The equipment action packet makes the server open the NPC's equipment menu for the
        // player.
        PacketDistributor.sendToServer(new Network.NpcAction(receiver.getId(), Network.ACTION_EQUIPMENT));
        Game.mc.tick();
        var menu = assertInstanceOf(NpcEquipmentMenu.class, Game.player.containerMenu);
        // Shift-moves the package into the NPC's equipment, so for now it is no longer in the
        // player's inventory.
        menu.quickMoveStack(Game.player, menu.slots.size() - 9);
        assertTrue(packageSlot(Game.player, id) < 0);
        Game.player.closeContainer();
        Game.mc.setScreen(null);
        assertTrue(packageSlot(Game.player, id) >= 0);
        // The first six menu slots are taken as the NPC's side, and none of them may still hold
        // the package.
        assertTrue(java.util.stream.IntStream.range(0, 6).allMatch(i -> !menu.slots.get(i).hasItem()));
        // Left there again while the inventory fills up: dropped at the player's feet.
        Game.player.getInventory().setItem(0, Game.player.getInventory().removeItem(packageSlot(Game.player, id), 1));
        PacketDistributor.sendToServer(new Network.NpcAction(receiver.getId(), Network.ACTION_EQUIPMENT));
        Game.mc.tick();
        var full = assertInstanceOf(NpcEquipmentMenu.class, Game.player.containerMenu);
        full.quickMoveStack(Game.player, full.slots.size() - 9);
        // With all 36 main inventory slots full of stone, there is no room to give the package
        // back when the menu closes.
        for (int i = 0; i < 36; i++) Game.player.getInventory().setItem(i, new ItemStack(Items.STONE, 64));
        Game.player.closeContainer();
        Game.mc.setScreen(null);
        List<ItemEntity> dropped = items(Game.player);
        // Exactly one item entity near the player, and it carries this quest's package.
        assertEquals(1, dropped.size());
        assertEquals(id, Quests.packageQuest(dropped.get(0).getItem()));
        // The package goes to slot 1 so that slot 0, the selected one, can be emptied for the
        // empty-handed hand-over below.
        Game.player.getInventory().clearContent();
        Game.player.getInventory().setItem(1, dropped.get(0).getItem());
        dropped.get(0).discard();

        // Handed to the NPC the delivery names: taken.
        hold(ItemStack.EMPTY);
        Game.player.interactOn(receiver, InteractionHand.MAIN_HAND);
        Game.mc.tick();
        assertTrue(packageSlot(Game.player, id) < 0);

        // Once the quest is gone the player may not keep a package: tossing it destroys it.
        Game.run("/npcpao quest Dev " + id + " reset");
        Game.player.getInventory().setItem(0, spare);
        Game.player.drop(Game.player.getInventory().removeItem(0, 1), true);
        assertTrue(packageSlot(Game.player, id) < 0);
        assertTrue(items(Game.player).isEmpty());

        // A courier who dies drops everything but the package.
        ServerPlayer courier = Game.server.getPlayerList().join("ItemCourier", 0);
        try {
            courier.moveTo(-60, 64, -60, 0, 0);
            Quests.start(courier, id);
            assertTrue(packageSlot(courier, id) >= 0);
            courier.getInventory().add(new ItemStack(Items.STONE, 3));
            courier.kill();
            // Its death drops only the stone. The package is not among the items on the ground.
            assertEquals(List.of(Items.STONE), items(courier).stream().map(e -> e.getItem().getItem()).toList());
        } finally {
            items(courier).forEach(ItemEntity::discard);
            Game.server.getPlayerList().leave(courier);
            quests.remove(id);
        }
    }

    @Test
    void packageForFullInventoryLandsAtFeet() { // J20: given with no room, dropped once
        // The quest's single DELIVER objective names an NPC that is never made, so the quest only
        // has to start and hand out its package.
        ServerPlayer courier = Game.server.getPlayerList().join("ItemFull", 0);
        Quests quests = Quests.of(Game.server);
        int id = quests.list().stream().mapToInt(q -> q.id).max().orElse(-1) + 1;
        Quest q = Quest.create(id, "Item Full", "General", 0, 0);
        q.objectives.add(new Quest.Objective());
        q.objectives.get(0).type = Quest.Type.DELIVER;
        q.objectives.get(0).npc = "Item Nobody";
        quests.put(q);
        try {
            courier.moveTo(-70, 64, -70, 0, 0);
            // All 36 main slots filled with full stacks leave no room, so the package must land on
            // the ground exactly once.
            for (int i = 0; i < 36; i++) courier.getInventory().setItem(i, new ItemStack(Items.STONE, 64));
            assertTrue(Quests.start(courier, id));
            List<ItemEntity> dropped = items(courier);
            assertEquals(1, dropped.size());
            assertEquals(id, Quests.packageQuest(dropped.get(0).getItem()));
        } finally {
            items(courier).forEach(ItemEntity::discard);
            Game.server.getPlayerList().leave(courier);
            quests.remove(id);
        }
    }

    /**
     * Returns the first inventory index holding this quest's package, or -1 when there is none;
     * the callers test the sign.
     */
    private static int packageSlot(ServerPlayer p, int quest) {
        for (int i = 0; i < p.getInventory().getContainerSize(); i++)
            if (Quests.packageQuest(p.getInventory().getItem(i)) == quest) return i;
        return -1;
    }

    /**
     * Item entities within 4 blocks of the player's bounding box, which is where tossed, dropped
     * and death items are looked for.
     */
    private static List<ItemEntity> items(ServerPlayer p) {
        return p.serverLevel().getEntitiesOfClass(ItemEntity.class, p.getBoundingBox().inflate(4));
    }
}
