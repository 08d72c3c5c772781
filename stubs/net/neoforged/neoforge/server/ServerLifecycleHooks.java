// Stand-in for NeoForge's ServerLifecycleHooks: the running server, set by the stand-in MinecraftServer.
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;

public class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /** Stand-in: called by MinecraftServer.start() with itself and by stop() with null. */
    public static void setCurrentServer(MinecraftServer server) {
        currentServer = server;
    }
}
