/*
 * Drives the clone library and the NPC backup store end to end in a booted game. Each test spawns
 * NPCs and acts on them through items, packets, commands and screen clicks, then checks the
 * server-side stores, files on disk and the rendered screen text. All tests share the single
 * client, server and player that Game exposes, and the helpers that act end with a client tick so
 * the server's answer lands before the next assertion. Tests put the player's permission back to
 * 4, close screens and discard their NPCs, because later tests see the same world.
 */
package ralvavik.nexnpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import ralvavik.nexnpc.client.BackupScreen;
import ralvavik.nexnpc.client.CloneScreen;
import ralvavik.nexnpc.clone.Backups;
import ralvavik.nexnpc.clone.Clones;
import ralvavik.nexnpc.entity.NexNpc;
import ralvavik.nexnpc.network.CloneNet;
import ralvavik.nexnpc.network.Network;

/** J54 the clone library (server and local tabs) and J55 backups (auto-store, marks, BackupScreen, purge at start). */
class CloneBackupTest {
    @BeforeAll
    static void boot() {
        Game.boot();
    }

    static List<NexNpc> named(String name) {
        // Removed entities are skipped, so an NPC discarded earlier in a test does not count
        // toward the one-match assertions; the name must match exactly, case included.
        return NexNpc.loaded().stream().filter(n -> !n.isRemoved() && n.settings().name().equals(name)).toList();
    }

    /** Clicks the first row of the CloneScreen or BackupScreen list (both start 6 px in and 26 px down). */
    static void firstRow(int panelW, int panelH) {
        // The panel keeps 8 px free on each side when the window is small, so a 320 px wide screen
        // with panelW 360 gives w = 304.
        int w = Math.min(Game.mc.screen.width - 16, panelW), h = Math.min(Game.mc.screen.height - 16, panelH);
        // The panel is centred, so its left edge is (width - w) / 2; adding 7 and 27 lands one
        // pixel inside the list's 6 px and 26 px origin, which is the first row (for width 320 and
        // w 304, x = 8 + 7 = 15).
        Game.mc.screen.mouseClicked((Game.mc.screen.width - w) / 2 + 7, (Game.mc.screen.height - h) / 2 + 27, 0);
        // The tick lets the row selection settle before the caller presses a button such as Spawn
        // or Delete.
        Game.mc.tick();
    }

