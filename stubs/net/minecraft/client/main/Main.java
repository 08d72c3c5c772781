// Stand-in for the game's start: loads the mod, starts the integrated server with one op player and reads commands from standard input.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.StandInLoader;

public class Main {
    /** Optional stand-in mods present: -Dnexnpc.mods=geckolib,cobblemon. World folder: -Dnexnpc.world=DIR. */
    public static void main(String[] args) throws Exception {
        StandInLoader.load(Set.of(System.getProperty("nexnpc.mods", "").split(",")));
        String world = System.getProperty("nexnpc.world");
        MinecraftServer server = new MinecraftServer(world != null ? Path.of(world) : Files.createTempDirectory("nexnpc-world"));
        server.start();
        ServerPlayer player = server.getPlayerList().join("Dev", 4);
        Minecraft mc = Minecraft.getInstance();
        mc.joinWorld(player);
        int seen = show(mc, 0);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.startsWith("/")) server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
            server.tick();
            mc.tick();
            seen = show(mc, seen);
        }
        mc.leaveWorld();
        server.stop();
    }

    /** Prints the chat lines after the first {@code seen} and the open screen; returns the new count. */
    private static int show(Minecraft mc, int seen) {
        List<Component> chat = mc.chatLog();
        for (int i = seen; i < chat.size(); i++) System.out.println("[chat] " + chat.get(i).getString());
        if (mc.screen != null) {
            System.out.println("[screen] " + mc.screen.getClass().getSimpleName());
            mc.renderScreen().forEach(t -> System.out.println("  " + t));
        }
        System.out.flush();
        return chat.size();
    }
}
