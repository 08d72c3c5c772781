package ralvavik.nexnpc.client;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Client HUD settings: toggles, positions and scales. */
public final class HudConfig {
    /**
     * Every entry registers on this builder in declaration order, so new entries must be declared
     * above SPEC or they miss the built spec.
     */
    private static final ModConfigSpec.Builder B = new ModConfigSpec.Builder();
    public static final ModConfigSpec.BooleanValue COMPASS = B.define("compass", true);
    /** Compact tracker, off by default. */
    public static final ModConfigSpec.BooleanValue TRACKER = B.define("tracker", false);
    public static final ModConfigSpec.BooleanValue NOTICES = B.define("notices", true);
    public static final ModConfigSpec.BooleanValue SOUND = B.define("sound", true);
    /** Distance tag over tracked NPCs. */
    public static final ModConfigSpec.BooleanValue DISTANCE = B.define("distance", true);
    /** Fractional HUD positions; -1 means the default position. */
    public static final ModConfigSpec.DoubleValue COMPASS_X = B.defineInRange("compassX", -1.0, -1.0, 1.0);
    public static final ModConfigSpec.DoubleValue COMPASS_Y = B.defineInRange("compassY", -1.0, -1.0, 1.0);
    /** Tracker position; -1 keeps the default. */
    public static final ModConfigSpec.DoubleValue TRACKER_X = B.defineInRange("trackerX", -1.0, -1.0, 1.0);
    public static final ModConfigSpec.DoubleValue TRACKER_Y = B.defineInRange("trackerY", -1.0, -1.0, 1.0);
    public static final ModConfigSpec.BooleanValue PANEL = B.define("inventoryPanel", true);
    // Inventory panel offset in GUI pixels from its automatic side position.
    public static final ModConfigSpec.IntValue PANEL_X = B.defineInRange("inventoryPanelX", 0, -4000, 4000);
    public static final ModConfigSpec.IntValue PANEL_Y = B.defineInRange("inventoryPanelY", 0, -4000, 4000);
    /**
     * Compass scale may range from 0.5 to 3, the tracker only up to 2.
     */
    public static final ModConfigSpec.DoubleValue COMPASS_SCALE = B.defineInRange("compassScale", 1.0, 0.5, 3.0);
    public static final ModConfigSpec.DoubleValue TRACKER_SCALE = B.defineInRange("trackerScale", 1.0, 0.5, 2.0);
    public static final ModConfigSpec SPEC = B.build();

    private HudConfig() {}
}
