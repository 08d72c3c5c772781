package ralvavik.nexnpc;

import java.lang.reflect.Method;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;
import net.neoforged.neoforge.server.permission.nodes.PermissionTypes;

/**
 * One node per kind of permission, under "nexnpc". Checked in this order:
 * - a permission explicitly set on the player's Bukkit peer, when running under Bukkit
 *   (read by reflection).
 * - the NeoForge PermissionAPI node, whose default answer is the op level from config.
 * - the op level from config, as fallback.
 * Command sources that aren't players (e.g. the console) use the op level directly.
 */
public enum Perms {
    /**
     * The lowercased constant name is both the config key and the node name, so renaming a
     * constant changes both. Declaration order sets the order of config entries.
     */
    NPCS, DIALOGS, QUESTS, FACTIONS, PLAYERS, CLONES, BACKUPS, COMMANDS;

    private static final ModConfigSpec.Builder B = new ModConfigSpec.Builder();
    private static final Map<Perms, ModConfigSpec.IntValue> LEVELS = new EnumMap<>(Perms.class);
    /** Bridge to the server's PermissionAPI (NeoForge permission system). */
    private static final Map<Perms, PermissionNode<Boolean>> NODES = new EnumMap<>(Perms.class);

    /** Days until backups of NPCs deleted on purpose are removed. 0 = never purges. */
    public static final ModConfigSpec.IntValue PURGE_DAYS;

    static {
        // Static initializers run top to bottom, so every value is defined on B here before SPEC
        // calls build() further down.
        B.comment("Operator level (0-4) needed for each part of NexNPC. "
                        + "0 = everyone, 2 = op (default), 4 = server owner.",
                        "Permission plugins/mods can grant or deny each one with the node "
                        + "nexnpc.<name> (e.g. nexnpc.dialogs).").push("permissions");
        // Every kind defaults to 2 and accepts 0 to 4, the vanilla op levels.
        for (Perms p : values()) LEVELS.put(p, B.defineInRange(p.id(), 2, 0, 4));
        B.pop();
        B.push("backups");
        PURGE_DAYS = B.comment("Backups of NPCs deleted on purpose are removed after this many "
                        + "days (0 = keep forever).")
                .defineInRange("purge_deleted_after_days", 30, 0, 3650);
        B.pop();
    }

    public static int purgeDays() {
        // get() throws while the config is not loaded. The fallback matches the declared default
        // of 30.
        try { return PURGE_DAYS.get(); } catch (RuntimeException e) { return 30; }
    }

    /**
     * Must stay below the static block. Built earlier, the spec would lack every entry defined
     * there.
     */
    public static final ModConfigSpec SPEC = B.build();

    /** Name of the node and of the config entry: "npcs", "factions", "clones", etc. */
    public String id() { return name().toLowerCase(Locale.ROOT); }
    /** The node itself: "nexnpc.<id>". */
    public String node() { return "nexnpc." + id(); }

    private int level() {
        // Same idea as purgeDays(): before the config loads, the default level 2 applies.
        try { return LEVELS.get(this).get(); } catch (RuntimeException e) { return 2; }
    }

    /** Registers one node per kind; the default answer is op level from config. */
    public static void gather(PermissionGatherEvent.Nodes event) {
        for (Perms p : values()) {
            // The node "nexnpc.<id>" matches node(). With no online player the default answer is
            // always false.
            PermissionNode<Boolean> node = new PermissionNode<>("nexnpc", p.id(),
                    PermissionTypes.BOOLEAN,
                    (player, uuid, ctx) -> player != null && player.hasPermissions(p.level()));
            // NODES is filled only here. Until the gather event fires, allows() falls back to the
            // op level.
            NODES.put(p, node);
            event.addNodes(node);
        }
    }

    /**
     * Player side: an explicit Bukkit permission first, then the NeoForge permission node,
     * then the op-level fallback.
     */
    public boolean allows(ServerPlayer player) {
        if (player == null) return false;
        Boolean b = bukkit(player, node());
        // An explicitly set Bukkit permission wins over both other sources, whether it grants or
        // denies.
        if (b != null) return b;
        PermissionNode<Boolean> node = NODES.get(this);
        if (node == null) return player.hasPermissions(level()); // nodes not gathered yet
        try {
            return PermissionAPI.getPermission(player, node);
        } catch (RuntimeException e) {
            return player.hasPermissions(level());
        }
    }

    /** Command side: the player goes through allows(player); the console by op level like Vanilla. */
    public boolean allows(CommandSourceStack source) {
        // Non-player entities and the console are checked on the source's own permission level.
        return source.getEntity() instanceof ServerPlayer p ? allows(p)
                : source.hasPermission(level());
    }

    // ---- soft Bukkit bridge (cached reflection, detected once, failure => no-op) ----
    private static Method bukkit;
    private static Method isSet;
    private static Method has;
    /**
     * Set once on any failure and never cleared.
     */
    private static boolean noBukkit;

    /**
     * Answer of the Bukkit peer if an explicit permission is set for node, or null if
     * there's no way to know (in which case the caller decides).
     */
    private static Boolean bukkit(ServerPlayer player, String node) {
        if (noBukkit) return null;
        try {
            // If any lookup below fails, noBukkit is set, so a partly filled cache is never used
            // again.
            if (bukkit == null) {
                // Looked up on the runtime class of the first player seen.
                bukkit = player.getClass().getMethod("getBukkitEntity");
                Class<?> permissible = Class.forName("org.bukkit.permissions.Permissible");
                isSet = permissible.getMethod("isPermissionSet", String.class);
                has = permissible.getMethod("hasPermission", String.class);
            }
            Object entity = bukkit.invoke(player);
            // Unset means no explicit answer. Returning null lets the caller fall through to the
            // NeoForge node.
            if (entity == null || !(Boolean) isSet.invoke(entity, node)) return null;
            return (boolean) has.invoke(entity, node);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Any failure, even from a single invoke, turns the bridge off for the rest of the
            // run.
            noBukkit = true; // not running under Bukkit: don't try again ever
            return null;
        }
    }
}
