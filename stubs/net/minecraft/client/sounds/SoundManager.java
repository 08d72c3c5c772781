// Stand-in for Minecraft's SoundManager: remembers every sound played and stopped; a sound stays active until stopped.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final List<SoundInstance> played = new ArrayList<>();
    private final List<SoundInstance> stopped = new ArrayList<>();
    private final List<SoundInstance> active = new ArrayList<>();

    public void play(SoundInstance sound) {
        played.add(sound);
        active.add(sound);
    }

    public void stop(SoundInstance sound) {
        if (active.remove(sound)) {
            stopped.add(sound);
        }
    }

    public void stop() {
        stopped.addAll(active);
        active.clear();
    }

    public boolean isActive(SoundInstance sound) {
        return active.contains(sound);
    }

    // Stand-in: every sound played, in order.
    public List<SoundInstance> played() {
        return played;
    }

    // Stand-in: every sound stopped while it was active, in order.
    public List<SoundInstance> stopped() {
        return stopped;
    }
}
