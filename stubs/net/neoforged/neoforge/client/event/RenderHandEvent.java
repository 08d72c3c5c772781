// Stand-in for NeoForge's RenderHandEvent: posted before a first-person hand renders; cancel to hide it.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class RenderHandEvent extends Event implements ICancellableEvent {
}
