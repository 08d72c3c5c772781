// Stand-in for NeoForge's PermissionAPI: gathers the nodes at server start and answers with each node's default resolver.
package net.neoforged.neoforge.server.permission;

import java.util.Collection;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;
import net.neoforged.neoforge.server.permission.nodes.PermissionDynamicContext;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

public final class PermissionAPI {
    private static volatile Collection<PermissionNode<?>> registeredNodes = List.of();

    private PermissionAPI() {
    }

    public static <T> T getPermission(ServerPlayer player, PermissionNode<T> node, PermissionDynamicContext<?>... context) {
        if (!registeredNodes.contains(node)) {
            throw new IllegalStateException("The permission node '" + node.getNodeName() + "' has not been registered");
        }
        return node.getDefaultResolver().resolve(player, player.getUUID(), context);
    }

    /** Posts PermissionGatherEvent.Nodes and keeps the nodes it collects (called by MinecraftServer.start()). */
    public static void initializePermissionAPI() {
        PermissionGatherEvent.Nodes event = NeoForge.EVENT_BUS.post(new PermissionGatherEvent.Nodes());
        registeredNodes = List.copyOf(event.getNodes());
    }
}
