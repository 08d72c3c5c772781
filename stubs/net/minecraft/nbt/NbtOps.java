// Working replacement for Minecraft's NbtOps: the DynamicOps that lets codecs write and read NBT tags.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {}

    @Override public Tag empty() { return EndTag.INSTANCE; }
    @Override public Tag createNumeric(Number value) { return DoubleTag.valueOf(value.doubleValue()); }
    @Override public Tag createByte(byte value) { return ByteTag.valueOf(value); }
    @Override public Tag createShort(short value) { return ShortTag.valueOf(value); }
    @Override public Tag createInt(int value) { return IntTag.valueOf(value); }
    @Override public Tag createLong(long value) { return LongTag.valueOf(value); }
    @Override public Tag createFloat(float value) { return FloatTag.valueOf(value); }
    @Override public Tag createDouble(double value) { return DoubleTag.valueOf(value); }
    @Override public Tag createBoolean(boolean value) { return ByteTag.valueOf(value); }
    @Override public Tag createString(String value) { return StringTag.valueOf(value); }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.getAsNumber()) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.getAsString()) : DataResult.error(() -> "Not a string: " + input);
    }

    /** Like vanilla: all bytes/ints/longs become an array tag, one element type a ListTag, mixed types are wrapped in compounds. */
    @Override
    public Tag createList(Stream<Tag> input) {
        List<Tag> tags = input.collect(Collectors.toList());
        if (tags.isEmpty()) return new ListTag();
        byte type = tags.get(0).getId();
        boolean same = tags.stream().allMatch(t -> t.getId() == type);
        if (same && type == Tag.TAG_BYTE) {
            byte[] a = new byte[tags.size()];
            for (int i = 0; i < a.length; i++) a[i] = ((NumericTag) tags.get(i)).getAsByte();
            return new ByteArrayTag(a);
        }
        if (same && type == Tag.TAG_INT) {
            return new IntArrayTag(tags.stream().mapToInt(t -> ((NumericTag) t).getAsInt()).toArray());
        }
        if (same && type == Tag.TAG_LONG) {
            return new LongArrayTag(tags.stream().mapToLong(t -> ((NumericTag) t).getAsLong()).toArray());
        }
        List<Tag> out = new ArrayList<>(tags.size());
        for (Tag t : tags) {
            if (same || t instanceof CompoundTag) {
                out.add(t);
            } else {
                CompoundTag wrapper = new CompoundTag();
                wrapper.put("", t);
                out.add(wrapper);
            }
        }
        return new ListTag(out, same ? type : Tag.TAG_COMPOUND);
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        if (input instanceof ListTag list) {
            if (list.getElementType() == Tag.TAG_COMPOUND) {
                return DataResult.success(list.stream().map(t -> {
                    CompoundTag c = (CompoundTag) t;
                    return c.size() == 1 && c.contains("") ? c.get("") : c;
                }));
            }
            return DataResult.success(new ArrayList<>(list).stream());
        }
        if (input instanceof ByteArrayTag a) {
            byte[] b = a.getAsByteArray();
            return DataResult.success(IntStream.range(0, b.length).mapToObj(i -> ByteTag.valueOf(b[i])));
        }
        if (input instanceof IntArrayTag a) {
            return DataResult.success(IntStream.of(a.getAsIntArray()).mapToObj(IntTag::valueOf));
        }
        if (input instanceof LongArrayTag a) {
            return DataResult.success(LongStream.of(a.getAsLongArray()).mapToObj(LongTag::valueOf));
        }
        return DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public DataResult<Tag> mergeToMap(Tag map, Map<Tag, Tag> values) {
        if (!(map instanceof CompoundTag) && !(map instanceof EndTag)) return DataResult.error(() -> "Not a map: " + map);
        CompoundTag out = map instanceof CompoundTag c ? c.copy() : new CompoundTag();
        for (Map.Entry<Tag, Tag> e : values.entrySet()) {
            // Fails on the first non-string key with no partial result; Minecraft puts every
            // string key, then returns an error listing the others along with that partial
            // compound.
            if (!(e.getKey() instanceof StringTag key)) return DataResult.error(() -> "Key is not a string: " + e.getKey());
            out.put(key.getAsString(), e.getValue());
        }
        return DataResult.success(out);
    }

    @Override
    public DataResult<Map<Tag, Tag>> getMapValues(Tag input) {
        if (!(input instanceof CompoundTag c)) return DataResult.error(() -> "Not a map: " + input);
        Map<Tag, Tag> out = new LinkedHashMap<>();
        for (String key : c.getAllKeys()) out.put(StringTag.valueOf(key), c.get(key));
        return DataResult.success(out);
    }

    @Override
    public <U> U convertTo(DynamicOps<U> outOps, Tag input) {
        if (outOps == this) return (U) input;
        if (input instanceof ByteTag n) return outOps.createByte(n.getAsByte());
        if (input instanceof ShortTag n) return outOps.createShort(n.getAsShort());
        if (input instanceof IntTag n) return outOps.createInt(n.getAsInt());
        if (input instanceof LongTag n) return outOps.createLong(n.getAsLong());
        if (input instanceof FloatTag n) return outOps.createFloat(n.getAsFloat());
        if (input instanceof DoubleTag n) return outOps.createDouble(n.getAsDouble());
        if (input instanceof StringTag s) return outOps.createString(s.getAsString());
        if (input instanceof CompoundTag c) {
            Map<U, U> map = new LinkedHashMap<>();
            for (String key : c.getAllKeys()) map.put(outOps.createString(key), convertTo(outOps, c.get(key)));
            return outOps.mergeToMap(outOps.empty(), map).result().orElse(outOps.empty());
        }
        DataResult<Stream<Tag>> list = getStream(input);
        if (list.isSuccess()) return outOps.createList(list.getOrThrow().map(t -> convertTo(outOps, t)));
        return outOps.empty();
    }
}
