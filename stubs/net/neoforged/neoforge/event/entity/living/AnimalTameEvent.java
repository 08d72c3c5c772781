// Stand-in for NeoForge's AnimalTameEvent: a player tames an animal.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.ICancellableEvent;

public class AnimalTameEvent extends LivingEvent implements ICancellableEvent {
    private final Mob animal;
    private final Player tamer;

    /**
     * Takes any Mob in this stub, unlike NeoForge, whose event takes and returns an Animal.
     */
    public AnimalTameEvent(Mob animal, Player tamer) {
        super(animal);
        this.animal = animal;
        this.tamer = tamer;
    }

    public Mob getAnimal() {
        return animal;
    }

    public Player getTamer() {
        return tamer;
    }
}
