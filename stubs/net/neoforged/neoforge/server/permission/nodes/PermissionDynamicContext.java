// Stand-in for NeoForge's PermissionDynamicContext: extra context passed to a permission resolver (unused by the mod).
package net.neoforged.neoforge.server.permission.nodes;

public class PermissionDynamicContext<T> {
}
