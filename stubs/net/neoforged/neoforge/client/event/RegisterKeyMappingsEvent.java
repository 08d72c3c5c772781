// Stand-in for NeoForge's RegisterKeyMappingsEvent: collects the mod's key mappings.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    private static final List<KeyMapping> MAPPINGS = new ArrayList<>();

    public void register(KeyMapping key) {
        MAPPINGS.add(key);
    }

    /** Stand-in: every key mapping registered so far, in order. */
    public static List<KeyMapping> mappings() {
        return Collections.unmodifiableList(MAPPINGS);
    }
}
