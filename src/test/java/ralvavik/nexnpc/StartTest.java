/*
 * Checks what the mod's common and client start leave registered, from registry entries, config
 * files and the network payload to client key mappings, GUI layers, renderer and item color. One
 * test packs the compiled mod files into an unsigned jar and runs the game's client main class in
 * its own JVM. It then looks for the unofficial-copy warning in both the log and the chat output.
 * The last test checks that the npcpao command is gated by the player's permission level.
 */
package ralvavik.nexnpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.neoforged.fml.loading.StandInLoader;

import ralvavik.nexnpc.client.NexNPCClient;
import ralvavik.nexnpc.network.Network;
import ralvavik.nexnpc.quest.Quests;

/** J01-J04: what the mod's start registers, the origin check and the permission gate. */
class StartTest {
    @BeforeAll
    static void boot() {
        Game.boot();
    }

    @Test
    void modStartRegistersEverything() {
        assertTrue(BuiltInRegistries.ENTITY_TYPE.containsKey(NexNPC.id("npc")));
        for (String item : List.of("wand", "cloner", "quest_package", "npc_spawn_egg")) {
            assertTrue(BuiltInRegistries.ITEM.containsKey(NexNPC.id(item)), item);
        }
        assertTrue(BuiltInRegistries.MENU.containsKey(NexNPC.id("equipment")));
        assertTrue(BuiltInRegistries.CREATIVE_MODE_TAB.containsKey(NexNPC.id("main")));
        // DefaultAttributes has a supplier only once an attribute set has been registered for the
        // NPC's entity type.
        assertTrue(DefaultAttributes.hasSupplier(NexNPC.NPC.get()));
        assertTrue(Files.isRegularFile(StandInLoader.configDir().resolve("nexnpc-server.toml")));   // written when registered
        assertNotNull(NetworkRegistry.get(Network.NpcAction.TYPE));
        // The player's quest progress data is present, so its attachment type was registered.
        assertNotNull(Game.player.getData(Quests.PROGRESS));
        // ServerEvents registers the commands.
        assertTrue(Game.server.getCommands().getDispatcher().getRoot().getChildren().stream()
                .anyMatch(node -> node.getName().equals("npcpao")));
    }

    @Test
    void clientStartRegistersEverything() {
        assertTrue(RegisterKeyMappingsEvent.mappings().containsAll(
                List.of(NexNPCClient.LOG_KEY, NexNPCClient.COMPASS_KEY, NexNPCClient.TRACKER_KEY)));
        assertTrue(RegisterGuiLayersEvent.layers().keySet().containsAll(
                List.of(NexNPC.id("quests"), NexNPC.id("cinematic"))));
        assertNotNull(EntityRenderers.getProvider(NexNPC.NPC.get()));
        assertNotNull(RegisterColorHandlersEvent.Item.colorOf(NexNPC.WAND.get()));
        assertTrue(Files.isRegularFile(StandInLoader.configDir().resolve("nexnpc-hud.toml")));
    }

    /** An unsigned jar of the mod, started in its own JVM, warns in the log and in the player's chat. */
    @Test
    void unsignedBuildWarns() throws IOException, InterruptedException {
        // Only files under ralvavik/, META-INF/ and assets/ are copied, and no signature is
        // written, so the jar holds the mod's own files unsigned. Paths are rewritten with forward
        // slashes, as jar entry names need.
        Path classes = Path.of("target/classes");
        Path jar = Files.createTempFile("nexnpc-unsigned", ".jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar));
             Stream<Path> files = Files.walk(classes)) {
            for (Path f : files.filter(Files::isRegularFile).toList()) {
                String name = classes.relativize(f).toString().replace(File.separatorChar, '/');
                if (!name.startsWith("ralvavik/") && !name.startsWith("META-INF/") && !name.startsWith("assets/")) continue;
                out.putNextEntry(new JarEntry(name));
                out.write(Files.readAllBytes(f));
            }
        }
        // The jar comes first on the classpath, so the mod's classes load from it rather than from
        // target/classes. Stderr is merged into stdout so both warnings are read from one stream.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", jar + File.pathSeparator + System.getProperty("java.class.path"),
                "net.minecraft.client.main.Main").redirectErrorStream(true).start();
        // Closing stdin gives the child end of input at once, so it cannot sit waiting on the
        // console.
        p.getOutputStream().close();
        // All output is read before waitFor so the child cannot block on a full pipe. The exit
        // code must be 0, and the output is shown on any failed assertion.
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), output);
        assertTrue(output.contains("NexNPC: this copy was modified or is not the official release."), output);
        assertTrue(output.contains("[chat] This copy of NexNPC was modified or is not the official release."), output);
    }

    @Test
    void commandNeedsConfiguredOpLevel() {
        try {
            // Level 1 is refused and level 2 accepted, so the gate in this setup sits at 2.
            Game.player.setPermissionLevel(1);
            assertFalse(Game.run("/npcpao wand").contains("You received the NPC Wand."));
            Game.player.setPermissionLevel(2);
            assertTrue(Game.run("/npcpao wand").contains("You received the NPC Wand."));
        } finally {
            // Permission goes back to 4 in finally, so later tests sharing the player keep full
            // rights even if an assertion fails.
            Game.player.setPermissionLevel(4);
        }
    }
}
