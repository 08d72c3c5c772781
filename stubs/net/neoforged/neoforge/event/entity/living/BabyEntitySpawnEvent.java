// Stand-in for NeoForge's BabyEntitySpawnEvent: two mobs breed (the player who caused it, if any).
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class BabyEntitySpawnEvent extends Event implements ICancellableEvent {
    private final Mob parentA;
    private final Player causedByPlayer;

    /**
     * parentB is ignored here; NeoForge keeps it and returns it from getParentB.
     */
    public BabyEntitySpawnEvent(Mob parentA, Mob parentB, Player causedByPlayer) {
        this.parentA = parentA;
        this.causedByPlayer = causedByPlayer;
    }

    public Mob getParentA() {
        return parentA;
    }

    public Player getCausedByPlayer() {
        return causedByPlayer;
    }
}
