// Working replacement for Minecraft's ComponentSerialization: a stream codec sending components in their JSON form.
package net.minecraft.network.chat;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.Utf8String;
import net.minecraft.network.codec.StreamCodec;

public class ComponentSerialization {
    private static final int MAX_JSON_LENGTH = 262144;

    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC = StreamCodec.of(
            (buf, component) -> Utf8String.write(buf, Component.Serializer.toJson(component, buf.registryAccess()), MAX_JSON_LENGTH),
            buf -> Component.Serializer.fromJson(Utf8String.read(buf, MAX_JSON_LENGTH), buf.registryAccess()));
}
