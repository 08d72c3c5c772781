// Working replacement for Minecraft's NbtIo: reads and writes compound tags in the vanilla binary (optionally GZIP) format.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {}

    public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
        try (DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)))) {
            return read(data, accounter);
        }
    }

    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (InputStream in = Files.newInputStream(path)) {
            return readCompressed(in, accounter);
        }
    }

    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        try (DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)))) {
            write(tag, data);
        }
    }

    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        try (OutputStream out = Files.newOutputStream(path, StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
            writeCompressed(tag, out);
        }
    }

    /** Writes the root compound as a named tag with an empty name. */
    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        tag.write(out);
    }

    public static CompoundTag read(DataInput in) throws IOException {
        return read(in, NbtAccounter.unlimitedHeap());
    }

    public static CompoundTag read(DataInput in, NbtAccounter accounter) throws IOException {
        byte id = in.readByte();
        if (id != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
        accounter.accountBytes(2);
        in.readUTF();
        return (CompoundTag) readPayload(id, in, accounter);
    }

    private static Tag readPayload(byte id, DataInput in, NbtAccounter acc) throws IOException {
        switch (id) {
            case Tag.TAG_END: acc.accountBytes(8); return EndTag.INSTANCE;
            case Tag.TAG_BYTE: acc.accountBytes(9); return ByteTag.valueOf(in.readByte());
            case Tag.TAG_SHORT: acc.accountBytes(10); return ShortTag.valueOf(in.readShort());
            case Tag.TAG_INT: acc.accountBytes(12); return IntTag.valueOf(in.readInt());
            case Tag.TAG_LONG: acc.accountBytes(16); return LongTag.valueOf(in.readLong());
            case Tag.TAG_FLOAT: acc.accountBytes(12); return FloatTag.valueOf(in.readFloat());
            case Tag.TAG_DOUBLE: acc.accountBytes(16); return DoubleTag.valueOf(in.readDouble());
            case Tag.TAG_BYTE_ARRAY: {
                int n = length(in, acc, 24, 1);
                byte[] a = new byte[n];
                in.readFully(a);
                return new ByteArrayTag(a);
            }
            case Tag.TAG_STRING: {
                acc.accountBytes(36);
                String s = in.readUTF();
                acc.accountBytes(2L * s.length());
                return StringTag.valueOf(s);
            }
            case Tag.TAG_LIST: return readList(in, acc);
            case Tag.TAG_COMPOUND: return readCompound(in, acc);
            case Tag.TAG_INT_ARRAY: {
                int n = length(in, acc, 24, 4);
                int[] a = new int[n];
                for (int i = 0; i < n; i++) a[i] = in.readInt();
                return new IntArrayTag(a);
            }
            case Tag.TAG_LONG_ARRAY: {
                int n = length(in, acc, 24, 8);
                long[] a = new long[n];
                for (int i = 0; i < n; i++) a[i] = in.readLong();
                return new LongArrayTag(a);
            }
            default: throw new IOException("Invalid tag id: " + id);
        }
    }

    private static int length(DataInput in, NbtAccounter acc, long base, long each) throws IOException {
        acc.accountBytes(base);
        int n = in.readInt();
        if (n < 0) throw new IOException("Negative array length " + n);
        acc.accountBytes(each * n);
        return n;
    }

    private static ListTag readList(DataInput in, NbtAccounter acc) throws IOException {
        acc.pushDepth();
        try {
            acc.accountBytes(37);
            byte type = in.readByte();
            int n = in.readInt();
            if (type == Tag.TAG_END && n > 0) throw new IOException("Missing type on ListTag");
            if (n < 0) throw new IOException("Negative list length " + n);
            acc.accountBytes(4L * n);
            List<Tag> list = new ArrayList<>(Math.min(n, 512));
            for (int i = 0; i < n; i++) list.add(readPayload(type, in, acc));
            return new ListTag(list, type);
        } finally {
            acc.popDepth();
        }
    }

    private static CompoundTag readCompound(DataInput in, NbtAccounter acc) throws IOException {
        acc.pushDepth();
        try {
            acc.accountBytes(48);
            Map<String, Tag> map = new HashMap<>();
            byte id;
            while ((id = in.readByte()) != Tag.TAG_END) {
                String key = in.readUTF();
                acc.accountBytes(28 + 36 + 2L * key.length());
                Tag value = readPayload(id, in, acc);
                if (map.put(key, value) == null) acc.accountBytes(36);
            }
            return new CompoundTag(map);
        } finally {
            acc.popDepth();
        }
    }
}
