/*
 * Spawns client-side dust particles that show NPC routes. While the editing field holds an NPC,
 * only editingPoints and that NPC's home are drawn. That state is dropped once the NPC is removed
 * or neither the editor nor the route screen is open. With no NPC being edited and the wand in the
 * main hand, every NPC within 48 blocks whose movement is ROUTE gets its points drawn. Each point
 * is a column of coloured dots, and each point is joined to the next by a trail of smaller dust.
 */
package ralvavik.nexnpc.client;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import ralvavik.nexnpc.NexNPC;
import ralvavik.nexnpc.entity.NexNpc;
import ralvavik.nexnpc.entity.NpcSettings;

/** Waypoint dust while the editor is open, or while holding the wand (any route NPC). */
final class RouteView {
    private static final DustParticleOptions FIRST = new DustParticleOptions(new Vector3f(0.3f, 1f, 0.4f), 1.4f);
    private static final DustParticleOptions LAST = new DustParticleOptions(new Vector3f(1f, 0.35f, 0.3f), 1.4f);
    private static final DustParticleOptions POINT = new DustParticleOptions(new Vector3f(0.3f, 0.8f, 1f), 1.2f);
    private static final DustParticleOptions LINE = new DustParticleOptions(new Vector3f(0.6f, 0.9f, 1f), 0.6f);
    private static final DustParticleOptions HOME = new DustParticleOptions(new Vector3f(1f, 0.85f, 0.2f), 1.4f);

    /**
     * Set together with editingPoints by other code; tick clears both fields and the highlight
     * together.
     */
    static NexNpc editing;
    static List<BlockPos> editingPoints;
    /** Route entry last edited in the route screen; drawn bigger. */
    static int highlight = -1;

    /**
     * Used only to throttle drawing to one tick in five.
     */
    private static int ticks;

    private RouteView() {}

    static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // ++ticks runs only when the earlier checks pass, so the count advances only on ticks with
        // a level and player and no pause. Particles then spawn on every fifth such tick.
        if (mc.level == null || mc.player == null || mc.isPaused() || ++ticks % 5 != 0) return;

        if (editing != null && (editing.isRemoved()
                || (!(mc.screen instanceof NpcEditorScreen) && !(mc.screen instanceof RouteScreen)))) {
            editing = null;
            editingPoints = null;
            highlight = -1;
        }
        if (editing != null) {
            draw(mc, editingPoints, editing.settings().home().orElse(null));
            return;
        }
        if (!mc.player.getMainHandItem().is(NexNPC.WAND.get())) return;
        AABB box = mc.player.getBoundingBox().inflate(48);
        for (var npc : mc.level.getEntitiesOfClass(NexNpc.class, box)) {
            var s = npc.settings();
            if (s != null && s.movement() == NpcSettings.Movement.ROUTE) {
                // The home argument is null here, so the wand view shows routes without home
                // markers.
                draw(mc, s.motion().points(), null);
            }
        }
    }

    private static void draw(Minecraft mc, List<BlockPos> points, BlockPos home) {
        if (home != null) dot(mc, home, HOME, 6);
        if (points == null || points.isEmpty()) return;
        Vec3 eye = mc.player.position();
        for (int i = 0; i < points.size(); i++) {
            BlockPos p = points.get(i);
            // Points more than 64 blocks from the player's feet are skipped, along with the line
            // to the next point that would start from them.
            if (p.distToCenterSqr(eye) > 64 * 64) continue;
            // The highlighted point reuses the HOME colour and gets 10 dots instead of 5, so it
            // stands out from the green first, red last and blue middle points.
            dot(mc, p, i == highlight ? HOME : i == 0 ? FIRST : i == points.size() - 1 ? LAST : POINT,
                    i == highlight ? 10 : 5);
            if (i + 1 < points.size()) line(mc, p, points.get(i + 1));
        }
    }

    private static void dot(Minecraft mc, BlockPos p, DustParticleOptions o, int count) {
        for (int k = 0; k < count; k++) {
            // Dots stack 0.25 apart starting 0.2 above the block: 5 dots reach y + 1.2, and 10
            // reach y + 2.45.
            double y = p.getY() + 0.2 + k * 0.25;
            mc.level.addParticle(o, p.getX() + 0.5, y, p.getZ() + 0.5, 0, 0, 0);
        }
    }

    private static void line(Minecraft mc, BlockPos a, BlockPos b) {
        Vec3 from = Vec3.atBottomCenterOf(a).add(0, 0.6, 0);
        Vec3 to = Vec3.atBottomCenterOf(b).add(0, 0.6, 0);
        double len = from.distanceTo(to);
        // About 1.5 particles per block, capped at 64: points 10 blocks apart give 15 steps. The
        // loop skips both endpoints, so that draws 14 particles, and pairs closer than about 0.67
        // blocks get none.
        int steps = (int) Math.min(64, len * 1.5);
        for (int i = 1; i < steps; i++) {
            Vec3 v = from.lerp(to, (double) i / steps);
            mc.level.addParticle(LINE, v.x, v.y, v.z, 0, 0, 0);
        }
    }
}
