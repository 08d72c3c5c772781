// Working replacement for Minecraft's ByteBufCodecs: stream codecs for primitives, strings, NBT, lists, optionals.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.Utf8String;
import net.minecraft.network.VarInt;

public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(VarInt::write, VarInt::read);
    StreamCodec<ByteBuf, String> STRING_UTF8 = StreamCodec.of(
            (buf, value) -> Utf8String.write(buf, value, FriendlyByteBuf.MAX_STRING_LENGTH),
            buf -> Utf8String.read(buf, FriendlyByteBuf.MAX_STRING_LENGTH));
    StreamCodec<ByteBuf, CompoundTag> COMPOUND_TAG = StreamCodec.of(
            FriendlyByteBuf::writeNbt,
            buf -> {
                CompoundTag tag = FriendlyByteBuf.readNbt(buf);
                if (tag == null) throw new IllegalStateException("Expected a compound tag, got none");
                return tag;
            });

    static StreamCodec<ByteBuf, byte[]> byteArray(int maxSize) {
        return StreamCodec.of((buf, bytes) -> {
            // An oversized array raises IllegalStateException here, whereas Minecraft raises
            // Netty's EncoderException when writing and DecoderException when reading.
            if (bytes.length > maxSize) throw new IllegalStateException("Byte array too long: " + bytes.length + " > " + maxSize);
            VarInt.write(buf, bytes.length);
            buf.writeBytes(bytes);
        }, buf -> {
            int size = VarInt.read(buf);
            if (size < 0 || size > maxSize) throw new IllegalStateException("Byte array too long: " + size + " > " + maxSize);
            if (size > buf.readableBytes()) throw new IllegalStateException("Byte array larger than the buffer: " + size);
            byte[] bytes = new byte[size];
            buf.readBytes(bytes);
            return bytes;
        });
    }

    static <B extends ByteBuf, V> StreamCodec<B, Optional<V>> optional(StreamCodec<B, V> codec) {
        return StreamCodec.of((buf, value) -> {
            buf.writeBoolean(value.isPresent());
            value.ifPresent(v -> codec.encode(buf, v));
        }, buf -> buf.readBoolean() ? Optional.of(codec.decode(buf)) : Optional.empty());
    }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return codec -> list(codec, Integer.MAX_VALUE);
    }

    private static <B extends ByteBuf, V> StreamCodec<B, List<V>> list(StreamCodec<B, V> codec, int maxSize) {
        return StreamCodec.of((buf, values) -> {
            if (values.size() > maxSize) throw new IllegalStateException("List too long: " + values.size() + " > " + maxSize);
            VarInt.write(buf, values.size());
            for (V value : values) codec.encode(buf, value);
        }, buf -> {
            int size = VarInt.read(buf);
            // An over-long or negative count raises IllegalStateException, whereas Minecraft's
            // collection codec raises DecoderException.
            if (size < 0 || size > maxSize) throw new IllegalStateException("List too long: " + size + " > " + maxSize);
            List<V> values = new ArrayList<>(Math.min(size, 65536));
            for (int i = 0; i < size; i++) values.add(codec.decode(buf));
            return values;
        });
    }
}
