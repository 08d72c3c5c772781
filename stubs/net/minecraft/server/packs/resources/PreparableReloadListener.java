// Stand-in for Minecraft's PreparableReloadListener: the type that reload listener registration takes.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    default String getName() {
        return getClass().getSimpleName();
    }
}
