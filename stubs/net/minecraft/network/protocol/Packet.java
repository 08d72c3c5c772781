// Stand-in for Minecraft's Packet: a message handled by a PacketListener (marker only here).
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
}
