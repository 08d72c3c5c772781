// Stand-in for Cobblemon's Natures: the 25 natures (display names are plain English, not lang keys).
package com.cobblemon.mod.common.api.pokemon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

import com.cobblemon.mod.common.pokemon.Nature;

public final class Natures {
    private static final List<Nature> ALL = new ArrayList<>();

    static {
        for (String n : ("Hardy Lonely Brave Adamant Naughty Bold Docile Relaxed Impish Lax Timid Hasty Serious Jolly "
                + "Naive Modest Mild Quiet Bashful Rash Calm Gentle Sassy Careful Quirky").split(" "))
            ALL.add(new Nature(ResourceLocation.fromNamespaceAndPath("cobblemon", n.toLowerCase(java.util.Locale.ROOT)), n));
    }

    private Natures() {
    }

    public static Collection<Nature> all() {
        return ALL;
    }

    /** By path ("adamant") or full id ("cobblemon:adamant"); null when unknown. */
    public static Nature getNature(String name) {
        for (Nature n : ALL)
            if (n.getName().getPath().equalsIgnoreCase(name) || n.getName().toString().equalsIgnoreCase(name)) return n;
        return null;
    }
}
