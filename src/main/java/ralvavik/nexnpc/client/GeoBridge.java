package ralvavik.nexnpc.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModList;

import ralvavik.nexnpc.NexNPC;
import ralvavik.nexnpc.entity.NexNpc;

// The GeckoLib integration behind one boolean, so nothing else in the mod
// names a GeckoLib class. GeoNpc holds all of it and is only called when
// GeckoLib is installed. A model that fails to render once is remembered
// by name and not tried again until reload().
public final class GeoBridge {
    public static final String PREFIX = "geo:";

    private static final Set<String> FAILED = new HashSet<>();
    /**
     * Checked once and kept for the session.
     */
    private static Boolean loaded;
    // set on a LinkageError, disables the integration
    private static boolean broken;

    private GeoBridge() {
    }

    // GeckoLib is installed and hasn't failed to link
    public static boolean available() {
        if (loaded == null) loaded = ModList.get().isLoaded("geckolib");
        return loaded && !broken;
    }

    public static boolean is(String model) {
        return model != null && model.startsWith(PREFIX);
    }

    public static Component name(String model) {
        String id = model.substring(PREFIX.length());
        // "geo:mymod:knight" → "GeckoLib · knight". Without a colon, indexOf gives -1 and the
        // whole id is kept.
        return Component.literal("GeckoLib \u00b7 " + id.substring(id.indexOf(':') + 1));
    }

    // logs the failure; a LinkageError turns the integration off
    private static void fail(String what, Throwable t) {
        // broken is never reset, so one LinkageError turns the integration off until restart.
        if (t instanceof LinkageError) broken = true;
        NexNPC.LOGGER.warn("NexNPC GeckoLib {} failed", what, t);
    }

    // true when the npc was drawn, false when the generic renderer should do it
    public static boolean render(NexNpc npc, float partialTick, PoseStack pose,
                                 MultiBufferSource buffers, int light) {
        String model = npc.model();
        // A model in FAILED goes to the generic renderer without calling GeckoLib again.
        if (!available() || FAILED.contains(model)) return false;
        try {
            return GeoNpc.render(npc, partialTick, pose, buffers, light);
        } catch (LinkageError | RuntimeException e) {
            FAILED.add(model);
            fail("render of " + model, e);
            return false;
        }
    }

    public static List<String> models() {
        if (!available()) return List.of();
        try {
            return GeoNpc.models();
        } catch (LinkageError | RuntimeException e) {
            fail("model list", e);
            return List.of();
        }
    }

    public static List<String> animations(String model) {
        if (!available() || !is(model)) return List.of();
        try {
            return GeoNpc.animations(model);
        } catch (LinkageError | RuntimeException e) {
            fail("animation list", e);
            return List.of();
        }
    }

    // length of the animation, 0 when unavailable
    public static int length(String model, String animation) {
        if (!available() || !is(model)) return 0;
        try {
            return GeoNpc.length(model, animation);
        } catch (LinkageError | RuntimeException e) {
            // Not logged, and a LinkageError here does not set broken.
            return 0;
        }
    }

    public static void reload() {
        // Only per-model failures are cleared. A disabled integration stays off.
        FAILED.clear();
    }
}
