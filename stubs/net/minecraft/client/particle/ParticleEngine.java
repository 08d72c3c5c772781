// Stand-in for Minecraft's ParticleEngine: keeps the live particles and ticks them each client tick.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;

public class ParticleEngine {
    private final List<Particle> particles = new ArrayList<>();

    public void add(Particle particle) {
        particles.add(particle);
    }

    public void tick() {
        for (Particle p : List.copyOf(particles)) {
            p.tick();
        }
        particles.removeIf(p -> !p.isAlive());
    }
}
