// Stand-in for Cobblemon's Species: dex number, id, name and forms (the first form is the standard one).
package com.cobblemon.mod.common.pokemon;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;

public class Species {
    private final int nationalPokedexNumber;
    private final String name;
    private final String displayName;
    private final List<FormData> forms;

    public Species(int nationalPokedexNumber, String name, String displayName, List<FormData> forms) {
        this.nationalPokedexNumber = nationalPokedexNumber;
        this.name = name;
        this.displayName = displayName;
        this.forms = forms;
    }

    public int getNationalPokedexNumber() {
        return nationalPokedexNumber;
    }

    public String getName() {
        return name;
    }

    public ResourceLocation getResourceIdentifier() {
        return ResourceLocation.fromNamespaceAndPath("cobblemon", name);
    }

    public MutableComponent getTranslatedName() {
        return Component.translatableWithFallback("cobblemon.species." + name + ".name", displayName);
    }

    public List<FormData> getForms() {
        return forms;
    }

    /**
     * An empty form list throws here; Cobblemon builds the standard form from the species itself
     * and needs no listed forms.
     */
    public FormData getStandardForm() {
        return forms.get(0);
    }
}
