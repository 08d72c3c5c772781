package ralvavik.nexnpc;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Live diagnostic feed for staff. Players toggle themselves in; while any player is in,
 * {@link #log} sends one compact chat line describing what the mod is doing.
 *
 * <p>Cheap when nobody is watching: {@link #log} checks the (usually empty) set before it builds
 * any component.
 */
public final class Debug {
    /**
     * Watchers are kept by UUID, so an entry stays across logouts until forget or toggle drops it;
     * offline watchers are just skipped when sending.
     */
    private static final Set<UUID> ON = new HashSet<>();

    private Debug() {
    }

    /** Toggle for a player. Returns true if they're now watching. */
    public static boolean toggle(ServerPlayer p) {
        // remove returns true only when the id was present, so this one call both tests and
        // clears.
        if (ON.remove(p.getUUID())) {
            return false;
        }
        ON.add(p.getUUID());
        return true;
    }

    /** Drop a watcher. */
    public static void forget(UUID id) {
        ON.remove(id);
    }

    /** Anybody watching? A cheap gate - gather expensive context only when this is true. */
    public static boolean on() {
        return !ON.isEmpty();
    }

    /**
     * Broadcast one line to every watcher. {@code about} is the player the event concerns (null for
     * global events).
     */
    public static void log(MinecraftServer server, ServerPlayer about, String key, Object... args) {
        if (ON.isEmpty() || server == null) {
            return;
        }
        MutableComponent line = Component.literal("[NexNPC] ").withStyle(ChatFormatting.DARK_AQUA);
        if (about != null) {
            line.append(Component.literal(about.getGameProfile().getName() + " » ")
                    .withStyle(ChatFormatting.GRAY));
        }
        // The key gets the mod prefix, e.g. "spawn" becomes "nexnpc.debug.spawn"; args fill the
        // translation's placeholders.
        line.append(Component.translatable(NexNPC.key("debug." + key), args)
                .withStyle(ChatFormatting.GRAY));
        // The line is built once, and that same component is sent to every online watcher.
        for (UUID id : ON) {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            if (p != null) {
                p.sendSystemMessage(line);
            }
        }
    }
}
