// Stand-in for Cobblemon's PokemonSpecies: a small fixed list of implemented species.
package com.cobblemon.mod.common.api.pokemon;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

import com.cobblemon.mod.common.api.abilities.Abilities;
import com.cobblemon.mod.common.api.abilities.AbilityPool;
import com.cobblemon.mod.common.api.abilities.AbilityTemplate;
import com.cobblemon.mod.common.api.abilities.PotentialAbility;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.pokemon.moves.Learnset;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Species;

public final class PokemonSpecies {
    /**
     * Only these seven species, with short learnsets, exist here, and any other id gives null from
     * getByIdentifier; Cobblemon loads every species from its data.
     */
    private static final List<Species> IMPLEMENTED = List.of(
            new Species(1, "bulbasaur", "Bulbasaur", List.of(
                    form("Normal", "overgrow chlorophyll", "tackle growl vinewhip razorleaf sleeppowder"))),
            new Species(4, "charmander", "Charmander", List.of(
                    form("Normal", "blaze solarpower", "scratch growl ember flamethrower dragonbreath"))),
            new Species(7, "squirtle", "Squirtle", List.of(
                    form("Normal", "torrent raindish", "tackle tailwhip watergun bite hydropump"))),
            new Species(25, "pikachu", "Pikachu", List.of(
                    form("Normal", "static lightningrod", "thundershock quickattack thunderbolt irontail growl"))),
            new Species(37, "vulpix", "Vulpix", List.of(
                    form("Normal", "flashfire drought", "ember quickattack flamethrower confuseray"),
                    form("Alola", "snowcloak snowwarning", "powdersnow icebeam quickattack confuseray"))),
            new Species(94, "gengar", "Gengar", List.of(
                    form("Normal", "cursedbody", "shadowball lick hypnosis sludgebomb"))),
            new Species(133, "eevee", "Eevee", List.of(
                    form("Normal", "runaway adaptability", "tackle tailwhip quickattack bite swift"))));

    private PokemonSpecies() {
    }

    private static FormData form(String name, String abilities, String moves) {
        List<PotentialAbility> pool = new ArrayList<>();
        for (String a : abilities.split(" ")) {
            AbilityTemplate t = Abilities.get(a);
            pool.add(() -> t);
        }
        List<MoveTemplate> learnset = new ArrayList<>();
        for (String m : moves.split(" ")) learnset.add(Moves.getByName(m));
        return new FormData(name, new AbilityPool(pool), new Learnset(learnset));
    }

    public static Species getByIdentifier(ResourceLocation identifier) {
        for (Species s : IMPLEMENTED)
            if (s.getResourceIdentifier().equals(identifier)) return s;
        return null;
    }

    public static List<Species> getImplemented() {
        return IMPLEMENTED;
    }
}
