/*
 * Drives an NPC along its configured waypoints while it has no target and is not fleeing. Each
 * tick it heads for the current point and waits a random 40 to 99 ticks once within 1.8 blocks. It
 * then advances in order, or jumps to a random other point.
 */
package ralvavik.nexnpc.entity;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.Goal;

/** Walk through waypoints in order (optionally in random order), pausing at each. */
final class RouteGoal extends Goal {
    private final NexNpc npc;
    /**
     * Kept across stop and start, so an interrupted route resumes at the same waypoint; it is
     * wrapped back to 0 in tick if the list has shrunk.
     */
    private int index;
    private int wait;
    private int repath;

    RouteGoal(NexNpc npc) {
        this.npc = npc;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        NpcSettings.Motion m = npc.settings().motion();
        return m.mode() == NpcSettings.Movement.ROUTE && !m.points().isEmpty() && npc.getTarget() == null && npc.fleeTicks == 0;
    }

    @Override
    public void start() {
        repath = 0;
    }

    @Override
    public void stop() {
        npc.getNavigation().stop();
    }

    @Override
    public void tick() {
        List<BlockPos> points = npc.settings().motion().points();
        if (index >= points.size()) {
            index = 0;
        }
        BlockPos target = points.get(index);

        if (npc.blockPosition().closerThan(target, 1.8)) {
            npc.getNavigation().stop();
            if (wait == 0) {
                wait = 40 + npc.getRandom().nextInt(60); // pause at the point
            }
            if (--wait <= 0) {
                wait = 0;
                // Random mode adds 1 to size-1 to the index, so the current point never repeats:
                // with 4 points at index 2, offsets 1 to 3 give 3, 0 or 1.
                index = npc.settings().motion().randomOrder() && points.size() > 1
                        ? (index + 1 + npc.getRandom().nextInt(points.size() - 1)) % points.size()
                        : (index + 1) % points.size();
            }
            return;
        }
        // Because start zeroes repath, the first tick paths at once; after that the path is
        // reissued every 20 ticks or whenever navigation finishes.
        if (--repath <= 0 || npc.getNavigation().isDone()) {
            repath = 20;
            npc.getNavigation().moveTo(target.getX() + 0.5, target.getY(), target.getZ() + 0.5, 0.55);
        }
    }
}