    static void saveWithCloner(NexNpc npc) {
        // The cloner goes in the main hand because interactOn below uses that hand.
        Game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(NexNPC.CLONER.get()));
        // With permission, right-clicking the NPC with the cloner opens CloneScreen; at permission
        // 0 no screen opens, as cloneRequestsNeedNameAndPermission checks.
        Game.player.interactOn(npc, InteractionHand.MAIN_HAND);
        Game.mc.tick();
        // Emptying the hand afterward keeps later interactions from using the cloner.
        Game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    static void openBrowser(BlockPos clicked) {
        // useOn is called directly with a hit on the block's top face at its centre, as if the
        // player right-clicked the block with the cloner; this opens the browser, and Spawn there
        // places the NPC at clicked.above().
        NexNPC.CLONER.get().useOn(new UseOnContext(Game.mc.player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(clicked), Direction.UP, clicked, false)));
        Game.mc.tick();
    }

    /** The cloner's save into a server tab and spawn from it are ItemTest's (J18); here the local tab and delete. */
    @Test
    void clonesSavedSpawnedAndDeletedInServerAndLocalTabs() {
        NexNpc npc = Game.spawn("RolesCloneA");
        Clones.of(Game.server).put(7, "RolesCloneA", Clones.snapshot(npc));   // a server clone, to delete below
        saveWithCloner(npc);
        assertInstanceOf(CloneScreen.class, Game.mc.screen);
        Game.click("7");
        Game.click("Server"); // -> local tab
        Game.click("Save");
        // The local tab writes to the client's game directory under
        // nexnpc/clones/<tab>/<name>.nbt, not to the world folder.
        Path local = Game.mc.gameDirectory.toPath().resolve("nexnpc/clones/7/RolesCloneA.nbt");
        assertTrue(Files.isRegularFile(local));
        // The original is discarded so the later count of 1 sees only the spawned copy.
        npc.discard();

        // Browse from a block: the local tab lists the clone; Spawn puts it on the block above.
        BlockPos ground = Game.player.blockPosition().offset(3, -1, 0);
        openBrowser(ground);
        // The rendered lines are passed as the failure message, so a miss shows what was drawn.
        assertTrue(Game.mc.renderScreen().contains("RolesCloneA"), Game.mc.renderScreen().toString());
        // 360 by 230 is the CloneScreen panel size that firstRow centres on.
        firstRow(360, 230);
        Game.click("Spawn");
        assertEquals(1, named("RolesCloneA").size());
        NexNpc spawned = named("RolesCloneA").get(0);
        assertEquals(ground.above(), spawned.blockPosition());
        assertTrue(spawned.getUUID() != npc.getUUID());
        spawned.discard();

        openBrowser(ground);
        firstRow(360, 230);
        Game.click("Delete");
        // The first row is the local clone saved above, so Delete and then Yes remove its file.
        Game.click("Yes");
        assertFalse(Files.exists(local));
        Game.click("Local"); // -> server tab
        firstRow(360, 230);
        Game.click("Delete");
        Game.click("Yes");
        // The server copy put at the start of the test is looked up by name in tab 7.
        assertFalse(Clones.of(Game.server).names(7).contains("RolesCloneA"));
        // Closing the screen keeps later tests from starting with the browser open.
        Game.mc.setScreen(null);
    }

    @Test
    void cloneRequestsNeedNameAndPermission() {
        NexNpc npc = Game.spawn("RolesCloneB");
        CompoundTag save = new CompoundTag();
        save.putString("action", "save");
        save.putInt("tab", 4);
        // A name made only of formatting and slash characters is refused by the server, so tab 4
        // stays empty.
        save.putString("name", "§§//");
        save.putInt("npc", npc.getId());
        // The request goes straight to the server, skipping the screen, so the server's own checks
        // are what is tested.
        PacketDistributor.sendToServer(new CloneNet.Data(save));
        Game.mc.tick();
        assertEquals(0, Clones.of(Game.server).names(4).size());
        // At permission 0 the cloner opens no screen, and even a packet with a valid name is
        // ignored.
        Game.player.setPermissionLevel(0);
        try {
            saveWithCloner(npc);
            assertNull(Game.mc.screen);
            save.putString("name", "RolesCloneB");
            PacketDistributor.sendToServer(new CloneNet.Data(save));
            Game.mc.tick();
            assertFalse(Clones.of(Game.server).names(4).contains("RolesCloneB"));
        } finally {
            Game.player.setPermissionLevel(4);
        }
        npc.discard();
    }

    static CompoundTag entry(UUID nexId) {
        // The whole Backups store is serialised into a fresh tag and the entry is picked by the
        // nexId string; null means no entry, which the purge and Forget checks rely on.
        CompoundTag all = Backups.of(Game.server).save(new CompoundTag(), Game.server.registryAccess());
        return all.contains(nexId.toString()) ? all.getCompound(nexId.toString()) : null;
    }

    @Test
    void backupsStoreAndMarkOnDeathAndDelete() {
        NexNpc npc = Game.spawn("RolesBackupA");
        // Spawning alone creates an entry with state ALIVE and the NPC's name.
        assertEquals(Backups.ALIVE, entry(npc.nexId).getInt("state"));
        assertEquals("RolesBackupA", entry(npc.nexId).getString("name"));
        // Killing the NPC keeps its entry and marks it RESPAWN.
        npc.kill();
        assertEquals(Backups.RESPAWN, entry(npc.nexId).getInt("state"));

        NexNpc other = Game.spawn("RolesBackupB");
        // The delete action the editor sends gives DELETED, while a plain discard below gives
        // REMOVED.
        PacketDistributor.sendToServer(new Network.NpcAction(other.getId(), Network.ACTION_DELETE));
        Game.mc.tick();
        assertEquals(Backups.DELETED, entry(other.nexId).getInt("state"));
        NexNpc third = Game.spawn("RolesBackupC");
        third.discard();
        assertEquals(Backups.REMOVED, entry(third.nexId).getInt("state"));
    }

    static void openBackups(String search) {
        // The backup list is reached from the hub; the search goes into the screen's first
        // EditBox, and 400 by 240 is BackupScreen's panel size for firstRow.
        Game.run("/npcpao");
        Game.click("Backups");
        assertInstanceOf(BackupScreen.class, Game.mc.screen);
        Game.widget(net.minecraft.client.gui.components.EditBox.class, 0).setValue(search);
        firstRow(400, 240);
    }

    @Test
    void backupScreenRestoresGoesExportsImportsPurgesAndForgets() throws Exception {
        NexNpc npc = Game.spawn("RolesVault");
        UUID id = npc.nexId;
        BlockPos home = npc.blockPosition();
        // Deleting through the network action leaves a DELETED entry that can be restored.
        PacketDistributor.sendToServer(new Network.NpcAction(npc.getId(), Network.ACTION_DELETE));
        Game.mc.tick();
        assertTrue(named("RolesVault").isEmpty());

        openBackups("RolesVault");
        List<String> shown = Game.mc.renderScreen();
        assertTrue(shown.contains("RolesVault") && shown.contains("Deleted"), shown.toString());
        // The row starts with the stored position as "x y z", matched against the block the NPC
        // stood on.
        assertTrue(shown.stream().anyMatch(s -> s.startsWith(home.getX() + " " + home.getY() + " " + home.getZ())), shown.toString());
        // Restore respawns the NPC at home and sets the entry back to ALIVE.
        Game.click("Restore");
        assertEquals(home, named("RolesVault").get(0).blockPosition());
        assertTrue(Game.mc.renderScreen().contains("Loaded"));
        assertEquals(Backups.ALIVE, entry(id).getInt("state"));

        // Here: the live copy is replaced by one at the player.
        Game.player.teleportTo(Game.player.getX() + 5, Game.player.getY(), Game.player.getZ());
        Game.click("Here");
        assertEquals(1, named("RolesVault").size());
        assertEquals(Game.player.blockPosition(), named("RolesVault").get(0).blockPosition());
        Game.player.teleportTo(Game.player.getX() - 5, Game.player.getY(), Game.player.getZ());
        // Go closes the screen and moves the player onto the NPC's block.
        Game.click("Go");
        assertNull(Game.mc.screen);
        assertEquals(named("RolesVault").get(0).blockPosition(), Game.player.blockPosition());
        Game.player.teleportTo(Game.player.getX() - 5, Game.player.getY(), Game.player.getZ());

        openBackups("RolesVault");
        Game.click("Export");
        // Export writes into the world folder under nexnpc/backups, the same directory the Import
        // picker lists below.
        Path dir = Game.server.getWorldPath(LevelResource.ROOT).resolve("nexnpc/backups");
        assertTrue(Game.mc.chatLog().get(Game.mc.chatLog().size() - 1).getString().startsWith("Backups exported to nexnpc/backups/nexnpc-backup-"));

        // A file with a long-deleted NPC: import takes it, purge (7 days) drops it.
        UUID old = UUID.randomUUID();
        // The fake entry copies the real entry's fields, then overrides name, state, time and uuid
        // and is stored under a new random key, so importing it leaves the live entry alone.
        CompoundTag e = entry(id).copy();
        e.putString("name", "RolesVaultOld");
        e.putInt("state", Backups.DELETED);
        // 40 days back in milliseconds (86,400,000 per day), older than both the 7-day purge here
        // and the 30-day window at start.
        e.putLong("time", System.currentTimeMillis() - 40L * 86_400_000L);
        e.putUUID("uuid", UUID.randomUUID());
        CompoundTag root = new CompoundTag();
        CompoundTag entries = new CompoundTag();
        entries.put(old.toString(), e);
        root.put("entries", entries);
        NbtIo.writeCompressed(root, dir.resolve("zz-roles-old.nbt"));
        Game.click("Import");
        Game.pick("zz-roles-old");
        assertEquals("1 backups imported.", Game.mc.chatLog().get(Game.mc.chatLog().size() - 1).getString());
        assertEquals("RolesVaultOld", entry(old).getString("name"));
        assertTrue(Game.mc.renderScreen().contains("rolesvaultold"));   // the new list reached the screen
        // After Yes, the 7-day purge drops the 40-day-old entry; the chat message is matched as
        // any positive count.
        Game.click("Purge");
        Game.click("Yes");
        assertNull(entry(old));
        assertFalse(Game.mc.renderScreen().contains("rolesvaultold"));
        assertTrue(Game.mc.chatLog().get(Game.mc.chatLog().size() - 1).getString().matches("[1-9]\\d* backups purged."));

        // At the next server start on this world the configured window (30 days) purges the same way.
        Game.click("Import");
        Game.pick("zz-roles-old");
        assertEquals("RolesVaultOld", entry(old).getString("name"));
        // After the restart the configured 30-day window has purged the 40-day-old entry.
        Game.restart();
        assertNull(entry(old));

        openBackups("RolesVault");
        // After Yes, Forget drops the entry entirely, where deleting only marked it DELETED.
        Game.click("Forget");
        Game.click("Yes");
        assertNull(entry(id));
        assertFalse(Game.mc.renderScreen().contains("rolesvault"));
        Game.mc.setScreen(null);
        // The restored NPC is discarded so later tests do not find it by name.
        named("RolesVault").forEach(NexNpc::discard);
    }
}
