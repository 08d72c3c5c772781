// Working replacement for Minecraft's Utf8String: a VarInt byte length followed by UTF-8 bytes.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;

public class Utf8String {
    public static String read(ByteBuf buf, int maxLength) {
        int bytes = VarInt.read(buf);
        if (bytes < 0 || bytes > maxLength * 3) {
            // Failures throw IllegalArgumentException in this stub, unlike Minecraft's Utf8String,
            // which throws netty's DecoderException when reading and EncoderException when
            // writing.
            throw new IllegalArgumentException("String too long: " + bytes + " bytes, max " + maxLength * 3);
        }
        if (bytes > buf.readableBytes()) throw new IllegalArgumentException("Not enough bytes for string");
        String s = buf.toString(buf.readerIndex(), bytes, StandardCharsets.UTF_8);
        buf.skipBytes(bytes);
        if (s.length() > maxLength) throw new IllegalArgumentException("String too long: " + s.length() + " > " + maxLength);
        return s;
    }

    public static void write(ByteBuf buf, CharSequence text, int maxLength) {
        if (text.length() > maxLength) throw new IllegalArgumentException("String too long: " + text.length() + " > " + maxLength);
        byte[] bytes = text.toString().getBytes(StandardCharsets.UTF_8);
        VarInt.write(buf, bytes.length);
        buf.writeBytes(bytes);
    }
}
