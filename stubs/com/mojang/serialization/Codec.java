// Working replacement for DataFixerUpper's Codec: encodes a value to any DynamicOps format and parses it back.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;

public interface Codec<A> {
    Codec<String> STRING = primitive("string", DynamicOps::createString, DynamicOps::getStringValue);
    Codec<Boolean> BOOL = primitive("bool", DynamicOps::createBoolean, DynamicOps::getBooleanValue);
    Codec<Integer> INT = numeric("int", DynamicOps::createInt, Number::intValue);
    Codec<Long> LONG = numeric("long", DynamicOps::createLong, Number::longValue);
    Codec<Float> FLOAT = numeric("float", DynamicOps::createFloat, Number::floatValue);
    Codec<Double> DOUBLE = numeric("double", DynamicOps::createDouble, Number::doubleValue);

    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    /** Never throws: a null (missing) or malformed input gives an error result. */
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to,
            Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
            Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S input) {
                if (input == null) return DataResult.error(() -> "Cannot encode null");
                return from.apply(input).flatMap(a -> self.encodeStart(ops, a));
            }

            @Override
            public <T> DataResult<S> parse(DynamicOps<T> ops, T input) {
                return self.parse(ops, input).flatMap(a -> to.apply(a).map(s -> s));
            }
        };
    }

    default Codec<List<A>> listOf() {
        return list(this);
    }

    /**
     * Both directions stop at the first element that fails and return only that element's message
     * with no list. DataFixerUpper instead goes on past bad elements and keeps the good ones as a
     * partial result.
     */
    static <E> Codec<List<E>> list(Codec<E> element) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<E> input) {
                if (input == null) return DataResult.error(() -> "Cannot encode null list");
                List<T> out = new ArrayList<>(input.size());
                for (E e : input) {
                    DataResult<T> r = element.encodeStart(ops, e);
                    if (r.isError()) return DataResult.error(() -> r.error().get().message());
                    out.add(r.getOrThrow());
                }
                return DataResult.success(ops.createList(out.stream()));
            }

            @Override
            public <T> DataResult<List<E>> parse(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    List<E> out = new ArrayList<>();
                    for (T t : (Iterable<T>) stream::iterator) {
                        DataResult<E> r = element.parse(ops, t);
                        if (r.isError()) return DataResult.error(() -> r.error().get().message());
                        out.add(r.getOrThrow());
                    }
                    return DataResult.success(Collections.unmodifiableList(out));
                });
            }
        };
    }

    /**
     * Encoding and parsing stop at the first key or value that fails and return only that message.
     * DataFixerUpper instead goes on through the other entries and keeps the ones that succeeded
     * as a partial result.
     */
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Map<K, V> input) {
                if (input == null) return DataResult.error(() -> "Cannot encode null map");
                Map<T, T> out = new LinkedHashMap<>();
                for (Map.Entry<K, V> e : input.entrySet()) {
                    DataResult<T> k = keyCodec.encodeStart(ops, e.getKey());
                    if (k.isError()) return DataResult.error(() -> k.error().get().message());
                    DataResult<T> v = valueCodec.encodeStart(ops, e.getValue());
                    if (v.isError()) return DataResult.error(() -> v.error().get().message());
                    out.put(k.getOrThrow(), v.getOrThrow());
                }
                return ops.mergeToMap(ops.empty(), out);
            }

            @Override
            public <T> DataResult<Map<K, V>> parse(DynamicOps<T> ops, T input) {
                return ops.getMapValues(input).flatMap(map -> {
                    Map<K, V> out = new LinkedHashMap<>();
                    for (Map.Entry<T, T> e : map.entrySet()) {
                        DataResult<K> k = keyCodec.parse(ops, e.getKey());
                        if (k.isError()) return DataResult.error(() -> k.error().get().message());
                        DataResult<V> v = valueCodec.parse(ops, e.getValue());
                        if (v.isError()) return DataResult.error(() -> v.error().get().message());
                        out.put(k.getOrThrow(), v.getOrThrow());
                    }
                    return DataResult.success(Collections.unmodifiableMap(out));
                });
            }
        };
    }

    /** A required field: missing or malformed gives an error. */
    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<T, T> input) {
                T value = input.get(ops.createString(name));
                if (value == null) return DataResult.error(() -> "No key " + name + " in " + input.keySet());
                return self.parse(ops, value);
            }

            @Override
            public <T> DataResult<Map<T, T>> encode(A input, DynamicOps<T> ops, Map<T, T> into) {
                return self.encodeStart(ops, input).map(t -> {
                    into.put(ops.createString(name), t);
                    return into;
                });
            }
        };
    }

    /** Missing gives Optional.empty(); present but malformed gives an error (DFU 8 behaviour). */
    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, Map<T, T> input) {
                T value = input.get(ops.createString(name));
                if (value == null) return DataResult.success(Optional.empty());
                return self.parse(ops, value).map(Optional::of);
            }

            @Override
            public <T> DataResult<Map<T, T>> encode(Optional<A> input, DynamicOps<T> ops, Map<T, T> into) {
                if (input == null || input.isEmpty()) return DataResult.success(into);
                return self.encodeStart(ops, input.get()).map(t -> {
                    into.put(ops.createString(name), t);
                    return into;
                });
            }
        };
    }

    /** Missing gives the default; a value equal to the default is not written. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        MapCodec<Optional<A>> optional = optionalFieldOf(name);
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<T, T> input) {
                return optional.decode(ops, input).map(o -> o.orElse(defaultValue));
            }

            @Override
            public <T> DataResult<Map<T, T>> encode(A input, DynamicOps<T> ops, Map<T, T> into) {
                Optional<A> value = Objects.equals(input, defaultValue) ? Optional.empty() : Optional.of(input);
                return optional.encode(value, ops, into);
            }
        };
    }

    private static <A> Codec<A> primitive(String name, BiFunction<DynamicOps<Object>, A, Object> create,
            BiFunction<DynamicOps<Object>, Object, DataResult<A>> read) {
        return new Codec<>() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
                if (input == null) return DataResult.error(() -> "Cannot encode null " + name);
                return DataResult.success((T) create.apply((DynamicOps<Object>) ops, input));
            }

            @Override
            @SuppressWarnings("unchecked")
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                if (input == null) return DataResult.error(() -> "Missing " + name);
                return read.apply((DynamicOps<Object>) ops, input);
            }
        };
    }

    private static <N extends Number> Codec<N> numeric(String name, BiFunction<DynamicOps<Object>, N, Object> create,
            Function<Number, N> convert) {
        return primitive(name, create, (ops, input) -> ops.getNumberValue(input).map(convert));
    }
}
