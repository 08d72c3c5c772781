// Working replacement for DataFixerUpper's DynamicOps: how codecs build and read one serialized format (minimal form).
package com.mojang.serialization;

import java.util.Map;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number value);

    default T createByte(byte value) { return createNumeric(value); }
    default T createShort(short value) { return createNumeric(value); }
    default T createInt(int value) { return createNumeric(value); }
    default T createLong(long value) { return createNumeric(value); }
    default T createFloat(float value) { return createNumeric(value); }
    default T createDouble(double value) { return createNumeric(value); }
    default T createBoolean(boolean value) { return createByte((byte) (value ? 1 : 0)); }

    T createString(String value);

    DataResult<Number> getNumberValue(T input);

    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(n -> n.byteValue() != 0);
    }

    DataResult<String> getStringValue(T input);

    T createList(Stream<T> input);

    DataResult<Stream<T>> getStream(T input);

    /** Adds the entries to the map value (empty() starts a new map). */
    DataResult<T> mergeToMap(T map, Map<T, T> values);

    /** The entries of a map value, in order (stand-in simplification of the real getMapValues). */
    DataResult<Map<T, T>> getMapValues(T input);

    <U> U convertTo(DynamicOps<U> outOps, T input);
}
