// Stand-in for Cobblemon's IVs: individual values per stat (0 until set).
package com.cobblemon.mod.common.pokemon;

import java.util.EnumMap;
import java.util.Map;

import com.cobblemon.mod.common.api.pokemon.stats.Stats;

public class IVs {
    private final Map<Stats, Integer> values = new EnumMap<>(Stats.class);

    public void set(Stats key, int value) {
        values.put(key, Math.max(0, Math.min(31, value)));
    }

    public Integer get(Stats key) {
        return values.getOrDefault(key, 0);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
