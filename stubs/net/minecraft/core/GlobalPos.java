// Working replacement for Minecraft's GlobalPos: a block position in a given dimension, with its codecs.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public record GlobalPos(ResourceKey<Level> dimension, BlockPos pos) {
    // The dimension registry key (same interned key as Registries.DIMENSION).
    private static final ResourceKey<Registry<Level>> DIMENSION =
            ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("dimension"));
    private static final Codec<ResourceKey<Level>> DIMENSION_CODEC =
            ResourceLocation.CODEC.xmap(id -> ResourceKey.create(DIMENSION, id), ResourceKey::location);

    public static final Codec<GlobalPos> CODEC = RecordCodecBuilder.create(i -> i.group(
            DIMENSION_CODEC.fieldOf("dimension").forGetter(GlobalPos::dimension),
            BlockPos.CODEC.fieldOf("pos").forGetter(GlobalPos::pos)
    ).apply(i, GlobalPos::of));

    public static final StreamCodec<ByteBuf, GlobalPos> STREAM_CODEC = StreamCodec.of(
            (buf, value) -> {
                ResourceLocation.STREAM_CODEC.encode(buf, value.dimension().location());
                buf.writeLong(value.pos().asLong());
            },
            buf -> new GlobalPos(ResourceKey.create(DIMENSION, ResourceLocation.STREAM_CODEC.decode(buf)), BlockPos.of(buf.readLong())));

    public static GlobalPos of(ResourceKey<Level> dimension, BlockPos pos) {
        return new GlobalPos(dimension, pos);
    }
}
