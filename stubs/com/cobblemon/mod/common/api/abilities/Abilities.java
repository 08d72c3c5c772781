// Stand-in for Cobblemon's Abilities: a small fixed set of abilities by name.
package com.cobblemon.mod.common.api.abilities;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class Abilities {
    private static final Map<String, AbilityTemplate> ALL = new LinkedHashMap<>();

    static {
        // Only these fifteen abilities exist here; Cobblemon's own Abilities holds every ability
        // loaded from its data.
        String[][] table = {{"overgrow", "Overgrow"}, {"chlorophyll", "Chlorophyll"}, {"blaze", "Blaze"},
                {"solarpower", "Solar Power"}, {"torrent", "Torrent"}, {"raindish", "Rain Dish"}, {"static", "Static"},
                {"lightningrod", "Lightning Rod"}, {"flashfire", "Flash Fire"}, {"drought", "Drought"},
                {"snowcloak", "Snow Cloak"}, {"snowwarning", "Snow Warning"}, {"runaway", "Run Away"},
                {"adaptability", "Adaptability"}, {"cursedbody", "Cursed Body"}};
        for (String[] a : table) ALL.put(a[0], new AbilityTemplate(a[0], a[1]));
    }

    private Abilities() {
    }

    public static AbilityTemplate get(String name) {
        return name == null ? null : ALL.get(name.toLowerCase(Locale.ROOT));
    }
}
