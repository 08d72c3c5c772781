// Working replacement for DataFixerUpper's MapCodec: reads and writes named fields of a map value.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

public abstract class MapCodec<A> {
    /** Decodes from the entries of a map value (keys as created by ops.createString). */
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, Map<T, T> input);

    /** Adds this codec's entries to into and returns it, or an error. */
    public abstract <T> DataResult<Map<T, T>> encode(A input, DynamicOps<T> ops, Map<T, T> into);

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
                if (input == null) return DataResult.error(() -> "Cannot encode null record");
                return self.encode(input, ops, new LinkedHashMap<>()).flatMap(map -> ops.mergeToMap(ops.empty(), map));
            }

            @Override
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                if (input == null) return DataResult.error(() -> "Missing map");
                return ops.getMapValues(input).flatMap(map -> self.decode(ops, map));
            }
        };
    }
}
